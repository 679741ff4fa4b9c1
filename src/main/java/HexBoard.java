import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An array-based data model of a hexgrid board. All indices relating to a
 * square grid (like sizes and coordinates) map directly to this board; odd
 * rows are shifted by half a cell.
 */

public final class HexBoard {
  
  /*
   * Cell states are referenced by integer constants.
   */

  /** Integral value of an empty cell. */
  public final static byte EMPTY = -1;
  
  /** Integral value indicating cells that are not legal for play. */
  public final static byte VOID = -4;

  /** Integral value of cells on the border of the board. */
  public final static byte BORDER = -2;  
  
  /** Integral value of the cells on the outermost ring of the board. */
  public final static byte DELETED = -3;

  /**
   * The board's radius in cells, measured from the central cell. The side of
   * the board is {@code 2 * radius + 1}.
   */
  private int radius;

  /**
   * The board's side size (in the direction of a row of cells).
   */
  public int side;

  /**
   * The board's number of cells.
   */
  public int cellCount;

  /**
   * The lowest cell value that counts as filled (and as open, up to
   * {@code EMPTY}).
   */
  private byte lowestOpen = -3;
  
  /**
   * The board's actual cell values.
   */
  private byte[] cells;

  /**
   * The indices of the start symbols: the cells five steps from the center in
   * each of the six directions.
   */
  private int[] startCells;

  /**
   * The result of {@code countRun} for each of the two halves of a tile:
   * element 0 is the starting cell, elements 1 to 6 the run found in each
   * direction.
   */
  public int[][] lineCounts = new int[2][7];

  /**
   * Constructs a new instance of an empty hexgrid board with a radius of 7.
   * 
   * @param boardSide not used
   * @param lowestOpen the lowest cell value that counts as filled
   */
  public HexBoard(final int boardSide, byte lowestOpen) {
    this.radius = 7;
    this.side = 2 * radius + 1;
    this.cellCount = this.side * this.side;
    
    this.lowestOpen = lowestOpen;
    
    this.cells = new byte[this.cellCount];

    // initialize each cell to the appropriate value (border, void, or empty):
    for (int i = 0; i < this.cellCount; i++) {
      this.initCell(i);
    }

    this.placeStartSymbols(5);
  }

  /**
   * Constructs a new instance of a hexgrid board and loads its contents from a
   * stream.
   * 
   * @param stream the stream to read from
   * @throws IOException when reading fails
   */
  public HexBoard(final DataInputStream stream) throws IOException {
    this.radius = stream.readShort();
    this.side = stream.readShort();
    this.cellCount = this.side * this.side;
    this.lowestOpen = stream.readByte();
    
    this.cells = new byte[this.cellCount];

    // deserialize & load the data to cells:
    for (int i = 0; i < this.cellCount; i++) {
      this.cells[i] = stream.readByte();
    }

    this.placeStartSymbols(5);
  }

  /**
   * Saves the board to a stream.
   * 
   * @param stream the stream to write to
   * @throws IOException when writing fails
   */
  public void save(final DataOutputStream stream) throws IOException {
    // serialize & save the data to the stream:
    stream.writeShort(this.radius);
    stream.writeShort(this.side);
    stream.writeByte(this.lowestOpen);
    
    for (int i = 0; i < this.cellCount; i++) {
      stream.writeByte(this.cells[i]);
    }
  }

  /**
   * Set the value of a cell, depending on its distance from the center cell:
   * cells at 'radius' are set to DELETED, at 'radius' - 1 to BORDER, closer
   * ones to EMPTY and the rest to VOID.
   * 
   * @param i the index of the cell to be initialized
   */
  private void initCell(final int i) {
    // find the distance of the cell from the hexgrid's central cell:
    int dist = this.distance(i, this.cellCount / 2);
    if (dist == this.radius) {
      this.cells[i] = HexBoard.DELETED;
    } else if (dist == this.radius - 1) {
      this.cells[i] = HexBoard.BORDER;
    } else if (dist < this.radius) {
      this.cells[i] = HexBoard.EMPTY;
    } else {
      this.cells[i] = HexBoard.VOID;
    }
  }

