import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the board onto a display canvas without graphics scaling. Instead,
 * the board is drawn one tile at a time, at the tile's size. Tiles can be
 * drawn side by side with an optional overlap, and clipped to a custom window
 * size. A display offset allows the contents to be scrolled.
 */
public final class BoardView {

  /**
   * The horizontal overlap of tiles, in pixels.
   */
  public int overlapX = 0;

  /**
   * The vertical overlap of tiles, in pixels.
   */
  public int overlapY = 0;

  /**
   * The board to be rendered.
   */
  private HexBoard board = null;

  /**
   * The width of the board, in cells.
   */
  public int cols = 0;

  /**
   * The height of the board, in cells.
   */
  private int rows = 0;

  /**
   * Tile images, indexed by the board cell value minus {@code HexBoard.VOID},
   * less 1.
   */
  private Image[] tiles = null;

  /**
   * The width of a tile in the map, in pixels.
   */
  public int tileWidth = 0;

  /**
   * The height of a tile in the map, in pixels.
   */
  public int tileHeight = 0;

  /*
   * Odd-indexed rows are drawn half a tile to the right. 'originX' and
   * 'originY' specify the top-left corner of the rendered area (positive
   * values displace to the right and down). 'clipWidth' and 'clipHeight'
   * determine the size of a window whose top-left corner is at 'originX',
   * 'originY'. 'offsetX' and 'offsetY' are an offset of the displayed content.
   */

  /**
   * The X coordinate of the top-left corner of the clip window.
   */
  public int originX = 0;

  /**
   * The Y coordinate of the top-left corner of the clip window.
   */
  public int originY = 0;

  /**
   * The width of the clip window in pixels.
   */
  public int clipWidth = 0;

  /**
   * The height of the clip window in pixels.
   */
  public int clipHeight = 0;

  /**
   * The X coordinate of the rendered content. A change of {@code offsetX} by a
   * value divisible by {@code tileWidth - overlapX} will result in a full tile
   * shift.
   */
  public int offsetX = 0;

  /**
   * The Y coordinate of the rendered content. A change of {@code offsetY} by a
   * value divisible by {@code tileHeight - overlapY} will result in a full tile
   * shift.
   */
  public int offsetY = 0;

  /**
   * Represents a view of the given board.
   * 
   * @param boardIn
   *          the board which the view will depict
   */
  public BoardView(final HexBoard boardIn) {
    this.board = boardIn;
    this.cols = this.board.side;
    this.rows = this.board.side;
  }

  /**
   * Get the height of the rendered map, in pixels.
   * 
   * @return the height, in pixels
   */
  public int getPixelHeight() {
    return (this.rows - 1) * (this.tileHeight - this.overlapY) + this.tileHeight;
  }

  /**
   * Set the tiles used for drawing. The horizontal overlap is always set to 1.
   * 
   * @param tilesIn
   *          an array of tile images
   * @param tileOverlap
   *          not used
   * @param tileYSpacing
   *          the vertical overlap of tiles, in pixels
   */
  public void setTiles(final Image[] tilesIn, final int tileOverlap,
      final int tileYSpacing) {
    this.tiles = tilesIn;
    this.tileWidth = this.tiles[0].getWidth();
    this.tileHeight = this.tiles[0].getHeight();
    this.overlapX = 1;
    this.overlapY = tileYSpacing;
  }

  /**
   * Translate a column index to an X coordinate.
   * 
   * @param col
   *          the column
   * @param row
   *          the row - for computing the half-tile displacement of odd rows
   * @return the X coordinate, in pixels.
   */
  public int getCellX(final int col, final int row) {
    int x = this.originX + this.offsetX
        + col * (this.tileWidth - this.overlapX);
    if (row % 2 == 1) {
      x += (this.tileWidth - this.overlapX) / 2;
    }
    return x;
  }

  /**
   * Translate a row index to an Y coordinate.
   * 
   * @param row
   *          the row
   * @return the Y coordinate, in pixels.
   */
  public int getCellY(final int row) {
    return this.originY + this.offsetY + row
        * (this.tileHeight - this.overlapY);
  }

