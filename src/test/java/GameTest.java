/*
 * Plays the first round of a four-seat game through the emulated phone, with the human against
 * player types 2, 3 and 4. It checks the round title, the score overview, rotation and zoom. It
 * then places a tile at a cell and direction found by Phone.findMove and compares the human's
 * points with Phone.score's prediction. Once the computers have moved, it counts the filled board
 * cells and checks that every rack is full again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** A game of four seats, a human against the three computer levels. */
public class GameTest {

  @Test
  public void playsRoundsAgainstEachComputerLevel() throws Exception {
    Phone.newGame(1, 2, 3, 4);
    Phone.waitState(1);
    assertEquals("Round 1", Phone.call(null, "Localization.getFormatted", 9, "1"));
    Phone.press(Phone.FIRE);
    Phone.waitState(0x80000002);

    // the score overview (#) and back
    Phone.press(Phone.POUND);
    Phone.waitState(9);
    Phone.press(Phone.FIRE);
    Phone.waitState(0x80000002);

    // turn (3, 1), zoom (*) and back to the rack (0)
    Phone.press(Phone.FIRE);
    Phone.waitState(0x80000003);
    final Object turned = Phone.get("IngeniousCanvas.rotation");
    Phone.press('3');
    assertNotEquals(turned, Phone.get("IngeniousCanvas.rotation"));
    // Keys 3 and 1 turn opposite ways, so the rotation returns to where it started.
    Phone.press('1');
    assertEquals(turned, Phone.get("IngeniousCanvas.rotation"));
    Phone.press(Phone.STAR);
    assertTrue(((Boolean) Phone.get("IngeniousCanvas.zoomed")).booleanValue());
    // STAR undoes the zoom and 0 goes back to the rack.
    Phone.press(Phone.STAR, '0');
    assertFalse(((Boolean) Phone.get("IngeniousCanvas.zoomed")).booleanValue());

    // a first-round tile goes beside a start symbol, and scores its runs
    final Object tile = Phone.get("IngeniousCanvas.selectedPiece");
    final int first = ((Byte) Phone.get(tile, "first")).intValue();
    final int second = ((Byte) Phone.get(tile, "second")).intValue();
    // move[0] is the cell that takes the first colour and move[1] the direction of the second.
    final int[] move = Phone.findMove(first, second, 0);
    final int points = Phone.score(move[0], move[1], first, second);
    Phone.placeTile(0);
    assertEquals((byte) first, Phone.call(Phone.board(), "valueAt", move[0]));
    // Seat 0 starts at zero, so the sum of its six colours is the move's points.
    int sum = 0;
    for (final byte p : Phone.points(0)) {
      sum += p;
    }
    assertEquals(points, sum);

    // the three computers each place a tile, then round 2 begins
    Phone.waitState(1);
    assertEquals(2, Phone.get("IngeniousCanvas.round"));
    int tiles = 0;
    // Cell values of 0 or more are colours, both the start symbols and placed halves; 225 covers
    // every cell index.
    for (int cell = 0; cell < 225; cell++) {
      if (((Byte) Phone.call(Phone.board(), "valueAt", cell)).byteValue() >= 0) {
        tiles++;
      }
    }
    // Six start symbols plus two halves for each of the four seats' tiles: 6 + 8 = 14.
    assertEquals(6 + 4 * 2, tiles);
    for (int seat = 0; seat < 4; seat++) {
      for (int k = 0; k < 6; k++) {
        assertNotNull(Array.get(Array.get(Phone.get("IngeniousCanvas.grid"), seat), k));
      }
    }
  }
}
