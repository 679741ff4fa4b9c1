import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** Scoring and ranking in IngeniousCanvas: the cap, the extra turn, compareScores, sortRanking. */
public class ScoringTest {

  private static void set(final String name, final Object value) throws Exception {
    final Field f = IngeniousCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  private static Object get(final String name) throws Exception {
    final Field f = IngeniousCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  /** Places a green pair beside the green start symbol, scoring one point for each half. */
  private static void placeGreenPair(final int points, final boolean tilesLeft) throws Exception {
    final HexBoard board = new HexBoard(7, HexBoard.EMPTY);
    // the green symbol is five steps north-east of the center; its west and south-west neighbours
    int symbol = 112;
    for (int k = 0; k < 5; k++) {
      symbol = board.neighbor(symbol, 1);
    }
    final int cell = board.neighbor(symbol, 5);
    board.setPair(cell, (byte) 1, (byte) 1, 3);
    set("boardModel", board);
    set("cursorX", Integer.valueOf(cell % board.side));
    set("cursorY", Integer.valueOf(cell / board.side));
    set("rotation", Integer.valueOf(3));
    set("selectedPiece", new ColorPair(1, 1));
    set("rackIndex", Integer.valueOf(0));
    set("maxValue", Integer.valueOf(18));
    set("extraTurn", Boolean.FALSE);
    IngeniousCanvas.gridWidth = 1;
    IngeniousCanvas.grid = new ColorPair[][] {{tilesLeft ? new ColorPair(2, 3) : null}};
    IngeniousCanvas.colorValues = new byte[4][6];
    IngeniousCanvas.colorValues[0][1] = (byte) points;
    final Method place = IngeniousCanvas.class.getDeclaredMethod("scoreTile");
    place.setAccessible(true);
    place.invoke(null);
  }

  @Test
  public void capsPointsAndGivesAnExtraTurnOnlyOnReachingTheCap() throws Exception {
    placeGreenPair(17, true);
    assertEquals(18, IngeniousCanvas.colorValues[0][1]);
    assertEquals(Boolean.TRUE, get("extraTurn"));
    // already at the cap: no extra turn
    placeGreenPair(18, true);
    assertEquals(18, IngeniousCanvas.colorValues[0][1]);
    assertEquals(Boolean.FALSE, get("extraTurn"));
    // nothing left in the rack to play: no extra turn
    placeGreenPair(16, false);
    assertEquals(18, IngeniousCanvas.colorValues[0][1]);
    assertEquals(Boolean.FALSE, get("extraTurn"));
  }

  @Test
  public void ranksByTheLowestColourThenTheNext() {
    final byte[] low = {1, 9, 9, 9, 9, 9};
    final byte[] even = {2, 2, 2, 2, 2, 2};
    assertEquals(-1, IngeniousCanvas.compareScores(low, even));
    assertEquals(1, IngeniousCanvas.compareScores(even, low));
    // the same points in another order tie; a tie on the lowest goes to the next
    assertEquals(0, IngeniousCanvas.compareScores(new byte[] {9, 9, 1, 9, 9, 9}, low));
    assertEquals(1, IngeniousCanvas.compareScores(new byte[] {2, 3, 2, 2, 2, 2}, even));
    assertEquals(0, IngeniousCanvas.compareScores(even, even));
  }

  @Test
  public void sortsSeatsBestFirstKeepingTiesInSeatOrder() {
    IngeniousCanvas.colorValues = new byte[][] {
        {1, 1, 1, 1, 1, 1}, {3, 3, 3, 3, 3, 3}, {1, 1, 1, 1, 1, 1}, {2, 5, 5, 5, 5, 5}};
    IngeniousCanvas.sortRanking();
    assertArrayEquals(new int[] {1, 3, 0, 2}, IngeniousCanvas.ranking);
    // every lowest colour, padded
    IngeniousCanvas.colorValues[0] = new byte[] {4, 7, 9, 9, 9, 4};
    assertArrayEquals(new byte[] {0, 5, -4, -4, -4, -4}, IngeniousCanvas.minValues(0));
  }
}
