/*
 * Chooses a move for a computer player. chooseMove lists every legal placement of each piece in
 * the player's hand as a Move with per-colour gains. It keeps that list in candidates for the
 * length of the call, then picks one according to mode. Mode 2 runs a chain of board heuristics
 * that place pieces temporarily with setPair and undo each with clearPair; mode 1 uses a
 * colour-weighted score; mode 0 uses the per-instance strategy. Scores and colour values come from
 * IngeniousCanvas static state (colorValues, ranking, round, playerTypes), and methods that return
 * a colour use -4 for no colour.
 */
import java.util.Random;
import java.util.Vector;

public final class AiPlayer {
    /**
     * Shared by every instance and used only through randomInt.
     */
    private static Random rng = new Random();
    /**
     * Holds the Move list of the current chooseMove call so the filtering helpers and
     * pickRandomCandidate can read it. It is null between calls, so those helpers only work while
     * chooseMove is running.
     */
    private Vector candidates = null;
    /**
     * Fixed at construction to 0..3 by randomInt(3, 0) and read only in mode 0, where value 3
     * picks one of the three pickers anew on each turn.
     */
    private int strategy;
    /**
     * Selects the decision path in chooseMove: 2, 1 and 0 have branches, and any other value goes
     * straight to pickRandomCandidate.
     */
    private int mode;
    /**
     * Row used in the per-player arrays IngeniousCanvas.grid and colorValues.
     */
    private int playerIndex;

    public AiPlayer(int idx, int mode) {
        playerIndex = idx;
        this.mode = mode;
        strategy = randomInt(3, 0);
    }

