/*
 * Drives the emulated phone through the in-game menu of a two-seat game: SOFT_RIGHT opens it, its
 * labels are checked, and each item is visited before returning to state 13. Every press is
 * followed by a waitState or waitScreen, so the next key reaches the expected screen. Saving is
 * confirmed by the slot label and by a stored record; the second slot's record is named
 * IngeniousGS1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu's scores, save, help, options and main menu. */
public class GameMenuTest {

  @Test
  public void offersScoresSavingHelpOptionsAndTheMainMenu() throws Exception {
    Phone.newGame(1, 2, 0, 0);
    Phone.waitState(1);
    Phone.press(Phone.FIRE);
    Phone.waitState(0x80000002);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(13);
    assertEquals("Scores|Save game|Help|Options|Main menu", Phone.labels());

    Phone.press(Phone.FIRE);
    Phone.waitState(9);
    Phone.press(Phone.FIRE);
    Phone.waitState(13);

    // save into the second slot, named by the players and the round
    Phone.press(Phone.DOWN, Phone.FIRE);
    Phone.waitState(15);
    assertEquals("1. Empty|2. Empty|3. Empty|4. Empty", Phone.labels());
    Phone.press(Phone.DOWN, Phone.FIRE);
    // Polls for up to 5000 ms until the message lines equal string 57, then waits for the message
    // to go.
    Phone.waitFor(() -> Phone.string(57).equals(Phone.text(Phone.get("IngeniousCanvas.messageLines"))), 5000);
    Phone.waitNoMessage();
    assertEquals("2. Player 1, CPU 1 - round 1", Phone.label(19));
    assertNotNull(Phone.call(null, "ColorPair.loadRecord", "IngeniousGS1"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(13);

    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitState(16);
    assertTrue(Phone.text().startsWith("RULES"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(13);

    // options: volume, sound mode (effects only) and the next track
    Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
    Phone.waitState(14);
    assertEquals("Volume: Off|Sound: Music|Next track", Phone.labels());
    // LEFT from Off wraps the volume round to High; RIGHT on the sound item moves from Music to
    // Effects, which is Navigator.mode 1.
    Phone.press(Phone.LEFT, Phone.DOWN, Phone.RIGHT);
    assertEquals("Volume: High|Sound: Effects", Phone.label(4) + "|" + Phone.label(5));
    assertEquals(1, Phone.get("Navigator.mode"));
    final Object track = Phone.get("Navigator.currentIndex");
    // Choosing Next track must change Navigator.currentIndex.
    Phone.press(Phone.DOWN, Phone.FIRE);
    assertNotEquals(track, Phone.get("Navigator.currentIndex"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(13);

    // Leaves the game for main menu screen 5.
    Phone.press(Phone.UP, Phone.FIRE);
    Phone.waitScreen(5);
  }
}
