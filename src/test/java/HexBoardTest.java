/*
 * Tests HexBoard directly, without the phone: rings opened by the constructor's mode, first-round
 * and open-pair legality, run counting into lineCounts, the finished check, and save and reload.
 * Cells are indices; neighbor and walk move between them in directions 0 to 5, starting from
 * CENTER.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The board's rules: open rings, first-round moves, open pairs, runs, the end, saving. */
public class HexBoardTest {

  /**
   * The cell the tests treat as the middle; the start symbols lie five steps from it in each
   * direction.
   */
  private static final int CENTER = 112;

  private static int openCells(final HexBoard board) {
    int open = 0;
    for (int i = 0; i < board.cellCount; i++) {
      open += board.isOpen(i) ? 1 : 0;
    }
    return open;
  }

  /** The cell a number of steps from another in a direction. */
  private static int walk(final HexBoard board, final int from, final int dir, final int steps) {
    int cell = from;
    for (int k = 0; k < steps; k++) {
      cell = board.neighbor(cell, dir);
    }
    return cell;
  }

  @Test
  public void opensOneMoreRingForEachSeatPastTwo() {
    // radius 5 less the six start symbols, then the rings at 6 and 7
    assertEquals(91 - 6, openCells(new HexBoard(7, HexBoard.EMPTY)));
    assertEquals(127 - 6, openCells(new HexBoard(7, HexBoard.BORDER)));
    assertEquals(169 - 6, openCells(new HexBoard(7, HexBoard.DELETED)));
    final HexBoard board = new HexBoard(7, HexBoard.EMPTY);
    // The symbol five steps out in direction d holds colour d.
    for (int dir = 0; dir < 6; dir++) {
      assertEquals(dir, board.valueAt(walk(board, CENTER, dir, 5)));
    }
  }

  @Test
  public void allowsFirstRoundMovesOnlyBesideAFreeStartSymbol() {
    final HexBoard board = new HexBoard(7, HexBoard.EMPTY);
    final int symbol = walk(board, CENTER, 2, 5);
    final int beside = board.neighbor(symbol, 5);
    assertTrue(board.isOpenPair(CENTER, 2));
    // CENTER has an open pair, but in round 1 that is not enough away from a symbol.
    assertFalse(board.isValidMove(CENTER, 2));
    assertTrue(board.isValidMove(beside, 0));
    // once a tile touches the symbol, no other may
    board.setPair(beside, (byte) 0, (byte) 0, 0);
    assertFalse(board.isValidMove(board.neighbor(symbol, 4), 5));
    // A pair starting on a filled cell is not open.
    assertFalse(board.isOpenPair(beside, 3));
    board.clearPair(beside, 0);
    assertTrue(board.isValidMove(board.neighbor(symbol, 4), 5));
    // a pair leaving the board is not open
    assertFalse(board.isOpenPair(0, 5));
  }

  @Test
  public void countsRunsOfTheSameColourIntoLineCounts() {
    final HexBoard board = new HexBoard(7, HexBoard.EMPTY);
    final int east = board.neighbor(CENTER, 2);
    board.setPair(east, (byte) 3, (byte) 3, 2);
    board.setPair(board.neighbor(CENTER, 0), (byte) 3, (byte) 1, 0);
    board.setPair(board.neighbor(CENTER, 5), (byte) 4, (byte) 3, 5);
    // With no direction excluded (-1), the east pair gives 2, the north half 1 and the colour 4
    // half in direction 5 gives 0, so 3 in total. The counts go into lineCounts[1] as the cell
    // followed by one count per direction.
    assertEquals(3, board.countRun(CENTER, (byte) 3, -1, 1));
    assertArrayEquals(new int[] {CENTER, 1, 0, 2, 0, 0, 0}, board.lineCounts[1]);
    // the tile's other half lies in the excluded direction
    assertEquals(1, board.countRun(CENTER, (byte) 3, 2, 0));
    assertEquals(0, board.lineCounts[0][3]);
  }

  @Test
  public void endsWhenNoTwoOpenCellsTouch() {
    final HexBoard board = new HexBoard(7, HexBoard.EMPTY);
    for (int i = 0; i < board.cellCount; i++) {
      // Every other open cell gets an eastward pair.
      if (board.isOpen(i) && i != CENTER && i != board.neighbor(CENTER, 2)) {
        board.setPair(i, (byte) 1, (byte) 1, 2);
      }
    }
    // setPair also filled each cell's east neighbour: clear the two kept open
    board.clearPair(CENTER, 2);
    // CENTER and its east neighbour are still open and touch, so the game goes on.
    assertFalse(board.isFinished());
    board.setPair(CENTER, (byte) 2, (byte) 1, 5);
    assertTrue(board.isFinished());
  }

  @Test
  public void reloadsWhatItSaved() throws Exception {
    // DELETED opens the widest board; the reload must give every cell and the open count back.
    final HexBoard board = new HexBoard(7, HexBoard.DELETED);
    board.setPair(CENTER, (byte) 5, (byte) 4, 3);
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    board.save(new DataOutputStream(bytes));
    final HexBoard loaded = new HexBoard(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    for (int i = 0; i < board.cellCount; i++) {
      assertEquals(board.valueAt(i), loaded.valueAt(i));
    }
    assertEquals(openCells(board), openCells(loaded));
  }
}
