import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * The rules of a game against the computer: the cap of 18 with its extra
 * turn, the keep-or-swap offer, and the end with the winner and the ranking.
 */
public class GameRulesTest {

  @Test
  public void capsExtraTurnsOffersSwapsAndEnds() throws Exception {
    Phone.newGame(1, 3, 0, 0);
    Phone.waitState(1);
    Phone.press(Phone.FIRE);
    Phone.waitState(0x80000002);

    // two blue halves beside the blue start symbol take blue from 17 to the cap, not 19
    Phone.points(0)[2] = 17;
    Phone.giveTile(0, 0, 2, 2);
    Phone.placeTile(2);
    Phone.waitFor(() -> Phone.get("IngeniousCanvas.messageLines") != null, 10000);
    assertEquals(18, Phone.points(0)[2]);
    Phone.waitNoMessage();
    Phone.waitState(0x80000002);
    assertEquals(0, Phone.get("IngeniousCanvas.rackIndex"));
    assertEquals(1, Phone.get("IngeniousCanvas.round"));

    // no red tile left in the rack after the move: swap them all
    final Object rack = Array.get(Phone.get("IngeniousCanvas.grid"), 0);
    final byte[] points = Phone.points(0);
    System.arraycopy(new byte[] {0, 3, 18, 3, 3, 3}, 0, points, 0, 6);
    for (int k = 0; k < 6; k++) {
      Phone.giveTile(0, k, 4, 5);
    }
    final Object kept = Array.get(rack, 1);
    Phone.placeTile(0);
    Phone.waitState(4);
    assertEquals(Phone.string(41), Phone.text());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(5);
    assertNotSame(kept, Array.get(rack, 1));

    // next time keep them: only the played position gets a new tile
    Phone.waitState(1);
    Phone.press(Phone.FIRE);
    for (int k = 0; k < 6; k++) {
      Phone.giveTile(0, k, 4, 5);
    }
    final Object stays = Array.get(rack, 1);
    Phone.placeTile(0);
    Phone.waitState(4);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitState(5);
    assertSame(stays, Array.get(rack, 1));
    assertNotNull(Array.get(rack, 0));

    // every colour at the cap ends the game; the human winner, then the ranking
    Phone.waitState(1);
    Phone.press(Phone.FIRE);
    Phone.fillAllColors(1, 18);
    Phone.press(Phone.FIRE);
    Phone.waitScreen(20);
    Phone.press(Phone.FIRE);
    Phone.waitScreen(14);
    assertEquals("Player 1 wins!", Phone.get("IngeniousCanvas.winnerText"));
    Phone.press(Phone.FIRE);
    Phone.waitScreen(15);
    assertArrayEquals(new String[] {"1. Player 1", "2. CPU 1", null, null},
        (String[]) Phone.get("IngeniousCanvas.slotNames"));
    Phone.press(Phone.FIRE);
    Phone.waitScreen(5);
  }
}
