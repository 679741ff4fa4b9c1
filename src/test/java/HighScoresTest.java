/*
 * Covers the high-score screen through the phone and the HighScores methods through Phone.call.
 * The first test switches scoreboardRow with LEFT and RIGHT, opens the help, then wins a game and
 * enters a name by multi-tap before checking the entry shown. The second resets the tables and
 * checks rank order, the five-entry limit, and that save then load restores names and records.
 * Both share the running phone, so the second starts it only if needed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The high-score tables, their help, and a name kept after a game. */
public class HighScoresTest {

  @Test
  public void switchesTablesAndKeepsTheWinnersName() throws Exception {
    Phone.startToMenu(false);
    Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
    Phone.waitScreen(12);
    assertEquals(0, Phone.get("IngeniousCanvas.scoreboardRow"));
    Phone.press(Phone.RIGHT);
    assertEquals(1, Phone.get("IngeniousCanvas.scoreboardRow"));
    // Two LEFTs from row 1 wrap past 0 to row 3, so rows run from 0 to 3.
    Phone.press(Phone.LEFT, Phone.LEFT);
    assertEquals(3, Phone.get("IngeniousCanvas.scoreboardRow"));
    assertEquals("High scores: 4 players", Phone.call(null, "Localization.getFormatted", 8, "4"));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitScreen(19);
    assertTrue(Phone.text().startsWith("HIGH SCORES"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitScreen(12);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitScreen(5);

    // a game won with every colour at 18: the winner types BOB
    Phone.press(Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT);
    Phone.waitScreen(9);
    Phone.press(Phone.FIRE);
    Phone.waitState(1);
    Phone.press(Phone.FIRE);
    Phone.fillAllColors(3, 18);
    Phone.press(Phone.FIRE);
    Phone.waitScreen(20);
    // Deletes up to eight characters of the name shown before typing.
    for (int i = 0; i < 8; i++) {
      Phone.press(Phone.CLEAR);
    }
    // Multi-tap: 22 gives B, 666 gives O and 22 gives B, with each key change committing the
    // letter before it.
    Phone.keys("2266622");
    Phone.press(Phone.FIRE);
    Phone.waitScreen(14);
    Phone.press(Phone.FIRE, Phone.FIRE);
    Phone.waitScreen(5);
    Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
    Phone.waitScreen(12);
    assertEquals(1, Phone.get("IngeniousCanvas.scoreboardRow"));
    // Label 22 is the first row of the shown table.
    assertEquals("1. BOB ... 18", Phone.label(22));
  }

  @Test
  public void insertsInRankOrderAndSavesTheTables() throws Exception {
    if (!Phone.started()) {
      Phone.startToMenu(false);
    }
    // Resets the tables; table 1 takes five entries, as the later checks show.
    Phone.call(null, "HighScores.init", 4, 5);
    // insert returns the new entry's rank, or -1 when it is not kept.
    assertEquals(0, insert("A", 1, 2, 3, 4, 5, 6));
    // a higher lowest colour ranks first, a tie goes to the next lowest
    assertEquals(0, insert("B", 2, 2, 2, 2, 2, 2));
    // C and A both have lowest 1 and tie through 5; C's 7 beats A's 6, so C goes just below B.
    assertEquals(1, insert("C", 7, 5, 4, 3, 2, 1));
    // An all-zero score is refused even with room left, and indexOf gives -1 for it.
    assertEquals(-1, insert("D", 0, 0, 0, 0, 0, 0));
    assertEquals(-1, Phone.call(null, "HighScores.indexOf", 1, new byte[6]));
    // E's lowest 1 ties A, but E's next lowest 1 is below A's 2, so E goes fourth.
    assertEquals(3, insert("E", 1, 1, 1, 1, 1, 1));
    assertEquals(0, insert("F", 3, 3, 3, 3, 3, 3));
    // the table is full: the last entry drops out
    final String[] names = ((String[][]) Phone.get("HighScores.names"))[1];
    assertArrayEquals(new String[] {"F", "B", "C", "A", "E"}, names);
    // G's lowest 0 is below E's, so the full table refuses it.
    assertEquals(-1, insert("G", 0, 1, 1, 1, 1, 1));

    Phone.call(null, "HighScores.save");
    Phone.call(null, "HighScores.init", 4, 5);
    Phone.call(null, "HighScores.load");
    assertArrayEquals(new String[] {"F", "B", "C", "A", "E"},
        ((String[][]) Phone.get("HighScores.names"))[1]);
    // C's record keeps the colours in the order given, not sorted.
    assertArrayEquals(new byte[] {7, 5, 4, 3, 2, 1}, ((byte[][][]) Phone.get("HighScores.records"))[1][2]);
  }

  /**
   * Builds a six-byte score from the varargs and inserts it into table 1.
   */
  private static Object insert(final String name, final int... colours) throws Exception {
    final byte[] rack = new byte[6];
    for (int c = 0; c < 6; c++) {
      rack[c] = (byte) colours[c];
    }
    return Phone.call(null, "HighScores.insert", 1, name, rack);
  }
}
