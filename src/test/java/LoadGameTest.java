/*
 * Plays one round against player type 4, saves into the third slot, leaves to the main menu and
 * loads the game back. The points of both seats and the board's cells, copied before saving, must
 * equal those after loading, along with round 2, rack index 0 and the computer's player type.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Loading a saved game, and the message for an empty slot. */
public class LoadGameTest {

  @Test
  public void resumesASavedGame() throws Exception {
    Phone.newGame(1, 4, 0, 0);
    Phone.waitState(1);
    Phone.press(Phone.FIRE);
    Phone.placeTile(0);
    Phone.waitState(1);
    Phone.press(Phone.FIRE);
    Phone.waitState(0x80000002);
    // Copies are taken because these arrays belong to the running game.
    final byte[] points = Phone.points(0).clone();
    final byte[] cpu = Phone.points(1).clone();
    final byte[] cells = (byte[]) Phone.get(Phone.board(), "cells");

    // save into slot 3, then leave the game
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(13);
    Phone.press(Phone.DOWN, Phone.FIRE);
    Phone.waitState(15);
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitNoMessage();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(13);
    Phone.press(Phone.UP, Phone.FIRE);
    Phone.waitScreen(5);

    Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
    Phone.waitScreen(11);
    // The third slot is label item 20.
    assertEquals("3. Player 1, CPU 1 - round 2", Phone.label(20));
    // the slot last saved has the focus; the one above it is empty
    assertEquals(20, Phone.call(null, "Softkeys.focusedItem"));
    Phone.press(Phone.UP, Phone.FIRE);
    // The slot above shows string 33 and stays on load screen 11.
    Phone.waitFor(() -> Phone.string(33).equals(Phone.text(Phone.get("IngeniousCanvas.messageLines"))), 5000);
    Phone.waitNoMessage();
    assertEquals(11, Phone.screen());

    // DOWN goes back to the third slot and resumes the game.
    Phone.press(Phone.DOWN, Phone.FIRE);
    Phone.waitState(0x80000002);
    assertEquals(0, Phone.get("IngeniousCanvas.rackIndex"));
    assertEquals(2, Phone.get("IngeniousCanvas.round"));
    assertArrayEquals(points, Phone.points(0));
    assertArrayEquals(cpu, Phone.points(1));
    assertArrayEquals(cells, (byte[]) Phone.get(Phone.board(), "cells"));
    assertEquals(4, ((int[]) Phone.get("IngeniousCanvas.playerTypes"))[1]);
  }
}
