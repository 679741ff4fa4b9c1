import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The sound requests Navigator queues and hands to its player once per frame. */
public class NavigatorTest {

  /** A player that writes down what Navigator asks of it. */
  static final class Recorder extends Navigator {
    final List<String> calls = new ArrayList<String>();

    Recorder() {
      super(null, 4, 6, true, true);
    }

    public void loadSound(final int index) {
      calls.add("load " + index);
    }

    protected void setVolume(final int volume) {
      calls.add("volume " + volume);
    }

    protected void play(final int index, final int loops) {
      calls.add("play " + index + " " + loops);
    }

    protected void stopTrack() {
      calls.add("stop");
    }
  }

  private Recorder player;

  /** Navigator's player, the one update hands the requests to. */
  private Field instance;

  @Before
  public void startSilentInBothModes() throws Exception {
    player = new Recorder();
    instance = Navigator.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, player);
    Navigator.setMode(2);
    Navigator.stop();
    Navigator.setLevel(0);
    Navigator.update();
    Navigator.setLevel(2);
    Navigator.update();
    player.calls.clear();
  }

  @Test
  public void givesTheFirstCountMidiAndTheNextAmr() throws Exception {
    Navigator.init(null, 2, 3);
    final Navigator sounds = (Navigator) instance.get(null);
    assertEquals(0, sounds.getFormatIndex(1));
    assertEquals(4, sounds.getFormatIndex(2));
    assertEquals(4, sounds.getFormatIndex(4));
  }

  /** What the player was asked in the next frame. */
  private String frame() {
    Navigator.update();
    final String calls = String.join(", ", player.calls);
    player.calls.clear();
    return calls;
  }

  @Test
  public void honoursPlaysAndSwitchesByMode() {
    Navigator.switchTo(0, true);
    Navigator.playSound(4);
    Navigator.playSound(5);
    // only the latest play is kept; menu music loops
    assertEquals("play 5 1, play 0 -1", frame());
    Navigator.setMode(0);
    Navigator.playSound(6);
    Navigator.switchTo(1, false);
    assertEquals("play 1 1", frame());
    // entering effects only stops the music; leaving it plays the current track again
    Navigator.setMode(1);
    Navigator.switchTo(2, false);
    Navigator.playSound(7);
    assertEquals("stop, play 7 1", frame());
    Navigator.setMode(2);
    assertEquals("play 2 1", frame());
  }

  @Test
  public void wrapsTheVolumeAndStopsWhenSilent() {
    Navigator.switchTo(3, false);
    frame();
    Navigator.levelUp();
    assertEquals("volume 100", frame());
    Navigator.levelUp();
    assertEquals(0, Navigator.getEffectiveLevel());
    assertEquals("stop, volume 0", frame());
    Navigator.playSound(4);
    Navigator.switchTo(1, false);
    assertEquals("", frame());
    // back from silence the current track plays again; down from silence wraps to the top
    Navigator.levelDown();
    assertEquals(3, Navigator.getEffectiveLevel());
    assertEquals("volume 100, play 1 1", frame());
    Navigator.setLevel(0);
    Navigator.levelUp();
    assertEquals("stop, volume 33, play 1 1", frame());
  }

  @Test
  public void picksRandomTracksWithoutRepeatsAndStepsThroughTheRange() throws Exception {
    final Field current = Navigator.class.getDeclaredField("currentIndex");
    current.setAccessible(true);
    Navigator.playRandomInRange(1, 3);
    int last = current.getInt(null);
    for (int i = 0; i < 50; i++) {
      Navigator.playRandomInRange(1, 3);
      final int track = current.getInt(null);
      assertTrue(track >= 1 && track <= 3);
      assertNotEquals(last, track);
      last = track;
    }
    frame();
    final StringBuilder order = new StringBuilder();
    for (int i = 0; i < 4; i++) {
      Navigator.playNext();
      order.append(frame()).append("; ");
    }
    final int next = last % 3 + 1;
    assertEquals("play " + next + " 1; play " + (next % 3 + 1) + " 1; play " + ((next + 1) % 3 + 1)
        + " 1; play " + next + " 1; ", order.toString());
    // a track that ends makes way for another from the range
    Navigator.restartIfCurrent(next);
    assertTrue(frame().startsWith("play "));
  }
}