  /**
   * Find the cells five steps from the center in each of the six directions
   * and mark each of them with its direction index.
   * 
   * @param comparisonLength not used
   */
  private void placeStartSymbols(final int comparisonLength) {
    this.startCells = new int[6];
    int center = this.cellCount / 2;

    this.startCells[0] = this.walk(center, 0, 5);
    this.cells[this.startCells[0]] = 0;
    this.startCells[1] = this.walk(center, 1, 5);
    this.cells[this.startCells[1]] = 1;
    this.startCells[2] = this.walk(center, 2, 5);
    this.cells[this.startCells[2]] = 2;
    this.startCells[3] = this.walk(center, 3, 5);
    this.cells[this.startCells[3]] = 3;
    this.startCells[4] = this.walk(center, 4, 5);
    this.cells[this.startCells[4]] = 4;
    this.startCells[5] = this.walk(center, 5, 5);
    this.cells[this.startCells[5]] = 5;
  }

  /**
   * Read a value from the board for the given 2D coordinates.
   * 
   * @param col value for the column (X)
   * @param row value for the row (Y)
   * @return the cell value
   */
  public byte cellAt(final int col, final int row) {
    int i = this.indexOf(col, row);
    if (i != -1) {
      return this.cells[i];
    } else {
      return HexBoard.VOID;
    }
  }
  
  /**
   * Read a value from the board using an array index. The value at an
   * index outside the board is {@code VOID}.
   * 
   * @param i index value for the cell
   * @return the cell value
   */
  public byte valueAt(final int i) {
    if (i >= 0 && i < this.cellCount) {
      return this.cells[i];
    } else {
      return HexBoard.VOID;
    }
  }
  
  /**
   * Translate coordinates to an array index. Returns {@code -1} for coordinates
   * outside the board.
   * 
   * @param col value for the column (X)
   * @param row value for the row (Y)
   * @return the corresponding array index value or {@code -1} upon
   *         insufficient coordinates
   */
  public int indexOf(final int col, final int row) {
    if (col < this.side && row < this.side && col >= 0 && row >= 0) {
      return row * this.side + col;
    } else {
      return -1;
    }
  }

  /**
   * Translate an index to a neighboring index at a given direction.
   * 
   * @param index the index of the cell to find the direction from
   * @param direction the integral direction to go to (0, 1, ... 5)
   * @return the new index (or {@code -1} if outside the board)
   */
  public int neighbor(final int index, final int direction) {
    int resCol = index % this.side;
    int resRow = index / this.side;
    switch (direction) {
      case 0:
        // alternate between rows going up.
        if (resRow % 2 == 0) {
          resCol--;
        }
        resRow--;
        break;
      case 1:
        if (resRow % 2 == 1) {
          resCol++;
        }
        resRow--;
        break;
      case 2:
        resCol++;
        break;
      case 3:
        if (resRow % 2 == 1) {
          resCol++;
        }
        resRow++;
        break;
      case 4:
        if (resRow % 2 == 0) {
          resCol--;
        }
        resRow++;
        break;
      case 5:
        resCol--;
        break;
      default:
        break;
    }
    return this.indexOf(resCol, resRow);
  }

  /**
   * Walk the map a number of steps towards the indicated direction from the
   * given starting cell.
   * 
   * @param startIndex the index of the cell to start from
   * @param direction the direction to walk towards
   * @param length the number of steps
   * @return the index reached, or {@code -1} if the walk left the board
   */
  private int walk(final int startIndex, final int direction, final int length) {
    int curIndex = startIndex;
    int counter;
    for (counter = 0; counter < length; counter++) {
      curIndex = this.neighbor(curIndex, direction);
      if (curIndex == -1) {
        // outside the board:
        break;
      }
    }
    return curIndex;
  }

