import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Key states and multi-tap text entry, one frame at a time as the canvas runs them. */
public class KeyInputTest {

  /** One frame with a key pressed and released in it. */
  private static boolean frame(final int key) {
    KeyInput.keyPressed(key);
    KeyInput.keyReleased(key);
    final boolean used = KeyInput.update(100L);
    KeyInput.tickHolds();
    return used;
  }

  /** Frames without keys for that long. */
  private static void idle(final int millis) {
    for (int t = 0; t < millis; t += 100) {
      KeyInput.update(100L);
      KeyInput.tickHolds();
    }
  }

  @Test
  public void cyclesAKeysLettersUntilTheTimeoutOrAnotherKey() {
    KeyInput.reset("", 10, 0);
    frame('2');
    frame('2');
    frame('2');
    assertEquals("C", KeyInput.getPending());
    assertEquals("", KeyInput.peekText());
    idle(1000);
    assertEquals("C", KeyInput.peekText());
    // after the timeout the same key starts a new letter; another key commits at once
    frame('2');
    frame('3');
    frame('3');
    assertEquals("CA", KeyInput.peekText());
    assertEquals("CAE", KeyInput.getText());
    // 1 has one character, 0 a space then 0, and # changes nothing here
    assertTrue(frame('#'));
    frame('1');
    frame('0');
    frame('0');
    assertEquals("CAE10", KeyInput.getText());
    frame('6');
    assertEquals("CAE10M", KeyInput.getText());
  }

  @Test
  public void deletesThePendingLetterFirstThenTheText() {
    KeyInput.reset("AB", 10, 0);
    frame('9');
    assertTrue(frame(-7));
    assertNull(KeyInput.getPending());
    assertEquals("AB", KeyInput.getText());
    frame(-8);
    assertEquals("A", KeyInput.getText());
    frame(-7);
    frame(-7);
    assertEquals("", KeyInput.getText());
  }

  @Test
  public void keepsTheLetterLimitAndCaseModeItIsGiven() {
    KeyInput.reset("AB", 3, 0);
    frame('5');
    frame('6');
    assertNull(KeyInput.getPending());
    assertEquals("ABJ", KeyInput.getText());
    KeyInput.reset("", 10, 1);
    frame('2');
    assertEquals("a", KeyInput.getText());
    // mode 4 starts as Abc, and # switches it on to 123
    KeyInput.reset("", 10, 4);
    frame('2');
    idle(1000);
    frame('2');
    frame('#');
    frame('3');
    assertEquals("Aa3", KeyInput.getText());
  }

  @Test
  public void readsAKeyOnceWhetherTappedOrHeld() {
    KeyInput.reset("", 10, 0);
    // pressed and released within one frame
    KeyInput.keyPressed(-6);
    KeyInput.keyReleased(-6);
    assertTrue(KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT));
    assertTrue(KeyInput.anyKeyDown());
    KeyInput.tickHolds();
    assertFalse(KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT));
    // held: down on its first frame only
    KeyInput.keyPressed(42);
    assertTrue(KeyInput.wasPressed(23));
    KeyInput.tickHolds();
    assertFalse(KeyInput.wasPressed(23));
    assertFalse(KeyInput.anyKeyDown());
    KeyInput.keyReleased(42);
    KeyInput.tickHolds();
    // a key that text entry has no use for
    assertFalse(frame(-5));
  }
}