    public final Move chooseMove(HexBoard board) {
        Vector moves = new Vector(1000);
        for (int cell = 0; cell < board.cellCount; ++cell) {
            if (!board.isOpen(cell)) continue;
            // Only directions 0 to 2 are tried because each placement is also added from its
            // partner cell with the opposite direction (dir + 3) % 6, which covers directions 3 to
            // 5.
            for (int dir = 0; dir < 3; ++dir) {
                int j;
                ColorPair pair;
                byte[] gains;
                // A placement needs a playable pair of cells and at least one stone next to either
                // cell.
                if (!AiPlayer.canPlay(board, cell, dir) || !AiPlayer.hasAdjacentStone(board, cell, dir)) continue;
                for (j = 0; j < IngeniousCanvas.gridWidth; ++j) {
                    // Empty hand slots are null and skipped; j is stored in the Move as the slot
                    // index.
                    if ((pair = IngeniousCanvas.grid[playerIndex][j]) == null) continue;
                    byte[] gains2 = AiPlayer.computeGains(board, pair, cell, dir);
                    // Gains are capped before the Move is stored, so later scoring never counts
                    // points past 18 in a colour.
                    AiPlayer.capGains(gains2, playerIndex, false);
                    moves.addElement(new Move(j, cell, dir, pair.first, pair.second, gains2));
                    // the same piece placed from the other end
                    int otherCell = board.neighbor(cell, dir);
                    int otherDir = (dir + 3) % 6;
                    gains = AiPlayer.computeGains(board, pair, otherCell, otherDir);
                    AiPlayer.capGains(gains, playerIndex, false);
                    moves.addElement(new Move(j, otherCell, otherDir, pair.first, pair.second, gains));
                }
            }
        }
        // Must be assigned before any helper below runs, since they read the field rather than a
        // parameter.
        candidates = moves;
        Move best = null;
        // Heuristics run in a fixed order; each later step runs only while best is still null, and
        // the plain weighted pick is the final fallback.
        if (mode == 2) {
            byte sn;
            int n;
            // After sorting, ranking[0] is taken as the leader n and tn is the leader's lowest
            // colour. sm and sx are colours where this player is uniquely lowest or highest, and
            // tx is this player's lowest colour when no active player has a lower minimum.
            IngeniousCanvas.sortRanking();
            n = IngeniousCanvas.ranking[0];
            byte tn = AiPlayer.minIndex(n);
            byte sm = this.bestOwnMin();
            byte sx = this.bestOwnMax();
            byte tx = this.uniqueBestColumn();
            // From round 10, with chance(50): if no stone of colour tx has a playable open
            // neighbour, keep moves after which one exists; otherwise score all candidates with a
            // 1.75 weight on tx.
            if (IngeniousCanvas.round >= 10) {
                if (tx != -4 && AiPlayer.chance(50)) {
                    if (this.isSafeFor(board, tx)) {
                        Vector al = this.movesNotAllowing(board, tx);
                        if (!al.isEmpty()) {
                            best = this.pickWeighted(al, playerIndex, -4);
                        }
                    } else {
                        best = this.pickWeighted(candidates, playerIndex, tx);
                    }
                } else if ((sn = this.opponentNeighborColumn()) != -4 && !this.isSafeFor(board, sn) && sn != tx) {
                    Vector al = this.movesReducingOpponent(board, sn);
                    if (!al.isEmpty()) {
                        best = this.chooseFromCandidates(al, playerIndex, board);
                    }
                }
            }
            // When another player leads and canForceWin holds for tn, prefer moves after which no
            // playable spot touches colour tn.
            if (best == null && n != playerIndex && tn != tx && this.canForceWin(board, tn)) {
                Vector al = this.movesAllowing(board, tn);
                if (!al.isEmpty()) {
                    best = this.chooseFromCandidates(al, playerIndex, board);
                }
            }
            // From round 6 colour sm gets the same treatment as tx above, without the chance roll.
            if (best == null && sm != -4 && IngeniousCanvas.round >= 6) {
                if (this.isSafeFor(board, sm)) {
                    Vector al = this.movesNotAllowing(board, sm);
                    if (!al.isEmpty()) {
                        best = this.chooseFromCandidates(al, playerIndex, board);
                    }
                } else {
                    best = this.pickWeighted(candidates, playerIndex, sm);
                }
            }
            if (best == null && sx != -4 && this.canForceWin(board, sx)) {
                Vector al = this.movesAllowing(board, sx);
                if (!al.isEmpty()) {
                    best = this.chooseFromCandidates(al, playerIndex, board);
                }
            }
            if (best == null) {
                best = this.chooseFromCandidates(candidates, playerIndex, board);
            }
        } else if (mode == 1) {
            best = this.chooseFromCandidates(candidates, playerIndex, board);
        } else if (mode == 0) {
            switch (strategy) {
                case 0: {
                    best = AiPlayer.pickBestCandidate(playerIndex, candidates);
                    break;
                }
                case 1: {
                    best = AiPlayer.pickHighest(candidates);
                    break;
                }
                case 2: {
                    best = this.pickFromThreats(playerIndex, candidates);
                    break;
                }
                case 3: {
                    // randomInt(3, 1) yields 1, 2 or 3; for 1 and 2 the break after the second
                    // test leaves the switch, so only 3 reaches pickFromThreats.
                    int r = AiPlayer.randomInt(3, 1);
                    if (r == 1) {
                        best = AiPlayer.pickBestCandidate(playerIndex, candidates);
                    }
                    if (r == 2) {
                        best = AiPlayer.pickHighest(candidates);
                    }
                    if (r != 3) break;
                    best = this.pickFromThreats(playerIndex, candidates);
                }
            }
        }
        // The pickers can return null, for example when no move ever wins a chance roll, so a
        // random candidate is the last resort; with no candidates best stays null.
        if (best == null) {
            best = this.pickRandomCandidate();
        }
        // Dropped so the list is not held between turns.
        candidates = null;
        return best;
    }

    /**
     * Returns a value in [max, n]: for randomInt(3, 1), abs(nextInt) % 3 + 1 gives 1, 2 or 3. An n
     * of 0 short-circuits to 0.
     */
    private static int randomInt(int n, int max) {
        int result = 0;
        if (n == 0) {
            return 0;
        }
        result = Math.abs(rng.nextInt());
        result %= n - max + 1;
        result += max;
        return result;
    }

    private static boolean chance(int percent) {
        // randomInt(100, 0) spans the 101 values 0..100, so the test passes with probability
        // (percent + 1) / 101, e.g. 21/101 for chance(20).
        if (AiPlayer.randomInt(100, 0) <= percent) {
            return true;
        }
        return false;
    }