  /**
   * Find the distance between two cells, based on their index values. The
   * distance from a cell to itself is 0.
   * 
   * @param indexA the first cell's index
   * @param indexB the second cell's index
   * @return the computed distance
   */
  private int distance(final int indexA, final int indexB) {
    // coordinates of the first cell:
    int resColA = indexA % this.side;
    int resRowA = indexA / this.side;

    // coordinates of the second cell:
    int resColB = indexB % this.side;
    int resRowB = indexB / this.side;
    int resRow = Math.abs(resRowA - resRowB);
    int resCol = Math.abs(resColA - resColB);

    if (resColA < resColB) {
      if (resRowA % 2 == 1 && resRowB % 2 == 0) {
        resCol -= resRow / 2 + 1;
      } else {
        resCol -= resRow / 2;
      }
    } else {
      if (resRowB % 2 == 1 && resRowA % 2 == 0) {
        resCol -= resRow / 2 + 1;
      } else {
        resCol -= resRow / 2;
      }
    }

    if (resCol > 0) {
      resRow += resCol;
    }

    return resRow;
  }

  /**
   * Determine if a cell holds a value of at least {@code lowestOpen}.
   * 
   * @param col
   *          the X value of the cell's coordinates
   * @param row
   *          the Y value of the cell's coordinates
   * @return {@code true} if the cell is filled
   */
  public boolean isFilled(final int col, final int row) {
    int i = this.indexOf(col, row);
    if (i >= 0) {
      return this.cells[i] >= this.lowestOpen;
    } else {
      // coordinate is outside of board
      return false;
    }
  }

  /**
   * Determine if the neighbor of a given cell (identified by its direction
   * index) holds a value of at least {@code lowestOpen}.
   * 
   * @param col the cell's X coordinate
   * @param row the cell's Y coordinate
   * @param dirid the direction index (0, 1, 2, 3, 4, 5)
   * @return {@code true} if that neighbor is filled; {@code false} on any
   *         other case
   */
  public boolean hasFilledNeighbor(final int col, final int row, final int dirid) {
    int i = this.neighbor(this.indexOf(col, row), dirid);
    if (i >= 0) {
      return this.cells[i] >= this.lowestOpen;
    } else {
      // coordinate is outside the board:
      return false;
    }
  }
  
  /**
   * Set the values of a cell and of its neighbor in a given direction.
   * 
   * @param i the cell's index value
   * @param valueI the value for the cell
   * @param valueJ the value for the neighbor
   * @param dirid the direction of the neighbor
   */

  public void setPair(final int i, final byte valueI, final byte valueJ, final int dirid) {
    this.cells[i] = valueI;
    int j = this.neighbor(i, dirid);
    this.cells[j] = valueJ;
  }
  
  
  /**
   * Reset the state of a cell and of its neighbor in a given direction.
   * 
   * @param i the cell's index value
   * @param dirid the direction of the neighbor
   */

  public void clearPair(final int i, final int dirid) {
    this.initCell(i);
    int j = this.neighbor(i, dirid);
    this.initCell(j);
  }
  
  
  /**
   * Determine if a cell and its neighbor in a given direction both hold values
   * from {@code lowestOpen} to {@code EMPTY}.
   * 
   * @param i the cell's index value
   * @param dirid the direction of the neighbor
   * @return {@code true} if both cells are open, {@code false} otherwise
   */

  public boolean isOpenPair(final int i, final int dirid) {
    if (i >= 0 && i < this.cellCount && this.cells[i] >= this.lowestOpen
        && this.cells[i] <= HexBoard.EMPTY) {
      final int j = this.neighbor(i, dirid);
      if (j >= 0 && j < this.cellCount && this.cells[j] >= this.lowestOpen
          && this.cells[j] <= HexBoard.EMPTY) {
        return true;
      } else {
        // j not open or outside the board
        return false;
      }
    } else {
      // i not open or outside the board
      return false;
    }
  }
  
