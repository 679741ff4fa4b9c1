/*
 * Checks AiPlayer.chooseMove for seat 1 at levels 0 to 2 by setting the IngeniousCanvas statics
 * directly (player types, rack grid, colour values, round), then asking for moves on a HexBoard.
 * checkMoves compares each move against the tile in its rack slot and its legality for the round.
 * It also recomputes the score independently from board runs and the cap of 18, so the statics
 * must be in place before it runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each computer level returns a legal move of a tile its rack holds, with its points. */
public class AiPlayerTest {

  private static void checkMoves(final HexBoard board, final int round) {
    IngeniousCanvas.round = round;
    for (int level = 0; level < 3; level++) {
      // Ten calls per level, each with a fresh AiPlayer for seat 1.
      for (int i = 0; i < 10; i++) {
        final Move move = new AiPlayer(1, level).chooseMove(board);
        final ColorPair tile = IngeniousCanvas.grid[1][move.slot];
        assertEquals(tile.first, move.color1);
        assertEquals(tile.second, move.color2);
        // Round 1 needs isValidMove (beside a free start symbol); later rounds only need an open
        // pair.
        assertTrue("level " + level, round == 1 ? board.isValidMove(move.cell, move.dir)
            : board.isOpenPair(move.cell, move.dir));
        // the points of each colour, up to the cap
        final int[] gains = new int[6];
        // The third argument of countRun is the excluded direction. The first half's run skips
        // move.dir, where its own second half lies.
        gains[tile.first] += board.countRun(move.cell, tile.first, move.dir, -1);
        // The second half's run starts at the neighbour and skips the way back; for example, dir 2
        // excludes 5.
        gains[tile.second] += board.countRun(board.neighbor(move.cell, move.dir), tile.second,
            (move.dir + 3) % 6, -1);
        int points = 0;
        for (int c = 0; c < 6; c++) {
          // A colour adds at most 18 minus its current value, so colour 0 at 17 gives at most 1
          // point however long its runs.
          points += Math.min(gains[c], 18 - IngeniousCanvas.colorValues[1][c]);
        }
        assertEquals(points, move.getScore());
      }
    }
  }

  @Test
  public void playsLegalTilesFromItsRackAtEveryLevel() {
    IngeniousCanvas.playerTypes = new int[] {1, 2, 3, 0};
    IngeniousCanvas.playerCount = 3;
    IngeniousCanvas.gridWidth = 6;
    IngeniousCanvas.grid = new ColorPair[4][6];
    for (int k = 0; k < 6; k++) {
      IngeniousCanvas.grid[1][k] = new ColorPair(k, (k + 2) % 6);
    }
    // An empty rack slot, which no move may use.
    IngeniousCanvas.grid[1][3] = null;
    IngeniousCanvas.colorValues = new byte[4][6];
    final HexBoard board = new HexBoard(7, HexBoard.BORDER);
    checkMoves(board, 1);

    // later rounds, with a colour near the cap and the others ahead
    for (int cell = 0; cell < board.cellCount; cell += 3) {
      if (board.isOpenPair(cell, 2) && cell % 2 == 0) {
        board.setPair(cell, (byte) (cell % 6), (byte) ((cell / 7) % 6), 2);
      }
    }
    // Seat 1's colour 0 sits one below the cap.
    IngeniousCanvas.colorValues[1] = new byte[] {17, 4, 9, 12, 6, 8};
    IngeniousCanvas.colorValues[0] = new byte[] {10, 11, 12, 13, 14, 15};
    IngeniousCanvas.colorValues[2] = new byte[] {3, 11, 12, 13, 14, 15};
    checkMoves(board, 12);
  }
}
