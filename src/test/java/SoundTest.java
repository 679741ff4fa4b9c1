import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Menu music, in-game tracks, effects, volume levels and the two sound modes. */
public class SoundTest {

  @Test
  public void playsMusicAndEffectsAtTheChosenVolume() throws Exception {
    Phone.startToMenu(true);
    final Object player = Phone.get("Navigator.instance");
    // menu music: track 0 through a MIDI player, at the middle level
    Phone.waitFor(() -> Integer.valueOf(0).equals(Phone.get(player, "current")), 5000);
    assertNotNull(Phone.get("SoundPlayer.player"));
    assertEquals(66, Phone.get("SoundPlayer.volume"));
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitScreen(6);
    Phone.press(Phone.RIGHT);
    Phone.waitFor(() -> Integer.valueOf(100).equals(Phone.get("SoundPlayer.volume")), 5000);
    Phone.press(Phone.SOFT_RIGHT);

    // in a game with music: one of the tracks 1 to 3, and no effects
    Phone.press(Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT);
    Phone.waitScreen(9);
    Phone.press(Phone.FIRE);
    Phone.waitState(1);
    final int track = ((Integer) Phone.get("Navigator.currentIndex")).intValue();
    assertTrue(track >= 1 && track <= 3);
    Phone.waitFor(() -> Integer.valueOf(track).equals(Phone.get(player, "current")), 5000);
    Phone.press(Phone.FIRE, Phone.FIRE);
    Phone.waitState(0x80000003);
    assertEquals(track, Phone.get(player, "current"));

    // effects only: taking a tile plays effect 4 (AMR, which this phone cannot play: no player)
    Phone.press('0', Phone.SOFT_RIGHT);
    Phone.waitState(13);
    Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
    Phone.waitState(14);
    Phone.press(Phone.DOWN, Phone.RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
    Phone.waitState(0x80000002);
    assertEquals(1, Phone.get("Navigator.mode"));
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Integer.valueOf(-1).equals(Phone.get(player, "current")), 5000);
    assertNull(Phone.get("SoundPlayer.player"));
    // a sound asked for before its data is loaded plays once it is loaded
    ((Object[]) Phone.get(player, "sounds"))[track] = null;
    Phone.call(player, "play", track, 1);
    Phone.call(player, "loadSound", track);
    Phone.call(player, "play", track, 1);
    assertNotNull(Phone.get("SoundPlayer.player"));

    // back in the menus: both, and the menu music again
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(13);
    Phone.press(Phone.UP, Phone.FIRE);
    Phone.waitScreen(5);
    assertEquals(2, Phone.get("Navigator.mode"));
    Phone.waitFor(() -> Integer.valueOf(0).equals(Phone.get(player, "current")), 5000);
  }
}