  /**
   * Draw a map tile at the requested position.
   * 
   * @param g
   *          the graphics object to draw on
   * @param tile
   *          the index of the tile to draw
   * @param col
   *          the column position along the X axis
   * @param row
   *          the row position along the Y axis
   */
  public void drawTile(final Graphics g, final int tile, final int col,
      final int row) {
    g.drawImage(this.tiles[tile], this.getCellX(col, row),
        this.getCellY(row),
        Graphics.LEFT | Graphics.TOP);
  }

  
  /**
   * Draw the full board at current location.
   * 
   * @param g
   *          the graphics object to draw on
   */
  public void paint(final Graphics g) {
    // only the tiles within the clip window are drawn:
    final int tileWidthJump = this.tileWidth - this.overlapX;
    final int tileHeightJump = this.tileHeight - this.overlapY;

    // determine which tile to start drawing from:
    int fullYSkip = -this.offsetY / tileHeightJump;
    final int remY = this.offsetY % tileHeightJump;
    int startY = remY;
    if ((-this.offsetY - this.overlapY) / tileHeightJump < fullYSkip) {
      fullYSkip--;
      startY -= tileHeightJump;
    }
    int fullXSkip = -this.offsetX / tileWidthJump;
    final int remX = this.offsetX % tileWidthJump;
    int startX = remX;
    if ((-this.offsetX - this.overlapX) / tileWidthJump < fullXSkip) {
      fullXSkip--;
      startX -= tileWidthJump;
    }
    // odd rows are shifted by half a tile, so a separate set of offsets is needed:
    
    int fullXSkip2 = -(this.offsetX + tileWidthJump/2) / tileWidthJump;
    final int remX2 = (this.offsetX + tileWidthJump/2) % tileWidthJump;
    int startX2 = remX2;
    if ((-(this.offsetX + tileWidthJump/2) - this.overlapX) / tileWidthJump < fullXSkip2) {
      fullXSkip2--;
      startX2 -= tileWidthJump;
    }
    
    // set up a clip window (but one moved by origin):
    g.setClip(this.originX, this.originY, this.clipWidth, this.clipHeight);

    // draw the board with the computed offsets:
    int renderX;
    int renderY = this.originY + startY; // record current row's Y
    int yIndex2, xIndex = 0, yIndex = 0, tile;
    for (yIndex2 = 0; renderY < this.originY + this.clipHeight;
         renderY += tileHeightJump, yIndex2++) {
      // for each row...
      
      if ((yIndex2 + fullYSkip) % 2 == 1 ) {
        // odd row, shifted by half a tile:
        renderX = this.originX + startX2;
        xIndex = fullXSkip2;
        for (; renderX < this.originX + this.clipWidth;
             renderX += tileWidthJump, xIndex++) {
          // for each cell...
          yIndex = yIndex2 + fullYSkip;

          // determine drawn object from the element in the array,
          // but only if we are within range of the board:
          tile = (xIndex >= 0 && xIndex < this.cols) && (yIndex >= 0 && yIndex < this.rows)
                 ? this.board.cellAt(xIndex, yIndex) - HexBoard.VOID
                 : 0;
          if (tile != 0) {
            // draw, if something is there
            g.drawImage(this.tiles[tile - 1],
                       renderX, renderY, Graphics.LEFT | Graphics.TOP);
          }
        }
      } else {
        // even row, not shifted:
        renderX = this.originX + startX;
        xIndex = fullXSkip;
        for (; renderX < this.originX + this.clipWidth;
             renderX += tileWidthJump, xIndex++) {
          // for each cell...
          yIndex = yIndex2 + fullYSkip;

          // determine drawn object from the element in the array,
          // but only if we are within range of the board:
          tile = (xIndex >= 0 && xIndex < this.cols) && (yIndex >= 0 && yIndex < this.rows)
                 ? this.board.cellAt(xIndex, yIndex) - HexBoard.VOID
                 : 0;
          if (tile != 0) {
            // draw, if something is there
            g.drawImage(this.tiles[tile - 1],
                       renderX, renderY, Graphics.LEFT | Graphics.TOP);
          }
        }
      }
    }
    
    // reset clip window:
    g.setClip(0, 0, 240, 320);
  }
}