    /**
     * Scores each move by summing its gains on the colours listed by IngeniousCanvas.minValues,
     * read up to a -4 entry or six entries. A higher score is taken only when chance(20) succeeds;
     * an equal score is taken on a higher getScore, or with chance(50) when that ties too. Since
     * both bests start at 0 and upgrades are random, the result can be null or below the maximum.
     */
    private static Move pickBestCandidate(int playerIndex, Vector list) {
        int bestScore = 0;
        int bestStones = 0;
        Move best = null;
        int n = list.size();
        byte[] midVals = IngeniousCanvas.minValues(playerIndex);
        for (int i = 0; i < n; ++i) {
            Move m = (Move)list.elementAt(i);
            boolean replace = false;
            int score = 0;
            for (int j = 0; j < 6 && midVals[j] != -4; ++j) {
                score+= m.gains[midVals[j]];
            }
            int stones = m.getScore();
            if (score > bestScore && AiPlayer.chance(20)) {
                replace = true;
            } else if (score == bestScore) {
                if (stones > bestStones) {
                    replace = true;
                } else if (stones == bestStones && AiPlayer.chance(50)) {
                    replace = true;
                }
            }
            if (!replace) continue;
            bestScore = score;
            bestStones = stones;
            best = m;
        }
        return best;
    }

    /**
     * Same randomized upgrade as pickBestCandidate using only getScore: a higher total replaces
     * the best with chance(20), an equal total with chance(50), so null is possible.
     */
    private static Move pickHighest(Vector list) {
        int bestStones = 0;
        Move best = null;
        int n = list.size();
        for (int i = 0; i < n; ++i) {
            Move m = (Move)list.elementAt(i);
            boolean replace = false;
            int stones = m.getScore();
            if (stones > bestStones && AiPlayer.chance(20)) {
                replace = true;
            } else if (stones == bestStones && AiPlayer.chance(50)) {
                replace = true;
            }
            if (!replace) continue;
            bestStones = stones;
            best = m;
        }
        return best;
    }

    /**
     * Draws up to candidates.size() random indices in 0..size-1 and stops at the first move with a
     * positive getScore; otherwise the last draw is returned, and null when candidates is empty.
     */
    private Move pickRandomCandidate() {
        Move m = null;
        for (int i = 0; i < candidates.size(); ++i) {
            int idx = AiPlayer.randomInt(candidates.size() - 1, 0);
            m = (Move)candidates.elementAt(idx);
            if (m.getScore() > 0) break;
        }
        return m;
    }

    /**
     * A threat is a move that brings some colour still below 18 to 18 or more, which after
     * capGains means exactly 18. A random tact of 1 or 2 chooses pickBestCandidate or pickHighest,
     * applied to the threats when any exist and to the full list otherwise.
     */
    private Move pickFromThreats(int playerIndex, Vector list) {
        Vector threats = new Vector();
        int n = list.size();
        for (int i = 0; i < n; ++i) {
            Move m = (Move)list.elementAt(i);
            for (int c = 0; c < 6; ++c) {
                byte sv = IngeniousCanvas.colorValues[playerIndex][c];
                if (sv >= 18 || sv + m.gains[c] < 18) continue;
                threats.addElement(m);
                break;
            }
        }
        int n2 = threats.size();
        int tact = AiPlayer.randomInt(2, 1);
        Move best = null;
        if (n2 != 0 && tact == 1) {
            best = AiPlayer.pickBestCandidate(playerIndex, threats);
        }
        if (n2 != 0 && tact == 2) {
            best = AiPlayer.pickHighest(threats);
        }
        if (n2 == 0 && tact == 1) {
            best = AiPlayer.pickBestCandidate(playerIndex, list);
        }
        if (n2 == 0 && tact == 2) {
            best = AiPlayer.pickHighest(list);
        }
        return best;
    }

    // caps each gain so the player's value never exceeds 18
    private static void capGains(byte[] gains, int playerIndex, boolean allowOverflow) {
        for (int c = 0; c < 6; ++c) {
            // Example: a value of 15 with a raw gain of 5 reaches 20, so the gain becomes 18 - 15
            // = 3; sums below 18 are left alone.
            if (gains[c] + IngeniousCanvas.colorValues[playerIndex][c] < 18) continue;
            gains[c] = (byte)(18 - IngeniousCanvas.colorValues[playerIndex][c]);
        }
    }