  /**
   * Evaluate if a pair of neighboring cells is a legal move: both must be
   * open, one of them must lie within distance 1 of a start cell, and the ring
   * of cells around that start cell must hold no value of 0 or more.
   * 
   * @param i
   *          the origin index value
   * @param dirid
   *          the move direction
   * @return {@code true} if the move is legal, otherwise {@code false}.
   */
  public boolean isValidMove(final int i, final int dirid) {
    // both cells must be open:
    if (!this.isOpenPair(i, dirid)) {
      return false;
    }
    
    final int j = this.neighbor(i, dirid);

    // find the start cell next to either of the pair:
    int startCell = -1;
    for (int k = 0; k < this.startCells.length; k++) {
      if (this.distance(i, this.startCells[k]) < 2
          || this.distance(j, this.startCells[k]) < 2) {
        startCell = this.startCells[k];
        break;
      }
    }

    // if no start cell found, invalid move:
    if (startCell < 0) {
      return false;
    }

    // walk the ring around the start cell; any value of 0 or more blocks:
    int n = this.neighbor(startCell, 0);
    if (this.cells[n] >= 0) {
      return false;
    }
    
    n = this.neighbor(n, 2);
    if (this.cells[n] >= 0) {
      return false;
    }
    
    n = this.neighbor(n, 3);
    if (this.cells[n] >= 0) {
      return false;
    }

    n = this.neighbor(n, 4);
    if (this.cells[n] >= 0) {
      return false;
    }

    n = this.neighbor(n, 5);
    if (this.cells[n] >= 0) {
      return false;
    }

    n = this.neighbor(n, 0);
    if (this.cells[n] >= 0) {
      return false;
    }

    return true;
  }

  /**
   * Count the number of contiguous cells of a given value in each direction
   * from a cell.
   * 
   * @param index the index of the cell to count from
   * @param target the integral cell value to count
   * @param exceptDirection exclude searching in the direction whose integral
   *          value is the same as this (or use a value of {@code -1} to count
   *          all 6 directions)
   * @param half the row of {@code lineCounts} in which to record the runs
   *          found in each direction (negative for them not to be recorded)
   * @return the total number of contiguous cells found in all directions
   */
  public int countRun(final int index, final byte target, final int exceptDirection, int half) {
    int found, total = 0, i;
    if (half >= 0) {
      this.lineCounts[half][0] = index;
    }

    for (int d = 0; d < 6; d++) {
      if (half >= 0) {
        this.lineCounts[half][d + 1] = 0;
      }
      if (d != exceptDirection) {
        found = 0;
        i = this.neighbor(index, d);
        while (i >= 0 && i < this.cellCount && this.cells[i] == target) {
          found++;
          i = this.neighbor(i, d);
        }

        if (half >= 0 && found > 0) {
          this.lineCounts[half][d + 1] = found;
        }
        total += found;
      }
    }
    return total;
  }

  /**
   * Checks whether the board is completed, meaning no open cell (a value from
   * {@code lowestOpen} to {@code EMPTY}) has an open neighbor.
   * 
   * @return {@code true} if no open pair remains, {@code false} otherwise
   */
  public boolean isFinished() {
    // go through all cells:
    for (int i = 0; i < this.cellCount; i++) {
      // if the cell is open:
      if (this.cells[i] >= this.lowestOpen && this.cells[i] <= HexBoard.EMPTY) {
        // if any of its neighbors are open, the game is not finished:
        for (int d = 0; d < 6; d++) {
          int n = this.neighbor(i, d);
          if (n >= 0 && n < this.cellCount
              && this.cells[n] >= this.lowestOpen && this.cells[n] <= HexBoard.EMPTY
              ) {
            return false;
          }
        }
      }
    }

    // none of these were found, so the game is finished:
    return true;
  }

  /**
   * Determine if a cell at a given index is open.
   * 
   * @param i
   *          the cell's index value
   * @return {@code true} if the cell holds a value from {@code lowestOpen} to
   *         {@code EMPTY}; {@code false} otherwise or if it is outside the
   *         board.
   */
  public boolean isOpen(final int i) {
    if (i < 0 || i >= this.cellCount) {
      return false;
    } else if (this.cells[i] >= this.lowestOpen && this.cells[i] <= HexBoard.EMPTY) {
      return true;
    } else {
      return false;
    }
  }

}
