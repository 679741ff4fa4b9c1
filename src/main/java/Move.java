/**
 * One computer move, as built by {@code AiPlayer.chooseMove}: a tile from a
 * rack position placed on a board cell and its neighbor in a direction, with
 * the points it gains in each of the six colors.
 */
public final class Move {

  /** The rack position of the tile. */
  public int slot;

  /** The board index of the cell that takes the tile's first color. */
  public int cell;

  /** The direction from {@code cell} to the cell of the second color. */
  public int dir;

  /** The tile's first color. */
  public byte color1;

  /** The tile's second color. */
  public byte color2;

  /** The points the move gains, one entry per color. */
  public byte[] gains;

  /**
   * Constructs a move.
   * 
   * @param slot the rack position of the tile
   * @param cell the board index of the first color's cell
   * @param dir the direction of the second color's cell
   * @param color1 the first color
   * @param color2 the second color
   * @param gains the points gained per color
   */
  public Move(final int slot, final int cell, final int dir, final byte color1,
      final byte color2, final byte[] gains) {
    this.slot = slot;
    this.cell = cell;
    this.dir = dir;
    this.color1 = color1;
    this.color2 = color2;
    this.gains = gains;
  }

  /**
   * Get the move's total points.
   * 
   * @return the sum of the gains of all colors
   */
  public int getScore() {
    int total = 0;
    for (int c = 0; c < this.gains.length; c++) {
      total += this.gains[c];
    }
    return total;
  }
}