    /**
     * Round 1 checks the pair with board.isValidMove; later rounds use isOpenPair.
     */
    private static boolean canPlay(HexBoard board, int cell, int dir) {
        if (IngeniousCanvas.round == 1) {
            return board.isValidMove(cell, dir);
        }
        return board.isOpenPair(cell, dir);
    }

    /**
     * Checks the six neighbours of both cells of the pair; any valueAt above -1 counts as a stone.
     */
    private static boolean hasAdjacentStone(HexBoard board, int cell1, int dir) {
        int cell2 = board.neighbor(cell1, dir);
        for (int d = 0; d < 6; ++d) {
            if (board.valueAt(board.neighbor(cell1, d)) > -1) {
                return true;
            }
            if (board.valueAt(board.neighbor(cell2, d)) > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each colour's gain is the run length from countRun: the first colour is counted from cell1,
     * the second from the partner cell looking the opposite way (dir + 3) % 6. When both halves
     * share a colour the two runs add into one entry.
     */
    private static byte[] computeGains(HexBoard board, ColorPair pair, int cell1, int dir) {
        byte[] gains = new byte[6];
        int run = board.countRun(cell1, pair.first, dir, -1);
        gains[pair.first] += run;
        int cell2 = board.neighbor(cell1, dir);
        int opp = (dir + 3) % 6;
        run = board.countRun(cell2, pair.second, opp, -1);
        gains[pair.second] = (byte)(gains[pair.second] + run);
        return gains;
    }

    private Move chooseFromCandidates(Vector list, int playerIndex, HexBoard board) {
        return this.pickWeighted(list, playerIndex, -4);
    }

    /**
     * Needs a non-empty list, since element 0 is read first and kept when no score beats 0. The
     * score sums gain times weight, and the bonus colour's term is multiplied by 175/100 with
     * integer division. Example: a gain of 2 on a colour at value 3 (weight 6) scores 12, or
     * 2*6*175/100 = 21 as the bonus colour. Ties replace the best with chance(50).
     */
    private Move pickWeighted(Vector list, int playerIndex, int bonusCol) {
        int bestScore = 0;
        Move best = (Move)list.elementAt(0);
        int n = list.size();
        byte[] sc = IngeniousCanvas.colorValues[playerIndex];
        // colours with lower values weigh more; a completed colour (18) weighs nothing
        int[] weights = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Values 8 to 17 keep the default weight 1.
            int val = 1;
            if (sc[i] == 18) {
                val = 0;
            }
            if (sc[i] == 7) {
                val = 2;
            }
            if (sc[i] == 6) {
                val = 3;
            }
            if (sc[i] == 5) {
                val = 4;
            }
            if (sc[i] == 4) {
                val = 5;
            }
            if (sc[i] == 3) {
                val = 6;
            }
            if (sc[i] == 2) {
                val = 8;
            }
            if (sc[i] == 1) {
                val = 12;
            }
            if (sc[i] == 0) {
                val = 20;
            }
            weights[i] = val;
        }
        for (int i = 0; i < n; ++i) {
            Move c = (Move)list.elementAt(i);
            boolean replace = false;
            int score = 0;
            for (int j = 0; j < 6; ++j) {
                if (bonusCol != j) {
                    score+= c.gains[j] * weights[j];
                    continue;
                }
                score+= c.gains[j] * weights[j] * 175 / 100;
            }
            if (score > bestScore) {
                replace = true;
            } else if (score == bestScore && AiPlayer.chance(50)) {
                replace = true;
            }
            if (!replace) continue;
            bestScore = score;
            best = c;
        }
        return best;
    }

    /**
     * Returns the first colour holding the player's lowest value, so ties keep the lower index;
     * any value below 37 beats the start, so -4 comes back only if all six are 37 or more.
     */
    private static byte minIndex(int playerIndex) {
        byte min = 37;
        byte out = -4;
        for (int c = 0; c < 6; ++c) {
            if (IngeniousCanvas.colorValues[playerIndex][c] >= min) continue;
            min = IngeniousCanvas.colorValues[playerIndex][c];
            out = (byte)c;
        }
        return out;
    }

    /**
     * Returns false as soon as a stone of the colour has an open neighbour from which canPlay
     * accepts some direction, and true when no such placement exists anywhere on the board.
     */
    private boolean isSafeFor(HexBoard board, int color) {
        for (int cell = 0; cell < board.cellCount; ++cell) {
            if (board.valueAt(cell) != color) continue;
            for (int d1 = 0; d1 < 6; ++d1) {
                int adj = board.neighbor(cell, d1);
                if (!board.isOpen(adj)) continue;
                for (int d2 = 0; d2 < 6; ++d2) {
                    if (!AiPlayer.canPlay(board, adj, d2)) continue;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves containing the target colour are skipped. Each remaining move is placed with setPair,
     * measured, and removed with clearPair before the next, so the board is unchanged on return.
     */
    private Vector movesReducingOpponent(HexBoard board, byte target) {
        Vector result = new Vector();
        int before = this.countOpenCells(board, target);
        for (int i = 0; i < candidates.size(); ++i) {
            Move m = (Move)candidates.elementAt(i);
            if (m.color1 == target || m.color2 == target) continue;
            board.setPair(m.cell, m.color1, m.color2, m.dir);
            int after = this.countOpenCells(board, target);
            if (after < before) {
                result.addElement(m);
            }
            board.clearPair(m.cell, m.dir);
        }
        return result;
    }

    /**
     * Counts distinct open cells touching any stone of the colour; seen holds boxed cell indices
     * with a linear duplicate check, so a cell beside two such stones counts once.
     */
    private int countOpenCells(HexBoard board, byte color) {
        Vector seen = new Vector();
        for (int cell = 0; cell < board.cellCount; ++cell) {
            if (board.valueAt(cell) != color) continue;
            for (int d = 0; d < 6; ++d) {
                int adj = board.neighbor(cell, d);
                if (!board.isOpen(adj) || AiPlayer.contains(seen, adj)) continue;
                seen.addElement(new Integer(adj));
            }
        }
        return seen.size();
    }

    private static boolean contains(Vector v, int value) {
        for (int i = 0; i < v.size(); ++i) {
            if (((Integer)v.elementAt(i)).intValue() != value) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns true at once when no playable spot touches the colour. Otherwise the next colour
     * index, wrapping 5 to 0, acts as a blocker: for each stone, neighbour and direction canPlay
     * accepts, a piece with that colour on both halves is placed, isSafeFor is tested and the
     * piece is removed. The first placement that leaves no playable spot returns true.
     */
    private boolean canForceWin(HexBoard board, byte colorIndex) {
        byte enemy;
        if (this.isSafeFor(board, colorIndex)) {
            return true;
        }
        if ((enemy = (byte)(colorIndex + 1)) > 5) {
            enemy = 0;
        }
        boolean unsafe = false;
        for (int i = 0; i < board.cellCount; ++i) {
            if (board.valueAt(i) != colorIndex) continue;
            for (int d1 = 0; d1 < 6; ++d1) {
                int adj = board.neighbor(i, d1);
                for (int d2 = 0; d2 < 6; ++d2) {
                    if (!AiPlayer.canPlay(board, adj, d2)) continue;
                    board.setPair(adj, enemy, enemy, d2);
                    if (this.isSafeFor(board, colorIndex)) {
                        unsafe = true;
                    }
                    board.clearPair(adj, d2);
                    if (!unsafe) continue;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps candidates after which some playable spot still touches colour x, testing each by
     * temporary setPair/clearPair, and prints the count to standard output.
     */
    private Vector movesNotAllowing(HexBoard board, int x) {
        Vector result = new Vector();
        int n = candidates.size();
        for (int i = 0; i < n; ++i) {
            Move m = (Move)candidates.elementAt(i);
            board.setPair(m.cell, m.color1, m.color2, m.dir);
            if (!this.isSafeFor(board, x)) {
                result.addElement(m);
            }
            board.clearPair(m.cell, m.dir);
        }
        System.out.println("-> "+result.size());
        return result;
    }

    /**
     * Keeps candidates after which no playable spot touches colour x, using the same temporary
     * placement as movesNotAllowing.
     */
    private Vector movesAllowing(HexBoard board, int x) {
        Vector result = new Vector();
        int n = candidates.size();
        for (int i = 0; i < n; ++i) {
            Move m = (Move)candidates.elementAt(i);
            board.setPair(m.cell, m.color1, m.color2, m.dir);
            if (this.isSafeFor(board, x)) {
                result.addElement(m);
            }
            board.clearPair(m.cell, m.dir);
        }
        return result;
    }

    /**
     * Considers colours where this player's value is strictly below every active opponent's
     * (playerTypes entry not 0) and keeps the lowest, starting from 18; an equal value replaces
     * the current choice with chance(40). Returns -4 when none qualifies.
     */
    private byte bestOwnMin() {
        byte best = -4;
        byte bestVal = 18;
        for (int c = 0; c < 6; ++c) {
            byte val = IngeniousCanvas.colorValues[playerIndex][c];
            boolean unique = true;
            for (int j = 0; j < 4; ++j) {
                if (IngeniousCanvas.playerTypes[j] == 0 || j == playerIndex || val < IngeniousCanvas.colorValues[j][c]) continue;
                unique = false;
            }
            if (!unique || val >= bestVal && (val != bestVal || !AiPlayer.chance(40))) continue;
            bestVal = val;
            best = (byte)c;
        }
        return best;
    }

    /**
     * Mirror of bestOwnMin: colours where this player is strictly above every active opponent,
     * keeping the highest from a start of 0, with chance(40) on ties.
     */
    private byte bestOwnMax() {
        byte best = -4;
        byte bestVal = 0;
        for (int c = 0; c < 6; ++c) {
            byte val = IngeniousCanvas.colorValues[playerIndex][c];
            boolean unique = true;
            for (int j = 0; j < 4; ++j) {
                if (IngeniousCanvas.playerTypes[j] == 0 || j == playerIndex || val > IngeniousCanvas.colorValues[j][c]) continue;
                unique = false;
            }
            if (!unique || val <= bestVal && (val != bestVal || !AiPlayer.chance(40))) continue;
            bestVal = val;
            best = (byte)c;
        }
        return best;
    }

    /**
     * Takes each active player's lowest colour value and returns this player's lowest colour when
     * its value is not above any active opponent's, ties included, else -4. Inactive players keep
     * 0 in values but are skipped.
     */
    private byte uniqueBestColumn() {
        byte[] indices = new byte[4];
        int[] values = new int[4];
        boolean unique = true;
        int i = 0;
        while (i < 4) {
            if (IngeniousCanvas.playerTypes[i] != 0) {
                indices[i] = AiPlayer.minIndex(i);
                values[i] = IngeniousCanvas.colorValues[i][indices[i]];
            }
            ++i;
        }
        for (i = 0; i < 4; ++i) {
            if (i == playerIndex || IngeniousCanvas.playerTypes[i] == 0 || values[playerIndex] <= values[i]) continue;
            unique = false;
        }
        if (unique) {
            return indices[playerIndex];
        }
        return -4;
    }

    /**
     * Inverts ranking into rank (player to position) and picks the player one position ahead, or
     * the second-placed one when this player is first, returning that player's lowest colour.
     * Example: ranking {2,0,3,1} with playerIndex 3 gives position 2 and neighbour ranking[1] = 0.
     */
    private byte opponentNeighborColumn() {
        int neighbor;
        if (IngeniousCanvas.playerCount == 1) {
            return -4;
        }
        IngeniousCanvas.sortRanking();
        int[] rank = new int[4];
        for (int i = 0; i < 4; ++i) {
            rank[IngeniousCanvas.ranking[i]] = i;
        }
        if (rank[playerIndex] == 0) {
            neighbor = IngeniousCanvas.ranking[rank[playerIndex] + 1];
        } else {
            neighbor = IngeniousCanvas.ranking[rank[playerIndex] - 1];
        }
        return AiPlayer.minIndex(neighbor);
    }
}
