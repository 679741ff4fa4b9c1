/*
 * Runs the whole game on one full-screen MIDP canvas; each paint call is one frame that draws the
 * active screen, reads KeyInput and advances state, so most animations count frames. Top-level
 * screens switch through setScreen and currentScreen, while play runs a second state machine
 * through enterState and updateGameScreen, keyed by previousState. All game data is static and
 * shared: the tile bag, per-seat racks in pieceGrid, per-color scores in cellValues, and the
 * Board. A turn runs from nextTurn through tile choice, placement, applyCurrentTile and the
 * scoring animation, then back to nextTurn.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and helper is static, so the one canvas instance and all helpers share a single
 * game. paint keeps frames from overlapping by returning at once while the graphics field is set.
 */
public final class GameCanvas extends Canvas {

    // ==================== MIDLET REFERENCE ====================

    private static Ingenious midlet = null;

    // ==================== FONTS ====================

    private static TextFont smallFont = null;
    /**
     * Draws player names above score boards. It is built at loading step 0 along with smallFont
     * and hintFont, so nothing may draw with these fonts before that step has run.
     */
    private static TextFont largeFont = null;
    /**
     * Font for centered hints, the scrolling winner lines and name entry text.
     */
    private static TextFont hintFont  = null;

    // ==================== OPTIONS ====================

    private static int optionIndex = 0;

    // ==================== BOARD & PIECES ====================

    private static Vector pieceBag = new Vector(120);

    /**
     * Only takeRandomPiece uses this, to choose which bag tile to deal.
     */
    private static Random random = new Random();

    /**
     * The racks, one row per seat, four rows and columns slots each. A null slot is empty. Seats
     * of type 0 get no tiles in dealGrid, so their rows stay all null.
     */
    public static Tile[][] pieceGrid = null;

    /**
     * Rack length: 6 with two or more players and 1 solo, set by dealGrid or restored by readGrid.
     * writeGrid saves it first so readGrid can size the array.
     */
    public static int columns = 0;

    /**
     * Bit n set means rack slot n is drawn dropOffset pixels lower by drawRack. 0xFFFFFF marks
     * every slot, since racks hold at most six.
     */
    private static int selectedMask = 0;

    /**
     * The cap on each color score: 18, or 36 with one player, set in setupPlayers. Reaching it in
     * a color can grant an extra turn, and a seat with all six colors at it ends the game.
     */
    private static int targetSum = 18;

    /**
     * Number of seats whose type is not 0, counted by setupPlayers. It chooses solo rules when 1
     * and picks the rankings table playerCount - 1.
     */
    public static int playerCount = 0;

    /**
     * Seat types: 0 empty, 1 human, and 2, 3 and 4 are AI players that setupPlayers builds with
     * levels 0, 1 and 2. The setup screen cannot change seat 0. Saves and settings both store this
     * array.
     */
    public static int[] playerTypes = {1, 2, 0, 0};

    /**
     * Names typed for human seats. Loading step 19 fills defaults before it reads the settings
     * record, so a settings record that is cut short still leaves every entry non-null.
     */
    private static String[] playerNames;

    /**
     * Names shown during and after play. For humans this is playerNames; AI seats get a numbered
     * text from setupPlayers; screen 15 prefixes the rank.
     */
    private static String[] displayNames = new String[4];

    /**
     * Scores indexed [seat][color], colors 0 to 5, each capped at targetSum. Leaving the game
     * screen keeps this array, so the result and high-score screens can still read it.
     */
    public static byte[][] cellValues = null;

    /**
     * Holds one AI per AI seat, built in setupPlayers and cleared when the game screen is left.
     * Case 7 of updateGameScreen asks the current seat's entry for its move.
     */
    private static AiPlayer[] aiPlayers = new AiPlayer[4];

    /**
     * Seat indices from best to worst, written by sortPlayerOrder and read by the result screens.
     */
    public static int[] playerOrder = new int[4];

    // ==================== GAME STATE ====================

    private static int currentPlayer = 4;

    /**
     * The rack slot whose tile the player is choosing or placing. nextTurn starts it at the first
     * occupied slot, and the left and right keys skip empty slots.
     */
    private static int cursorIndex = 0;

    /**
     * The tile being placed, read from pieceGrid before its slot is cleared so scoring can still
     * use its two colors.
     */
    private static Tile currentTile = null;

    /**
     * Board column of the first half of the tile, in the Board's width-based cell numbering (cell
     * = row * width + col).
     */
    private static int cursorCol = 0;

    /**
     * Board row of the first half of the tile. Row parity decides which columns are diagonal
     * neighbors when the cursor moves left or right.
     */
    private static int cursorRow = 0;

    /**
     * Direction from the first half to the second, 0 to 5. (orientation + 3) % 6 is the reverse
     * direction, which applyCurrentTile uses for the second half.
     */
    private static int orientation = 3;

    /**
     * 0 before play starts. nextTurn raises it on each new round, so the first turns run with 1,
     * when placement must pass board.canPlaceFirst.
     */
    public static int roundNumber = 0;

    /**
     * Set by applyCurrentTile when a color reaches targetSum. nextTurn then keeps the same seat
     * and the same round, and it clears the flag.
     */
    private static boolean extraTurn = false;

    // ==================== RANKINGS & SETTINGS ====================

    private static int selectedRank = 0;

    /**
     * One label per save slot, shown as items 18 to 21. buildSummary rewrites an entry after a
     * save, and saveSettings persists all four.
     */
    private static String[] summaries = new String[4];

    /**
     * Set when the settings record cannot be read at startup. The first New Game choice then shows
     * the tutorial offer (screen 8) once.
     */
    private static boolean loadFailed = false;

    /**
     * Volume restored from settings. Turning sound on at screen 1 replaces 0 with half the
     * maximum.
     */
    private static int savedVolume = 0;

    // ==================== UI STATE & IMAGES ====================

    private static int currentScreen = 0;

    /**
     * Packed GUI images, passed to Menu.init. Entries 2 and 3 blink on the high-score screen, and
     * entry 4's width narrows the save summaries.
     */
    private static Image[] guiImages = null;

    /**
     * Its height sets the top of the menu area on the menu screens.
     */
    private static Image logoImage = null;
    private static Image logoGlowImage = null;
    private static Image titleImage = null;
    private static Image backgroundImage = null;
    private static Image scoreboardImage = null;
    /**
     * Used instead of scoreboardImage whenever playerCount is 1, because solo scores run to 36.
     */
    private static Image scoreboard36Image = null;
    private static Image borderTopImage = null;
    private static Image borderBottomImage = null;
    private static Image alertBoxImage = null;
    /**
     * Besides being drawn, its height sets the rack drop distance and how far tutorial text is
     * raised.
     */
    private static Image rackImage = null;
    /**
     * Drawn in place of rackImage in solo games, where the rack holds one tile.
     */
    private static Image rackSoloImage = null;
    /**
     * The blinking frame around the chosen rack slot. Its width is the slot spacing, and a quarter
     * of its height splits the two halves of a tile.
     */
    private static Image rackSelectionImage = null;
    private static Image tutorialArrow1Image = null;
    private static Image tutorialArrow2Image = null;
    /**
     * Normal board tiles. setZoom swaps these with zoomTileImages on boardView.
     */
    private static Image[] tileImages = null;
    private static Image[] zoomTileImages = null;
    /**
     * One image per color, indexed by a tile half's value; drawRack stacks two per rack slot.
     */
    private static Image[] colorImages = null;

    // ==================== BOARD RENDERING ====================

    private static BoardView boardView = null;

    /**
     * The current board, built new for a game or read back by loadGame, and set to null when the
     * game screen is left.
     */
    private static Board board = null;

    /**
     * Seat whose name is being edited, or -1. Screen 9 uses it to refocus that seat's item after
     * returning from name entry.
     */
    private static int editSlot = -1;

    /**
     * Slot used by the last successful load or save, or -1, so the slot lists open focused on it.
     */
    private static int loadSlot = -1;

    /**
     * Height of the title bar, set at loading step 21 as the font height plus a fifth of it.
     * Menus, the board view and the result list sit below it.
     */
    private static int headerHeight = 0;

    /**
     * Height of the soft-key bar, one pixel taller than the header. Most layouts measure up from
     * 160 - footerHeight.
     */
    private static int footerHeight = 0;

    /**
     * Gap in pixels around menus, racks and score boards.
     */
    private static int padding = 2;

    /**
     * Board tile indices used as a pulse, rising to the middle entry and falling back. Scoring
     * markers step through it, and the placement preview uses entries 1 and 2.
     */
    private static final int[] animFrames = {9, 10, 11, 10, 9};

    /**
     * Index into animFrames for the scoring animation. nextColorSlot resets it to 0 for each
     * direction.
     */
    private static int animFrame = 0;

    /**
     * Which rankings table the high-score screen shows, 0 to 3, which is the player count minus
     * one.
     */
    private static int levelIndex = 0;

    /**
     * True while the game screen is entered from a loaded save. setScreen(13) then keeps the
     * restored bag, racks, scores and turn, and clears the flag after nextTurn has read it.
     */
    private static boolean continuingGame = false;

    // ==================== TUTORIAL ====================

    private static boolean tutorialMode = false;

    /**
     * Index of the tutorial text in Texts.getArray(3). It starts at -1 so the first enterState(0)
     * shows text 0.
     */
    private static int tutorialStep = -1;

    /**
     * Message with the winner's name, scrolled on the winner screen.
     */
    private static String introText;
    /**
     * X position of the first winner line. It moves left 2 pixels per frame and wraps from below
     * -128 back to 128.
     */
    private static int introX = 0;
    /**
     * Despite its name, the x position of the winner-name line. It moves 4 pixels per frame and
     * wraps like introX.
     */
    private static int introY = 0;

    /**
     * Set in the constructor when a particular application property is present. It selects which
     * text the about page (screen 21) shows.
     */
    private static boolean freeVersion = false;

    /**
     * Non-null only while paint runs. All drawing helpers draw to it, and paint uses it to refuse
     * a second frame while one is in progress.
     */
    private static Graphics graphics = null;

    /**
     * The next resource step on the loading screen. It rises by one each frame and also fills the
     * progress bar.
     */
    private static int loadStep = 0;

    /**
     * The step at which loading ends and screen 1 opens. Steps from loadTotal - 10 up to it load
     * the sounds.
     */
    private static int loadTotal = 32;

    /**
     * Frame counter 0 to 7. Checks for < 4 or >= 4 make cursors and prompts blink with four frames
     * on and four off.
     */
    private static int blinkFrame = 0;

    /**
     * Despite its name, the in-game state that enterState entered last; updateGameScreen switches
     * on it. The cases inside enterState still see the state being left, because the new one is
     * stored only at the end.
     */
    private static int previousState = 1;

    /**
     * The in-game state the pause menu (state 13) goes back to when it is closed.
     */
    private static int returnState = -1;

    /**
     * The in-game state the score-board view (state 9) goes back to. enterState(9) copies it from
     * previousState.
     */
    private static int backState = -1;

    /**
     * In state -2147483646, true while left and right move the rack cursor. False means the player
     * is looking over the board, with the rack hidden.
     */
    private static boolean selectingTile = true;

    /**
     * Whether the board uses zoomTileImages and follows the cursor closely. setZoom is the only
     * method that should change it, since it also swaps images and scroll.
     */
    private static boolean zoomed = false;

    /**
     * During scoring, which half of the tile is being animated: 0 first, 1 second, 2 finished.
     */
    private static int pairIndex = 0;

    /**
     * During scoring, the direction (0 to 5) being animated. It starts at -1 so the first
     * nextColorSlot call checks direction 0.
     */
    private static int slotIndex = -1;

    /**
     * Frame counter for timed animations: two ticks per scoring frame, and ten frames after the
     * rack drop settles.
     */
    private static int animTick = 0;

    /**
     * Despite its name, set in the tutorial text state once Menu reports the text has been
     * scrolled to its end. Only then does the continue key work.
     */
    private static boolean roundOver = false;

    /**
     * Wrapped lines of a pending message box, or null. paint draws the box at the end of the frame
     * that set it, then pauses at the start of the next frame and clears it.
     */
    private static Vector messageLines = null;

    /**
     * X of the 4-pixel glow window that sweeps across the logo. drawLogo resets it to -256 after a
     * pass, which gives a pause of 64 frames.
     */
    private static int titleScroll = 0;

    /**
     * Extra downward offset for rack tiles marked in selectedMask. It shrinks to 3/4 of itself
     * each frame, so it reaches 0 and the slide-in eases out.
     */
    private static int dropOffset = 0;

    /**
     * Fill colors for the six score rows on a player board, indexed by color.
     */
    private static final int[] colorPalette = {0x00EE0000, 0x0000DD00, 0x000077FF, 0x00FF8800, 0x00FFFF00, 0x00AA00BB};

    /**
     * Pixels the sliding score boards are still away from their resting place.
     */
    private static int slideOffset = 0;

    /**
     * Amount taken off slideOffset on the next frame. It falls by one each frame, so the slide
     * slows down.
     */
    private static int slideStep = 0;

    /**
     * Index into playerOrder of the first row shown on the standings screen.
     */
    private static int scrollIndex = 0;

    /**
     * Set by drawScoreboardList when rows below the visible ones exist. It allows the down key to
     * scroll.
     */
    private static boolean canScrollDown = false;

    /**
     * Horizontal offset of the tiled background, between -width and 0.
     */
    private static int backgroundScroll = 0;

    // ==================== OPTION HANDLING ====================

    private static void cycleOption(int direction) {
        // Steps the music option through 0 and 1 with wrap-around, so 1 + 1 gives 0 and 0 - 1
        // gives 1. Only during play does the new choice start at once; otherwise setScreen(13)
        // applies it when the next game starts.
        if ((optionIndex += direction) > 1) {
            optionIndex = 0;
        }
        if (optionIndex < 0) {
            optionIndex = 1;
        }
        if (currentScreen == 13) {
            applyOption();
        }
    }

    private static void applyOption() {
        // Chooses the music for optionIndex, then stops and restarts playback. It runs when a game
        // starts and when the option changes mid-game.
        SoundPlayer.selectMusic(optionIndex);
        SoundPlayer.stop();
        SoundPlayer.play(1, 3);
    }

    // ==================== CONSTRUCTOR ====================

    public GameCanvas(Ingenious game) {
        // The midlet is stored first because the app-property check below reads it.
        midlet = game;
        // Canvas full-screen mode, so the hard-coded 128 by 160 layout has no title or ticker
        // area.
        setFullScreenMode(true);
        try {
            // If the texts fail to load, the error is only printed and startup goes on.
            Texts.load(Texts.path);
        } catch (IOException e) {
            System.out.println("loading texts failed");
        }
        // Only whether the property exists matters; its value is never read.
        if (null != midlet.getAppProperty("XozNoMobi")) {
            freeVersion = true;
        }
        // KeyInput receives every key event through keyPressed and keyReleased below. paint reads
        // the keys and calls KeyInput.endFrame once per frame.
        KeyInput.init(this);
        SoundPlayer.init(midlet, 4, 6);
    }

    // ==================== RESOURCE LOADING ====================

    private static Image loadImage(String name) {
        try {
            // Any failure, such as a missing resource, gives null instead of throwing, so later
            // draws must cope with a null image.
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    private static Image[] loadImageArray(String path) {
        Image[] result = null;
        try {
            // Packed image format: a short count, then count shorts giving each image's byte
            // length, then the encoded images back to back in that order.
            DataInputStream stream = new DataInputStream(Ingenious.instance.getClass().getResourceAsStream(path));
            int count = stream.readShort();
            int[] widths = new int[count];
            result = new Image[count];
            // The widths entries are byte lengths of encoded images, not pixel widths. The largest
            // one sizes the one reused buffer.
            int maxWidth = 0;
            for (int i = 0; i < count; i++) {
                widths[i] = stream.readShort();
                if (widths[i] > maxWidth) {
                    maxWidth = widths[i];
                }
            }
            // One buffer serves every image. createImage is given the exact length, so leftover
            // bytes from a larger earlier image are ignored.
            byte[] buffer = new byte[maxWidth];
            for (int i = 0; i < widths.length; i++) {
                int offset = 0;
                int read;
                // The loop runs because a single read can return fewer bytes than asked; it
                // continues until the image's full length is in the buffer.
                do {
                    read = stream.read(buffer, offset, widths[i] - offset);
                    offset += read;
                    if (read == -1) {
                        break;
                    }
                } while (offset < widths[i]);
                result[i] = Image.createImage(buffer, 0, widths[i]);
            }
            stream.close();
            // Hints the VM to free the stream and decode buffers before the next loading step.
            System.gc();
        } catch (Exception e) {
            // silently handle
        }
        // On an exception the array built so far is returned with the unfilled entries null; if
        // the header itself fails, the result is null.
        return result;
    }

    // ==================== KEY INPUT ====================

    public final void keyPressed(int keyCode) {
        KeyInput.keyPressed(keyCode);
    }

    /**
     * Like keyPressed, this only forwards to KeyInput; game logic reacts later, during paint.
     */
    public final void keyReleased(int keyCode) {
        KeyInput.keyReleased(keyCode);
    }

    // ==================== PERSISTENCE ====================

    private static void writeBag(DataOutputStream output) throws IOException {
        // Bag record: a short count, then two bytes per tile (first color, second color). readBag
        // reads it back, and saveGame writes it first.
        output.writeShort(pieceBag.size());
        for (int i = 0; i < pieceBag.size(); i++) {
            Tile tile = (Tile) pieceBag.elementAt(i);
            output.writeByte(tile.first);
            output.writeByte(tile.second);
        }
    }

    private static void readBag(DataInputStream input) throws IOException {
        // Clears the bag first so the loaded tiles replace the live bag rather than add to it.
        pieceBag.removeAllElements();
        int size = input.readShort();
        for (int i = 0; i < size; i++) {
            byte valueA = input.readByte();
            byte valueB = input.readByte();
            Tile tile = new Tile(valueA, valueB);
            pieceBag.addElement(tile);
        }
    }

    // ==================== PIECE GENERATION ====================

    private static void fillPieceBag() {
        // 5 copies of each solid tile (0,0) through (5,5)
        for (int copy = 0; copy < 5; copy++) {
            // 6 colors times 5 copies gives 30 double tiles.
            for (int val = 0; val <= 5; val++) {
                pieceBag.addElement(new Tile(val, val));
            }
        }
        // 6 copies of each mixed tile
        for (int copy = 0; copy < 6; copy++) {
            for (int row = 0; row <= 5; row++) {
                // Starting at row + 1 puts each pair of different colors in once, with first <
                // second: 15 pairs times 6 copies gives 90. With the doubles that makes 120 tiles,
                // the bag's starting capacity.
                for (int col = row + 1; col <= 5; col++) {
                    pieceBag.addElement(new Tile(row, col));
                }
            }
        }
    }

    private static Tile takeRandomPiece() {
        if (pieceBag.size() > 0) {
            // Picks an index below the bag size and removes that tile, so each tile is dealt at
            // most once until it goes back into the bag.
            int index = Math.abs(random.nextInt()) % pieceBag.size();
            Tile tile = (Tile) pieceBag.elementAt(index);
            pieceBag.removeElementAt(index);
            return tile;
        }
        // An empty bag gives null, so callers simply leave that rack slot empty.
        return null;
    }

    // ==================== BOARD GRID MANAGEMENT ====================

    private static void writeGrid(DataOutputStream output) throws IOException {
        // Grid record: a short column count, then seat rows 0 to 3 slot by slot. An empty slot is
        // a single -1 byte; a tile is its two color bytes. Tile colors are 0 to 5, so -1 cannot be
        // mistaken for a tile.
        output.writeShort(columns);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < columns; col++) {
                Tile tile;
                if ((tile = pieceGrid[row][col]) != null) {
                    output.writeByte(tile.first);
                    output.writeByte(tile.second);
                } else {
                    output.writeByte(-1);
                }
            }
        }
    }

    private static void readGrid(DataInputStream input) throws IOException {
        columns = input.readShort();
        // The rack array is rebuilt at the saved width, so a loaded game keeps its own rack size.
        pieceGrid = new Tile[4][columns];

        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < columns; col++) {
                byte valueA;
                // The first byte tells which case it is: -1 means an empty slot with no second
                // byte, anything else is the first color of a two-byte tile.
                if ((valueA = input.readByte()) != -1) {
                    byte valueB = input.readByte();
                    pieceGrid[row][col] = new Tile(valueA, valueB);
                } else {
                    pieceGrid[row][col] = null;
                }
            }
        }
    }

    private static void dealGrid(int size) {
        // Deals in seat order 0 to 3, filling only seats with a type other than 0 from the new
        // bag.
        columns = size;
        pieceGrid = new Tile[4][columns];

        for (int row = 0; row < 4; row++) {
            if (playerTypes[row] != 0) {
                for (int col = 0; col < columns; col++) {
                    pieceGrid[row][col] = takeRandomPiece();
                }
            }
        }

        // The tutorial needs a double color-1 tile in seat 0's rack; step 2 rejects any other
        // pick. If none was dealt, slot 2 is overwritten with one.
        if (tutorialMode) {
            // Ensure a (1,1) tile exists for the tutorial
            boolean found = false;
            for (int col = 0; col < columns; col++) {
                if (pieceGrid[0][col].first == 1 && pieceGrid[0][col].second == 1) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                pieceGrid[0][2] = new Tile(1, 1);
            }
        }
    }

    private static void fillEmptyCells() {
        // Tops up only the current seat's empty slots, drawing from the bag; used slots keep their
        // tiles.
        for (int col = 0; col < columns; col++) {
            if (pieceGrid[currentPlayer][col] == null) {
                pieceGrid[currentPlayer][col] = takeRandomPiece();
            }
        }
    }

    private static void recycleCurrentRow() {
        // Deals a whole new rack before the old tiles go back into the bag, so the new rack cannot
        // draw the tiles just given up. Empty old slots add nothing to the bag.
        Tile[] oldRow = new Tile[columns];
        for (int col = 0; col < columns; col++) {
            oldRow[col] = pieceGrid[currentPlayer][col];
            pieceGrid[currentPlayer][col] = takeRandomPiece();
        }
        for (int col = 0; col < columns; col++) {
            if (oldRow[col] != null) {
                pieceBag.addElement(oldRow[col]);
            }
        }
    }

    private static int firstOccupiedColumn() {
        // Returns the leftmost non-null slot of the current seat, or -1 when the rack is empty.
        // applyCurrentTile uses -1 to refuse an extra turn when nothing is left to play.
        for (int col = 0; col < columns; col++) {
            if (pieceGrid[currentPlayer][col] != null) {
                return col;
            }
        }
        return -1;
    }

    // ==================== COLOR SCORING ====================

    public static byte[] minValueColumns(int player) {
        // 37 is higher than any score (the cap is at most 36), so the first color always lowers
        // it.
        byte minVal = 37;
        for (int col = 0; col < 6; col++) {
            if (cellValues[player][col] < minVal) {
                minVal = cellValues[player][col];
            }
        }
        // The local array hides the columns field; it has one entry per color, not per rack slot.
        byte[] columns = new byte[6];
        for (int col = 0; col < 6; col++) {
            // -4 marks the unused tail. For scores {5,2,7,2,9,3} the result is {1,3,-4,-4,-4,-4},
            // and callers stop at the first -4.
            columns[col] = -4;
        }
        int count = 0;
        for (int col = 0; col < 6; col++) {
            if (cellValues[player][col] == minVal) {
                columns[count++] = (byte) col;
            }
        }
        return columns;
    }

    private static void writePlayers(DataOutputStream output) throws IOException {
        // Player record per seat: type byte, UTF name, then six score bytes. currentPlayer and
        // roundNumber follow once at the end, and readPlayers reads the same order.
        for (int p = 0; p < 4; p++) {
            output.writeByte(playerTypes[p]);
            output.writeUTF(playerNames[p]);
            for (int col = 0; col < 6; col++) {
                output.writeByte(cellValues[p][col]);
            }
        }
        output.writeByte(currentPlayer);
        output.writeShort(roundNumber);
    }

    private static void readPlayers(DataInputStream input) throws IOException {
        // A new score array is made and seat types and names are overwritten. These are the same
        // arrays the setup screen edits and saveSettings stores, so loading a game changes the
        // setup too.
        cellValues = new byte[4][6];
        for (int p = 0; p < 4; p++) {
            playerTypes[p] = input.readByte();
            playerNames[p] = input.readUTF();
            for (int col = 0; col < 6; col++) {
                cellValues[p][col] = input.readByte();
            }
        }
        currentPlayer = input.readByte();
        roundNumber = input.readShort();
    }

    // ==================== GAME PROGRESSION ====================

    private static void nextTurn() {
        boolean newRound = false;

        // Solo play stays on seat 0. Each turn not granted by extraTurn counts as a round, and
        // newRound is never set, so no round screen appears.
        if (playerCount == 1) {
            currentPlayer = 0;
            if (!extraTurn) {
                roundNumber++;
            }
        } else if (!extraTurn) {
            // Moves to the next seat with a type other than 0. Passing seat 3 wraps to 0, starts a
            // round and raises roundNumber. A new game starts with currentPlayer 4, so the first
            // call wraps straight to seat 0 with round 1.
            do {
                if (++currentPlayer >= 4) {
                    newRound = true;
                    currentPlayer = 0;
                    roundNumber++;
                }
            } while (playerTypes[currentPlayer] == 0);
        } else {
            // The seat keeps its turn. The extra-turn message is skipped when the game was just
            // loaded, since setScreen(13) sets extraTurn only to keep the restored seat.
            if (!continuingGame) {
                SoundPlayer.playEffect(8);
                showMessage(Texts.get(2));
            }
        }
        // Clears the per-turn flags: the extra turn is used up, and the new turn begins by
        // choosing from the rack.
        extraTurn = false;
        selectingTile = true;
        // The empty-rack case needs no check here: every path to nextTurn refills the rack first,
        // or extraTurn was granted only while a tile was left.
        cursorIndex = firstOccupiedColumn();
        currentTile = pieceGrid[currentPlayer][cursorIndex];
        // The board cursor starts at (width / 2, width / 2) every turn; for a 7-wide board that is
        // (3, 3).
        cursorCol = board.width / 2;
        cursorRow = board.width / 2;
        // Zoom is turned off each turn, which also re-centers the whole board.
        setZoom(false);
        // Chooses the next in-game state. Solo goes to tile choice. A new round shows the round
        // screen, or tutorial text at steps -1 and 8. Otherwise tutorial steps 6, 13 and 14 show
        // text, a human chooses a tile, and an AI seat goes to the announce state.
        enterState(playerCount == 1
                ? -2147483646
                : newRound
                ? (tutorialMode && (tutorialStep == -1 || tutorialStep == 8))
                ? 0
                : 1
                : (tutorialMode && (tutorialStep == 6 || tutorialStep == 13 || tutorialStep == 14))
                ? 0
                : playerTypes[currentPlayer] == 1
                ? -2147483646
                : -2147483642);
    }

    private static void applyCurrentTile() {
        // Scores each half of the placed tile separately. The first half counts along its lines
        // from the cursor cell. Callers clear the rack slot first, so firstOccupiedColumn sees
        // only the tiles that remain.
        int cell = board.cellIndex(cursorCol, cursorRow);
        int step = board.countLine(cell, currentTile.first, orientation, 0);
        byte oldValue = cellValues[currentPlayer][currentTile.first];
        // The score is capped at targetSum. For example, 16 + 3 with target 18 stores 18.
        cellValues[currentPlayer][currentTile.first] = (byte) Math.min(targetSum, oldValue + step);
        // An extra turn is granted only when this step crosses the cap and a tile remains: old 16
        // plus 3 qualifies; old 18 plus 2 does not.
        if (oldValue < targetSum && oldValue + step >= targetSum && firstOccupiedColumn() != -1) {
            extraTurn = true;
        }
        // The second half sits in the neighbor cell in direction orientation and is counted in the
        // reverse direction. For a double tile both halves add to the same color one after the
        // other, so the second starts from the first's result.
        cell = board.neighbor(cell, orientation);
        step = board.countLine(cell, currentTile.second, (orientation + 3) % 6, 1);
        oldValue = cellValues[currentPlayer][currentTile.second];
        cellValues[currentPlayer][currentTile.second] = (byte) Math.min(targetSum, oldValue + step);
        if (oldValue < targetSum && oldValue + step >= targetSum && firstOccupiedColumn() != -1) {
            extraTurn = true;
        }
    }

    // ==================== PLAYER RANKING ====================

    public static void sortPlayerOrder() {
        // Starts from seat order and makes three bubble passes over the four entries, which is
        // enough to sort four items. A pair swaps when the left seat compares lower, so the best
        // is first and ties keep seat order.
        for (int p = 0; p < 4; p++) {
            playerOrder[p] = p;
        }
        for (int pass = 0; pass < 3; pass++) {
            for (int p = 0; p < 3; p++) {
                if (compareRows(cellValues[playerOrder[p]], cellValues[playerOrder[p + 1]]) == -1) {
                    int temp = playerOrder[p];
                    playerOrder[p] = playerOrder[p + 1];
                    playerOrder[p + 1] = temp;
                }
            }
        }
    }

    public static int compareRows(byte[] a, byte[] b) {
        // Each array receives the indices of one seat's colors, ordered by score, so the two seats
        // can be compared from their weakest color upward. The inputs are not changed.
        int[] sortedA = new int[6];
        int[] sortedB = new int[6];
        // Insertion sort of indices: index 0 is already in place because new int arrays start at
        // 0. Each later color is inserted after every color with a score not above its own.
        for (int col = 1; col < 6; col++) {
            int pos = 0;
            // Using >= keeps equal scores in color order; only the sorted values matter for the
            // result.
            while (pos < col && a[col] >= a[sortedA[pos]]) {
                pos++;
            }
            for (int i = col; i > pos; i--) {
                sortedA[i] = sortedA[i - 1];
            }
            sortedA[pos] = col;

            pos = 0;
            while (pos < col && b[col] >= b[sortedB[pos]]) {
                pos++;
            }
            for (int i = col; i > pos; i--) {
                sortedB[i] = sortedB[i - 1];
            }
            sortedB[pos] = col;
        }
        // Compares the sorted scores from the lowest up; the first difference decides. For
        // {4,2,7,2,9,5} against all 3s, the sorted lists start with 2 and 3, so the result is -1.
        for (int pos = 0; pos < 6; pos++) {
            if (a[sortedA[pos]] > b[sortedB[pos]]) {
                return 1;
            }
            if (a[sortedA[pos]] < b[sortedB[pos]]) {
                return -1;
            }
        }
        return 0;
    }

    // ==================== SETUP ====================

    private static void setupPlayers() {
        // AI labels are numbered from 1 in seat order, and human seats don't take a number. For
        // types {1,2,0,3} the AI seats are labeled with 1 and 2.
        int aiCount = 1;
        playerCount = 0;
        for (int p = 0; p < 4; p++) {
            if (playerTypes[p] != 0) {
                displayNames[p] = playerTypes[p] == 1 ? playerNames[p] : Texts.format(0, Integer.toString(aiCount++));
                playerCount++;
            }
            // Types 2 to 4 build an AI with level type - 2. Human and empty seats keep whatever
            // was there; leaving the game screen clears it.
            if (playerTypes[p] == 2) {
                aiPlayers[p] = new AiPlayer(p, 0);
            } else if (playerTypes[p] == 3) {
                aiPlayers[p] = new AiPlayer(p, 1);
            } else if (playerTypes[p] == 4) {
                aiPlayers[p] = new AiPlayer(p, 2);
            }
        }
        // Solo games play to 36 per color, multi-player games to 18. It is set here on every game
        // entry, which also covers loaded games.
        targetSum = playerCount == 1 ? 36 : 18;
    }

    private static void rankPlayer(int player) {
        // Only human seats go into the rankings. Their scores are copied, sorted ascending with a
        // bubble sort, and submitted to the table for playerCount - 1.
        if (playerTypes[player] == 1) {
            byte[] sorted = new byte[6];
            System.arraycopy(cellValues[player], 0, sorted, 0, 6);
            for (int pass = 0; pass < 5; pass++) {
                for (int col = 0; col < 5; col++) {
                    if (sorted[col] > sorted[col + 1]) {
                        byte temp = sorted[col];
                        sorted[col] = sorted[col + 1];
                        sorted[col + 1] = temp;
                    }
                }
            }
            // The returned position highlights the new entry on the high-score screen. -1 (not
            // placed) falls back to 0.
            if ((selectedRank = Rankings.submit(playerCount - 1, playerNames[player], sorted)) == -1) {
                selectedRank = 0;
            }
        }
    }

    // ==================== SAVE/LOAD ====================

    private static boolean saveGame(int slot) {
        // Writes bag, grid, players and board, in the order loadGame reads them, into one record
        // whose name ends in the slot number.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            writeBag(output);
            writeGrid(output);
            writePlayers(output);
            // The board comes last because loadGame builds it with new Board(input) from whatever
            // bytes remain.
            board.write(output);
            byte[] data = bytes.toByteArray();
            output.close();
            // A false from saveRecord means failure; no summary is built and the caller shows the
            // failure message.
            if (!Tile.saveRecord("IngeniousGS" + slot, data)) {
                return false;
            }
            // The slot label is rebuilt only after the record was stored, so a failed save keeps
            // the old label.
            buildSummary(slot);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void buildSummary(int slot) {
        // The longest display name of any seat in play is the first length limit.
        int maxNameLen = 0;
        for (int p = 0; p < 4; p++) {
            if (playerTypes[p] != 0 && displayNames[p].length() > maxNameLen) {
                maxNameLen = displayNames[p].length();
            }
        }
        StringBuffer summary = new StringBuffer();
        // Builds "name, name, ..." plus the round text, cutting names longer than the limit and
        // adding '.'. If the result is wider than 128 minus three icon widths, it tries again with
        // a limit one shorter. For example, "Alexander, Bob" might become "Alexande., Bob".
        do {
            summary.setLength(0);
            for (int p = 0; p < 4; p++) {
                if (playerTypes[p] != 0) {
                    if (summary.length() > 0) {
                        summary.append(", ");
                    }
                    if (displayNames[p].length() > maxNameLen) {
                        summary.append(displayNames[p].substring(0, maxNameLen)).append('.');
                    } else {
                        summary.append(displayNames[p]);
                    }
                }
            }
            summary.append(Texts.format(1, Integer.toString(roundNumber)));
        } while (--maxNameLen > 0 && smallFont.stringWidth(summary.toString()) > 128 - 3 * guiImages[4].getWidth());

        // This only updates memory and menu labels; saveSettings is what writes summaries to
        // storage.
        summaries[slot] = summary.toString();
        updateSummaryLabels();
    }

    private static boolean loadGame(int slot) {
        try {
            byte[] data;
            // A null record means that slot was never saved, so the load fails without touching
            // the current data.
            if ((data = Tile.loadRecord("IngeniousGS" + slot)) == null) {
                return false;
            }
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            // Reads back in saveGame's order. Seat count, targetSum and AI objects are not saved;
            // setupPlayers rebuilds them when the game screen opens with continuingGame set.
            readBag(input);
            readGrid(input);
            readPlayers(input);
            board = new Board(input);
            input.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void saveSettings() {
        // Settings record: four UTF slot labels, four (UTF name, type byte) pairs, a volume byte
        // and the music option byte. Loading step 19 reads the same order back.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            for (int slot = 0; slot < 4; slot++) {
                output.writeUTF(summaries[slot]);
            }
            for (int p = 0; p < 4; p++) {
                output.writeUTF(playerNames[p]);
                output.writeByte(playerTypes[p]);
            }
            output.writeByte(SoundPlayer.getVolume());
            output.writeByte(optionIndex);
            byte[] data = bytes.toByteArray();
            output.close();
            Tile.saveRecord("IngeniousSettings", data);
        } catch (Exception e) {
            // silently handle
        }
    }

    // ==================== SCREEN TRANSITIONS ====================

    private static void setScreen(int screen) {
        while (true) {
            // First switch: clean up the screen being left. currentScreen still holds the old
            // screen until the end of this method.
            switch (currentScreen) {
                case 4:
                    // Leaving the title drops the title image and sets the option item labels to
                    // the current volume and music choice, ready for the options screen.
                    titleImage = null;
                    Menu.setItemText(134217732, Texts.format(3, Texts.getArray(0)[SoundPlayer.getVolume()]));
                    Menu.setItemText(134217733, Texts.format(4, Texts.getArray(1)[optionIndex]));
                    break;
                case 13:
                    // Leaving play drops the bag, racks, board, view and AIs, but keeps the
                    // scores, names and types that the result and high-score screens read.
                    pieceBag.removeAllElements();
                    pieceGrid = null;
                    board = null;
                    boardView = null;
                    for (int p = 0; p < 4; p++) {
                        aiPlayers[p] = null;
                    }
                    SoundPlayer.selectMusic(2);
                    // Resetting the in-game state keeps the next game from resuming stale states.
                    // With -1 in place, the tutorial's first enterState(0) advances its step.
                    previousState = -1;
                    break;
                case 14:
                    titleImage = null;
                    break;
            }
            // Second switch: set up the screen being entered.
            switch (screen) {
                case 4:
                    titleImage = loadImage("/title.png");
                    SoundPlayer.playLoop(0, true);
                    break;
                case 5:
                    // Menu items fill the area from below the logo down to the soft-key bar.
                    Menu.setBounds(logoImage.getHeight() + 2 * padding, 160 - footerHeight - padding);
                    Menu.setItems(new int[]{29, 8, 3, 7, 27});
                    SoundPlayer.playLoop(0, true);
                    break;
                case 6:
                    Menu.setItems(new int[]{134217732, 134217733});
                    break;
                case 7:
                    Menu.setText(Texts.get(3));
                    break;
                case 8:
                    Menu.setText(Texts.get(4));
                    break;
                case 9:
                    Menu.setBounds(logoImage.getHeight() + 2 * padding, 160 - footerHeight - padding);
                    Menu.setItems(new int[]{13, 14, 134217737, 134217738, 134217739, 134217740});
                    for (int p = 0; p < 4; p++) {
                        updatePlayerLabel(p);
                    }
                    // Coming back from name entry refocuses the seat that was edited.
                    if (editSlot != -1) {
                        Menu.select(134217737 + editSlot);
                    }
                    break;
                case 10:
                    // Starts text entry with the seat's current name filled in. Screen 10 stores
                    // the result.
                    KeyInput.startInput(playerNames[editSlot], 10, 0);
                    break;
                case 11:
                    Menu.setItems(new int[]{18, 19, 20, 21});
                    if (loadSlot != -1) {
                        Menu.select(18 + loadSlot);
                    }
                    break;
                case 12: {
                    // currentScreen is still the old screen here. Coming from elsewhere, the table
                    // opens at the last game's player count (0 if no game was played); refreshing
                    // from screen 12 itself keeps levelIndex and drops the highlight.
                    if (currentScreen != 12) {
                        levelIndex = Math.max(0, playerCount - 1);
                    } else {
                        selectedRank = 0;
                    }
                    Menu.setBounds(headerHeight + padding, 160 - footerHeight - padding - smallFont.height);
                    StringBuffer row = new StringBuffer(30);
                    for (int rank = 0; rank < Rankings.count; rank++) {
                        row.setLength(0);
                        // Each row reads "rank. name ... first stored score", for example "1. Ann
                        // ... 12".
                        row.append(rank + 1).append(". ").append(Rankings.names[levelIndex][rank]).append(" ... ");
                        row.append(Rankings.scores[levelIndex][rank][0]);
                        Menu.setItemText(rank + 22, row.toString());
                    }
                    Menu.setItems(new int[]{22, 23, 24, 25, 26});
                    Menu.select(22 + selectedRank);
                    break;
                }
                // A new game gets fresh scores, seats, bag and racks, and a 7-wide board that
                // receives -1, -2 or -3 by seat count (1-2, 3 or 4 seats).
                case 13: {
                    if (!continuingGame) {
                        cellValues = new byte[4][6];
                        setupPlayers();
                        fillPieceBag();
                        dealGrid(playerCount > 1 ? 6 : 1);
                        int conversionValue;
                        switch (playerCount) {
                            case 3:
                                conversionValue = -2;
                                break;
                            case 4:
                                conversionValue = -3;
                                break;
                            default:
                                conversionValue = -1;
                                break;
                        }
                        board = new Board(7, (byte) conversionValue);
                        // Seat 4 and round 0 let the first nextTurn wrap to seat 0 as a new round,
                        // with roundNumber 1.
                        currentPlayer = 4;
                        roundNumber = 0;
                        extraTurn = false;
                    } else {
                        // For a loaded game the restored state is kept. setupPlayers rebuilds seat
                        // count, targetSum and AIs; extraTurn makes nextTurn keep the saved seat
                        // and round.
                        setupPlayers();
                        extraTurn = true;
                    }
                    // The board view fills the full width between the title bar and the soft-key
                    // bar.
                    BoardView view = boardView = new BoardView(board);
                    int viewY = headerHeight;
                    int viewHeight = 160 - headerHeight - footerHeight;
                    view.viewX = 0;
                    view.viewY = viewY;
                    view.viewWidth = 128;
                    view.viewHeight = viewHeight;
                    // nextTurn must run before continuingGame is cleared, because it reads that
                    // flag to skip the extra-turn message.
                    nextTurn();
                    applyOption();
                    continuingGame = false;
                    break;
                }
                case 14:
                    titleImage = loadImage("/title.png");
                    for (int p = 0; p < 4; p++) {
                        rankPlayer(p);
                    }
                    sortPlayerOrder();
                    // A human winner gets the scrolling banner. Otherwise the loop runs again with
                    // screen 15, going straight to the standings.
                    if (playerTypes[playerOrder[0]] == 1) {
                        SoundPlayer.playEffect(8);
                        introText = Texts.format(7, displayNames[playerOrder[0]]);
                        introX = 128;
                        introY = 192;
                        titleScroll = 0;
                        break;
                    } else {
                        SoundPlayer.playEffect(9);
                        screen = 15;
                        continue;
                    }
                case 15:
                    // Adds "1. ", "2. " and so on to each ranked seat's display name. It stops at
                    // the first empty seat in playerOrder.
                    for (int p = 0; p < 4 && playerTypes[playerOrder[p]] != 0; p++) {
                        displayNames[playerOrder[p]] = new StringBuffer().append(p + 1).append(". ").append(displayNames[playerOrder[p]]).toString();
                    }
                    // The standings start pushed down by the height of the play area and slide up
                    // into place.
                    computeSlideSteps(160 - headerHeight - footerHeight);
                    break;
                case 16:
                    // Solo results rank only seat 0.
                    rankPlayer(0);
                    SoundPlayer.playEffect(8);
                    break;
                case 17:
                    Menu.setBounds(0, 160 - footerHeight - padding);
                    Menu.setText(Texts.get(5));
                    break;
                case 18:
                    Menu.setBounds(0, 160 - footerHeight - padding);
                    Menu.setText(Texts.get(6));
                    break;
                case 19:
                    Menu.setBounds(0, 160 - footerHeight - padding);
                    Menu.setText(Texts.get(7));
                    break;
                case 20:
                    // Entry for a high-score name, for the seat chosen by the game-over state or
                    // by the previous entry.
                    KeyInput.startInput(playerNames[currentPlayer], 10, 0);
                    break;
                case 21:
                    Menu.setBounds(0, 160 - footerHeight - padding);
                    // The about text takes the standard MIDlet-Version attribute.
                    if (freeVersion) {
                        Menu.setText(Texts.format(5, midlet.getAppProperty("MIDlet-Version")));
                    } else {
                        Menu.setText(Texts.format(6, midlet.getAppProperty("MIDlet-Version")));
                    }
                    break;
                case 22:
                    Menu.setBounds(logoImage.getHeight() + 2 * padding, 160 - footerHeight - padding);
                    Menu.setItems(new int[]{0, 1, 2});
                    SoundPlayer.playLoop(0, true);
                    break;
            }
            currentScreen = screen;
            return;
        }
    }

    private static void updatePlayerLabel(int player) {
        // Labels read "n. name" for human seats and otherwise the label from text array 2 for that
        // type, so the label changes as the type changes.
        int type = playerTypes[player];
        Menu.setItemText(player + 134217737,
                new StringBuffer().append(player + 1).append(". ").append(type == 1
                        ? playerNames[player]
                        : Texts.getArray(2)[type]).toString());
    }

    private static void updateSummaryLabels() {
        // Items 18 to 21 are the save and load slots, labeled with their summaries.
        for (int i = 0; i < 4; i++) {
            Menu.setItemText(i + 18, new StringBuffer().append(i + 1).append(". ").append(summaries[i]).toString());
        }
    }

    private static void handleMenuAction(int action) {
        // The volume and music items react to Menu.keyAction: 2 steps down and 5 steps up. Both
        // then refresh their label. Other ids are ignored.
        switch (action) {
            case 6:
                SoundPlayer.playSample();
                break;
            case 134217732:
                if (Menu.keyAction == 2) {
                    SoundPlayer.volumeDown();
                } else if (Menu.keyAction == 5) {
                    SoundPlayer.volumeUp();
                }
                Menu.setItemText(134217732, Texts.format(3, Texts.getArray(0)[SoundPlayer.getVolume()]));
                return;
            case 134217733:
                if (Menu.keyAction == 2) {
                    cycleOption(-1);
                } else if (Menu.keyAction == 5) {
                    cycleOption(1);
                }
                Menu.setItemText(134217733, Texts.format(4, Texts.getArray(1)[optionIndex]));
                return;
        }
    }

    private static void enableTutorial() {
        // The tutorial always plays seat 0 against one level-0 AI in seat 1, with seats 2 and 3
        // empty. It overwrites the saved setup.
        tutorialMode = true;
        tutorialStep = -1;
        playerTypes[1] = 2;
        playerTypes[2] = 0;
        playerTypes[3] = 0;
    }

    // ==================== PAINT (MAIN RENDER LOOP) ====================

    public final void paint(Graphics g) {
        // Returns at once if another frame is still drawing, so two frames never interleave on the
        // shared static state.
        if (graphics != null) {
            return;
        }
        graphics = g;
        // blinkFrame counts 0 to 7 and then starts over.
        if (++blinkFrame >= 8) {
            blinkFrame = 0;
        }
        // A message drawn at the end of the last frame is left on screen. This frame blocks for
        // 1000 ms plus 500 ms per extra line, for example 2000 ms for three lines, then clears it.
        if (messageLines != null) {
            try {
                Thread.sleep(1000 + (messageLines.size() - 1) * 500);
            } catch (Exception e) {
                // silently handle
            }
            messageLines = null;
        }
        graphics = g;
        switch (currentScreen) {
            // Loading runs one step per frame. That keeps the screen updating and the progress bar
            // moving between resource loads.
            case 0: {
                String loadingText = Texts.get(8);
                int progress = loadStep;
                int total = loadTotal;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                // The first frame draws before step 0 has built the fonts, hence the null checks.
                if (smallFont != null && loadingText != null) {
                    smallFont.drawString(graphics, loadingText, 64, 80, 3);
                }
                graphics.setColor(0x00FF0000);
                // The bar width is loadStep * 128 / loadTotal, for example 16 * 128 / 32 = 64
                // pixels.
                graphics.fillRect(0, 158, (progress << 7) / total, 2);
                switch (loadStep) {
                    case 0:
                        largeFont = new TextFont(64, 0, 0, 0x00FFFFFF, 2, 0);
                        smallFont = new TextFont(64, 1, 0, 0x00FFFFFF, 2, 0);
                        hintFont = new TextFont(64, 1, 16, 0x00FFFFFF, 2, 0);
                        break;
                    case 1:
                        break;
                    case 2:
                        guiImages = loadImageArray("/guigfx.dat");
                        break;
                    case 3:
                        tileImages = loadImageArray("/tiles.dat");
                        break;
                    case 4:
                        zoomTileImages = loadImageArray("/tileszoom.dat");
                        break;
                    case 5:
                        scoreboardImage = loadImage("/scoreboard.png");
                        break;
                    case 6:
                        scoreboard36Image = loadImage("/scoreboard_36.png");
                        break;
                    case 7:
                        borderTopImage = loadImage("/border_top.png");
                        break;
                    case 8:
                        borderBottomImage = loadImage("/border_bottom.png");
                        break;
                    case 9:
                        backgroundImage = loadImage("/bg.png");
                        break;
                    case 10:
                        logoImage = loadImage("/logo.png");
                        break;
                    case 11:
                        logoGlowImage = loadImage("/logo_glow.png");
                        break;
                    case 12:
                        colorImages = loadImageArray("/colors.dat");
                        break;
                    case 13:
                        rackImage = loadImage("/rack.png");
                        break;
                    case 14:
                        rackSoloImage = loadImage("/rack_solo.png");
                        break;
                    case 15:
                        rackSelectionImage = loadImage("/rack_selection.png");
                        break;
                    case 16:
                        alertBoxImage = loadImage("/alert_box.png");
                        break;
                    case 17:
                        tutorialArrow1Image = loadImage("/tutorial_arrows1.png");
                        break;
                    case 18:
                        tutorialArrow2Image = loadImage("/tutorial_arrows2.png");
                        break;
                    case 19:
                        // Default names are set before the settings are read, so a failed or
                        // partial read still leaves every name non-null.
                        playerNames = new String[]{Texts.format(2, "1"), Texts.format(2, "2"), Texts.format(2, "3"), Texts.format(2, "4")};
                        try {
                            byte[] data = Tile.loadRecord("IngeniousSettings");
                            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                            for (int i = 0; i < 4; i++) {
                                summaries[i] = input.readUTF();
                            }
                            for (int i = 0; i < 4; i++) {
                                playerNames[i] = input.readUTF();
                                playerTypes[i] = input.readByte();
                            }
                            savedVolume = input.readByte();
                            optionIndex = input.readByte();
                            input.close();
                        } catch (Exception e) {
                            for (int i = 0; i < 4; i++) {
                                summaries[i] = Texts.get(0);
                            }
                            loadFailed = true;
                        }
                        break;
                    case 20:
                        // The high-score screen reads tables for levelIndex 0 to 3 and five rows,
                        // items 22 to 26.
                        Rankings.init(4, 5);
                        Rankings.load();
                        break;
                    case 21:
                        // The hint array goes to Menu.init; empty strings fill the positions that
                        // have no hint.
                        String[] hintTexts = {Texts.get(9), Texts.get(10), Texts.get(11), Texts.get(12), "", "",
                                Texts.get(13), Texts.get(14), Texts.get(15), "", "", "", "",
                                Texts.get(16), Texts.get(17), Texts.get(18), Texts.get(19), Texts.get(20), "", "", "", "", "",
                                "", "", "", "", Texts.get(21), "", Texts.get(22)};
                        Menu.init(smallFont, null, 128, guiImages, hintTexts);
                        updateSummaryLabels();
                        // Header and footer heights are set only now that smallFont exists, and
                        // later screens depend on them.
                        headerHeight = smallFont.height + smallFont.height / 5;
                        footerHeight = smallFont.height + smallFont.height / 5 + 1;
                        break;
                    default:
                        // Steps 22 to 31 load sounds 0 to 9 (loadStep - 22); at step 32 loading
                        // ends and the sound prompt (screen 1) opens.
                        if (loadStep == loadTotal) {
                            setScreen(1);
                        } else {
                            SoundPlayer.loadSound(loadStep - (loadTotal - 4 - 6));
                        }
                        break;
                }
                // Incremented after the switch, so loadStep picks what happens in this frame.
                ++loadStep;
                break;
            }
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                drawSoftKeys(Texts.get(23), null, Texts.get(24));
                smallFont.drawString(graphics, Texts.get(25), 64, 80, 3);
                // Choosing sound on restores the saved volume, or half the maximum if none was
                // saved; choosing off sets volume 0. Both go on to the title.
                if (KeyInput.isPressed(9)) {
                    if (savedVolume == 0) {
                        savedVolume = SoundPlayer.getMaxVolume() / 2;
                    }
                    SoundPlayer.setVolume(savedVolume);
                    setScreen(4);
                } else if (KeyInput.isPressed(10)) {
                    SoundPlayer.setVolume(0);
                    setScreen(4);
                }
                break;
            case 4:
                graphics.drawImage(titleImage, 0, 0, 20);
                drawLogo();
                if (blinkFrame >= 4) {
                    smallFont.drawString(graphics, Texts.get(26), 64, 128, 3);
                }
                // Any key leaves the title for the main menu.
                if (KeyInput.anyPressed()) {
                    setScreen(5);
                }
                break;
            case 5:
                drawScrollingBackground();
                drawLogo();
                drawSoftKeys(Texts.get(27), null, Texts.get(28));
                Menu.paint(graphics);
                // Menu.poll returns the chosen item id, or -2 when the menu is left, which here
                // opens the exit confirmation.
                switch (Menu.poll()) {
                    case -2:
                        setScreen(7);
                        break;
                    case 3:
                        setScreen(6);
                        break;
                    case 7:
                        setScreen(12);
                        break;
                    case 8:
                        setScreen(17);
                        break;
                    case 27:
                        setScreen(21);
                        break;
                    case 28:
                        showMessage(Texts.get(59));
                        break;
                    case 29:
                        setScreen(22);
                        break;
                }
                break;
            case 6: {
                drawScrollingBackground();
                drawLogo();
                drawSoftKeys(null, null, Texts.get(29));
                Menu.paint(graphics);
                int selected;
                // -1 means nothing happened this frame. Other results go to handleMenuAction, and
                // -2 returns to the main menu.
                if ((selected = Menu.poll()) != -1) {
                    handleMenuAction(selected);
                    if (selected == -2) {
                        setScreen(5);
                    }
                }
                break;
            }
            case 7:
                drawScrollingBackground();
                drawLogo();
                Menu.paint(graphics);
                drawSoftKeys(Texts.get(23), null, Texts.get(24));
                if (KeyInput.isPressed(9)) {
                    // Confirming exit stops sound and sets the exit flag on Ingenious.
                    SoundPlayer.stop();
                    Ingenious.exitRequested = true;
                } else if (KeyInput.isPressed(10)) {
                    setScreen(5);
                }
                break;
            case 8:
                drawScrollingBackground();
                drawLogo();
                drawSoftKeys(Texts.get(23), null, Texts.get(24));
                Menu.paint(graphics);
                // The tutorial offer: the left key starts the tutorial game, the right key goes to
                // the normal player setup.
                if (KeyInput.isPressed(9)) {
                    enableTutorial();
                    setScreen(13);
                } else if (KeyInput.isPressed(10)) {
                    editSlot = -1;
                    tutorialMode = false;
                    setScreen(9);
                }
                break;
            case 9: {
                drawScrollingBackground();
                drawLogo();
                int focused = Menu.getFocused();
                String centerKey = null;
                // The center label matches the focused item: start or info on the two action
                // items, rename on human seats.
                if (focused == 13 || focused == 14) {
                    centerKey = Texts.get(27);
                }
                if (focused >= 134217737 && focused <= 134217740 && playerTypes[focused - 134217737] == 1) {
                    centerKey = Texts.get(30);
                }
                drawSoftKeys(centerKey, null, Texts.get(29));
                Menu.paint(graphics);
                int result;
                if ((result = Menu.poll()) == -2) {
                    setScreen(5);
                } else if (result == 13) {
                    setScreen(13);
                } else if (result == 14) {
                    setScreen(18);
                } else if (result >= 134217737 && result <= 134217740) {
                    // Left and right cycle a seat's type; the center key on a human seat opens
                    // name entry.
                    int player = result - 134217737;
                    if (Menu.keyAction == 2) {
                        // Stepping down from 0 goes to -1 and then -2, which wraps to 4; from 2 it
                        // stops at 1. Stepping up from 4 goes to 5 and then 6, which wraps to 0.
                        // Seat 0 never changes.
                        if (player != 0 && (--playerTypes[player] < 0 && --playerTypes[player] < 0)) {
                            playerTypes[player] = 4;
                        }
                    } else if (Menu.keyAction == 5) {
                        if (player != 0 && (++playerTypes[player] > 4 && ++playerTypes[player] > 4)) {
                            playerTypes[player] = 0;
                        }
                    } else if (playerTypes[player] == 1) {
                        editSlot = player;
                        setScreen(10);
                    }
                    updatePlayerLabel(player);
                }
                break;
            }
            case 10: {
                drawScrollingBackground();
                drawLogo();
                smallFont.drawString(graphics, Texts.get(31), 64, 80 - smallFont.height, 17);
                drawNameInput();
                drawSoftKeys(Texts.get(27), null, Texts.get(32));
                boolean held;
                // Commits once no key composition is in progress and the left or center key is
                // pressed. Menu still holds the setup items, so the focused item tells which seat
                // is being renamed.
                if (!(held = KeyInput.isComposing(100L)) && (KeyInput.isPressed(9) || KeyInput.isPressed(4))) {
                    playerNames[Menu.getFocused() - 134217737] = KeyInput.getInput();
                    setScreen(9);
                }
                break;
            }
            case 11: {
                drawScrollingBackground();
                drawLogo();
                drawSoftKeys(Texts.get(27), null, Texts.get(29));
                Menu.paint(graphics);
                int selected;
                // Slot items 18 to 21 map to slots 0 to 3. A successful load opens the game with
                // continuingGame set.
                if ((selected = Menu.poll()) >= 18 && selected <= 21) {
                    if (loadGame(selected - 18)) {
                        loadSlot = selected - 18;
                        continuingGame = true;
                        setScreen(13);
                    } else {
                        showMessage(Texts.get(33));
                    }
                } else if (selected == -2) {
                    setScreen(22);
                }
                break;
            }
            case 12: {
                drawScrollingBackground();
                if (levelIndex == 0) {
                    drawTitleBar(Texts.get(34));
                } else {
                    drawTitleBar(Texts.format(8, Integer.toString(levelIndex + 1)));
                }
                if (blinkFrame < 4) {
                    // The two images blink in the top corners while left and right change
                    // levelIndex.
                    graphics.drawImage(guiImages[2], padding, padding, 20);
                    graphics.drawImage(guiImages[3], 128 - padding, padding, 24);
                }
                drawSoftKeys(Texts.get(35), null, Texts.get(29));
                Menu.paint(graphics);
                // The six scores stored for the focused row are drawn along the bottom at x = 128
                // * (i + 1) / 7, from 18 to 109.
                byte[] highScores = Rankings.scores[levelIndex][Menu.selectedIndex];
                for (int i = 0; i < 6; i++) {
                    smallFont.drawString(graphics, String.valueOf(highScores[i]),
                            128 * (i + 1) / 7, 160 - footerHeight, 33);
                }
                if (KeyInput.isPressed(0)) {
                    // Levels wrap from 0 to 3 and back. setScreen(12) rebuilds the rows for the
                    // new table.
                    if (--levelIndex < 0) {
                        levelIndex = 3;
                    }
                    setScreen(12);
                } else if (KeyInput.isPressed(1)) {
                    if (++levelIndex >= 4) {
                        levelIndex = 0;
                    }
                    setScreen(12);
                } else if (KeyInput.isPressed(9)) {
                    setScreen(19);
                } else {
                    int result;
                    if ((result = Menu.poll()) == -2) {
                        setScreen(5);
                    }
                }
                break;
            }
            case 13:
                updateGameScreen();
                break;
            case 14:
                graphics.drawImage(titleImage, 0, 0, 20);
                drawLogo();
                graphics.setColor(0);
                graphics.fillRect(0, 160 - footerHeight, 128, footerHeight);
                drawSoftKeys(Texts.get(37), null, null);
                // Two lines scroll at different speeds, 2 and 4 pixels per frame, each wrapping
                // back to x 128 after passing -128.
                hintFont.drawString(graphics, Texts.get(38), introX, 80, 36);
                hintFont.drawString(graphics, introText, introY, 80, 20);
                if ((introX -= 2) < -128) {
                    introX = 128;
                }
                if ((introY -= 4) < -128) {
                    introY = 128;
                }
                if (KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
                    setScreen(15);
                }
                break;
            case 15:
                drawScrollingBackground();
                drawTitleBar(Texts.get(39));
                drawScoreboardList();
                drawSoftKeys(Texts.get(37), null, null);
                if (KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
                    setScreen(5);
                } else if (KeyInput.isPressed(2)) {
                    if (scrollIndex > 0) {
                        scrollIndex--;
                    }
                } else if (KeyInput.isPressed(3) && canScrollDown) {
                    scrollIndex++;
                }
                break;
            case 16:
                drawScrollingBackground();
                drawTitleBar(Texts.get(40));
                // Shift binds looser than subtraction, so these are (128 - width) / 2 and (160 -
                // height + font height) / 2, which centers the board.
                drawPlayerBoard(128 - scoreboard36Image.getWidth() >> 1,
                        160 - scoreboard36Image.getHeight() + smallFont.height >> 1, 0, true);
                drawSoftKeys(Texts.get(37), null, null);
                if (KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
                    setScreen(12);
                }
                break;
            case 17:
            case 18:
            case 19:
            case 21:
                drawScrollingBackground();
                drawSoftKeys(null, null, Texts.get(29));
                Menu.paint(graphics);
                Menu.scrollText();
                if (KeyInput.isPressed(10)) {
                    // Each text page returns to the screen that opened it.
                    switch (currentScreen) {
                        case 17:
                        case 21:
                            setScreen(5);
                            break;
                        case 18:
                            setScreen(9);
                            break;
                        case 19:
                            setScreen(12);
                            break;
                    }
                }
                break;
            case 20: {
                drawScrollingBackground();
                drawLogo();
                smallFont.drawString(graphics, Texts.get(36), 64, 80 - smallFont.height, 17);
                drawNameInput();
                drawSoftKeys(Texts.get(27), null, Texts.get(32));
                boolean held;
                if (!(held = KeyInput.isComposing(100L)) && (KeyInput.isPressed(9) || KeyInput.isPressed(4))) {
                    // After storing the name, this moves to the next human seat whose scores would
                    // make the table. With no such seat it goes to the solo result (16) or the
                    // winner screen (14).
                    playerNames[currentPlayer] = KeyInput.getInput();
                    displayNames[currentPlayer] = playerNames[currentPlayer];
                    while (++currentPlayer < 4 && (playerTypes[currentPlayer] != 1
                            || Rankings.rankOf(playerCount - 1, cellValues[currentPlayer]) == -1)) {
                    }
                    setScreen(currentPlayer < 4 ? 20 : playerCount == 1 ? 16 : 14);
                }
                break;
            }
            case 22:
                drawScrollingBackground();
                drawLogo();
                drawSoftKeys(Texts.get(27), null, Texts.get(29));
                Menu.paint(graphics);
                switch (Menu.poll()) {
                    case -2:
                        setScreen(5);
                        break;
                    case 0:
                        // Only the first New Game after a failed settings read goes to the
                        // tutorial offer; the flag is then cleared.
                        if (loadFailed) {
                            loadFailed = false;
                            setScreen(8);
                        } else {
                            editSlot = -1;
                            tutorialMode = false;
                            setScreen(9);
                        }
                        break;
                    case 1:
                        tutorialMode = false;
                        setScreen(11);
                        break;
                    case 2:
                        loadFailed = false;
                        enableTutorial();
                        setScreen(13);
                        break;
                }
                break;
        }
        // The message box is drawn last so it covers the rest of the frame; the next paint holds
        // it on screen.
        if (messageLines != null) {
            drawMessageBox();
        }
        // Lets KeyInput finish this frame's key states, then clears graphics so the next paint may
        // run.
        KeyInput.endFrame();
        graphics = null;
    }

    // ==================== GAME STATE MACHINE ====================

    private static void enterState(int state) {
        // Sets up a state on entry and stores it in previousState at the end. Until then,
        // previousState still holds the state being left, which cases 0 and 9 depend on.
        switch (state) {
            case -2147483645:
                // Placing a tile starts from the middle row; the column chosen earlier is kept.
                cursorRow = board.width / 2;
                break;
            case -2147483638:
                setZoom(true);
                break;
            case -2147483637: {
                // Before the scoring animation: reset the counters, move to the first direction
                // that scored, and pick a sound by total score.
                pairIndex = 0;
                slotIndex = -1;
                animTick = 0;
                nextColorSlot();
                int totalSteps = 0;
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 6; col++) {
                        // Each scoreLines row holds a start cell at index 0 and, at indices 1 to
                        // 6, the cells scored in each direction.
                        totalSteps += board.scoreLines[row][col + 1];
                    }
                }
                int steps = totalSteps;
                // With 0 steps in total the miss sound plays; 1 to 3, 4 to 6 and 7 or more each
                // play a louder one.
                if (totalSteps == 0) {
                    SoundPlayer.playEffect(9);
                } else if (steps <= 3) {
                    SoundPlayer.playEffect(6);
                } else if (steps <= 6) {
                    SoundPlayer.playEffect(7);
                } else {
                    SoundPlayer.playEffect(8);
                }
                break;
            }
            case 0: {
                // Returning from the pause menu shows the same text again. Any other entry
                // advances to the next tutorial step and hides the continue label until the text
                // is read.
                if (previousState != 13) {
                    roundOver = false;
                    ++tutorialStep;
                }
                if (tutorialStep == 7) {
                    // At step 7 the rack drops in from twice its height before the text is shown.
                    dropOffset = rackImage.getHeight() << 1;
                }
                int messageY;
                messageY = 160 - footerHeight - padding;
                // Steps that draw the rack or score board raise the bottom of the text box by one
                // rack height so both stay visible.
                if (tutorialStep == 1 || tutorialStep == 2 || tutorialStep == 6 || tutorialStep == 7) {
                    messageY -= rackImage.getHeight();
                }
                Menu.setBounds(headerHeight + padding, messageY);
                Menu.setText(Texts.getArray(3)[tutorialStep]);
                break;
            }
            case 1:
                // The round screen's score boards slide in from 64 pixels out.
                computeSlideSteps(64);
                break;
            case 4:
                // Text that offers to swap the whole rack.
                Menu.setBounds(headerHeight + padding, 160 - footerHeight - padding);
                Menu.setText(Texts.get(41));
                break;
            case 5:
                // Newly drawn tiles start twice the rack height lower and ease up.
                dropOffset = rackImage.getHeight() << 1;
                animTick = 0;
                break;
            case 9:
                computeSlideSteps(64);
                // The score-board view goes back to whichever state opened it.
                backState = previousState;
                break;
            case 13:
                Menu.setBounds(headerHeight + padding, 160 - footerHeight - padding);
                // The tutorial's pause menu has no item 15, which opens saving.
                if (tutorialMode) {
                    Menu.setItems(new int[]{16, 8, 3, 17});
                } else {
                    Menu.setItems(new int[]{16, 15, 8, 3, 17});
                }
                break;
            case 14:
                Menu.setItems(new int[]{134217732, 134217733, 6});
                break;
            case 15:
                Menu.setItems(new int[]{18, 19, 20, 21});
                if (loadSlot != -1) {
                    Menu.select(18 + loadSlot);
                }
                break;
            case 16:
                Menu.setBounds(0, 160 - footerHeight - padding);
                Menu.setText(Texts.get(5));
                break;
            default:
                break;
        }
        previousState = state;
    }

    // ==================== GAME STATE RENDERING ====================

    private static void updateGameScreen() {
        // States with the high bit set show the board behind them
        if (previousState != 7) {
            // The AI move state draws nothing, so the frame left by the announce state stays on
            // screen while the move is computed.
            drawScrollingBackground();
            if ((previousState & 0x80000000) != 0) {
                boardView.paint(graphics);
            }
        }
        switch (previousState) {
            // Tile choice. In selecting mode left and right pick a rack slot; otherwise the player
            // looks over the board.
            case -2147483646:
                drawTitleBar(displayNames[currentPlayer]);
                if (selectingTile) {
                    drawSoftKeys(Texts.get(45), Texts.get(27), Texts.get(43));
                    drawCurrentRack();
                    drawRack(currentPlayer, true);
                    // While the rack is shown, the board scrolls within the space above it.
                    scrollToCursor(boardView.viewY, boardView.viewHeight - rackImage.getHeight());
                } else {
                    drawSoftKeys(Texts.get(46), null, Texts.get(43));
                    scrollToCursor(boardView.viewY, boardView.viewHeight);
                }
                // Key 22 shows all score boards, but only when there are other players to compare.
                if (KeyInput.isPressed(22)) {
                    if (playerCount > 1) {
                        enterState(9);
                    }
                } else if (KeyInput.isPressed(0)) {
                    // Wraps around the rack and skips empty slots. nextTurn puts cursorIndex on an
                    // occupied slot first.
                    do {
                        if (--cursorIndex < 0) {
                            cursorIndex = columns - 1;
                        }
                    } while (pieceGrid[currentPlayer][cursorIndex] == null);
                    // Resetting the blink shows the moved highlight at once.
                    blinkFrame = 0;
                } else if (KeyInput.isPressed(1)) {
                    do {
                        if (++cursorIndex >= columns) {
                            cursorIndex = 0;
                        }
                    } while (pieceGrid[currentPlayer][cursorIndex] == null);
                    blinkFrame = 0;
                } else if (KeyInput.isPressed(2)) {
                    // Up and down move the board cursor here as well, which scrolls the board to
                    // look at other rows.
                    if (board.isValidCell(cursorCol, cursorRow - 1)) {
                        --cursorRow;
                    }
                } else if (KeyInput.isPressed(3)) {
                    if (board.isValidCell(cursorCol, cursorRow + 1)) {
                        ++cursorRow;
                    }
                } else if (KeyInput.isPressed(9)) {
                    selectingTile = !selectingTile;
                } else if (KeyInput.isPressed(10)) {
                    // The pause menu returns here when closed.
                    returnState = -2147483646;
                    enterState(13);
                } else if (KeyInput.isPressed(4)) {
                    if (selectingTile) {
                        // Only the chosen tile's bit is set, marking that slot for drawRack.
                        selectedMask = 1 << cursorIndex;
                        currentTile = pieceGrid[currentPlayer][cursorIndex];
                        if (tutorialMode && (tutorialStep == 2 || tutorialStep == 15 || tutorialStep == 16 || tutorialStep == 17)) {
                            // Tutorial step 2 needs the double color-1 tile. Any other pick
                            // decrements the step, so enterState(0) shows step 2's text again.
                            if (tutorialStep == 2 && (currentTile.first != 1 || currentTile.second != 1)) {
                                --tutorialStep;
                            }
                            enterState(0);
                        } else {
                            SoundPlayer.playEffect(4);
                            enterState(-2147483645);
                        }
                    } else {
                        selectingTile = true;
                    }
                }
                break;
            case -2147483645:
                drawTitleBar(displayNames[currentPlayer]);
                drawSoftKeys(Texts.get(47), Texts.get(27), Texts.get(43));

                if (blinkFrame < 4) {
                    // The preview blinks: each half is drawn as its color's tile image (color +
                    // 3), then a marker frame on top.
                    boardView.drawCell(graphics, currentTile.first - -3, cursorCol, cursorRow);
                    boardView.drawCell(graphics, animFrames[2], cursorCol, cursorRow);
                    int cellIndex = board.cellIndex(cursorCol, cursorRow);
                    int secondHalf = board.neighbor(cellIndex, orientation);
                    // When the neighbor in this orientation is off the board (-1), only the first
                    // half is drawn.
                    if (secondHalf != -1) {
                        int secondCol = secondHalf % board.width;
                        int secondRow = secondHalf / board.width;
                        boardView.drawCell(graphics, currentTile.second - -3, secondCol, secondRow);
                        boardView.drawCell(graphics, animFrames[1], secondCol, secondRow);
                    }
                }

                // The label lets a failed tutorial placement leave the key handling without
                // placing the tile.
                handleKeys:
                if (KeyInput.isPressed(23)) {
                    setZoom(!zoomed);
                } else if (KeyInput.isPressed(22)) {
                    enterState(9);
                } else if (KeyInput.isPressed(12)) {
                    // Key 12 goes back to choosing a tile.
                    enterState(-2147483646);
                } else if (KeyInput.isPressed(9) || KeyInput.isPressed(15)) {
                    // Rotates in one direction until the tile fits at the cursor; key 13 rotates
                    // the other way.
                    do {
                        if (++orientation >= 6) {
                            orientation = 0;
                        }
                    } while (!board.fitsOrientation(cursorCol, cursorRow, orientation));
                    blinkFrame = 0;
                } else if (KeyInput.isPressed(13)) {
                    do {
                        if (--orientation < 0) {
                            orientation = 5;
                        }
                    } while (!board.fitsOrientation(cursorCol, cursorRow, orientation));
                    blinkFrame = 0;
                } else if (KeyInput.isPressed(2)) {
                    // Up moves straight up if that cell exists, otherwise up and right, otherwise
                    // up and left, so the cursor follows the board's edge.
                    if (board.isValidCell(cursorCol, cursorRow - 1)) {
                        --cursorRow;
                    } else if (board.isValidCell(cursorCol + 1, cursorRow - 1)) {
                        --cursorRow;
                        ++cursorCol;
                    } else if (board.isValidCell(cursorCol - 1, cursorRow - 1)) {
                        --cursorRow;
                        --cursorCol;
                    }
                    // After a move the orientation is corrected so the second half stays on the
                    // board.
                    adjustOrientation();
                    blinkFrame = 0;
                } else if (KeyInput.isPressed(3)) {
                    if (board.isValidCell(cursorCol, cursorRow + 1)) {
                        ++cursorRow;
                    } else if (board.isValidCell(cursorCol + 1, cursorRow + 1)) {
                        ++cursorRow;
                        ++cursorCol;
                    } else if (board.isValidCell(cursorCol - 1, cursorRow + 1)) {
                        ++cursorRow;
                        --cursorCol;
                    }
                    adjustOrientation();
                    blinkFrame = 0;
                } else if (KeyInput.isPressed(0)) {
                    // Left moves one column if possible. Otherwise it moves diagonally down, then
                    // up; the column drops only on even rows, because rows are offset by parity.
                    boolean isEven = cursorRow % 2 == 0;
                    if (board.isValidCell(cursorCol - 1, cursorRow)) {
                        --cursorCol;
                    } else if (board.isValidCell(cursorCol - (isEven ? 1 : 0), cursorRow + 1)) {
                        if (isEven) {
                            --cursorCol;
                        }
                        ++cursorRow;
                    } else if (board.isValidCell(cursorCol - (isEven ? 1 : 0), cursorRow - 1)) {
                        if (isEven) {
                            --cursorCol;
                        }
                        --cursorRow;
                    }
                    adjustOrientation();
                    blinkFrame = 0;
                } else if (KeyInput.isPressed(1)) {
                    boolean isEven = cursorRow % 2 == 0;
                    if (board.isValidCell(cursorCol + 1, cursorRow)) {
                        ++cursorCol;
                    } else if (board.isValidCell(cursorCol + (isEven ? 0 : 1), cursorRow + 1)) {
                        if (!isEven) {
                            ++cursorCol;
                        }
                        ++cursorRow;
                    } else if (board.isValidCell(cursorCol + (isEven ? 0 : 1), cursorRow - 1)) {
                        if (!isEven) {
                            ++cursorCol;
                        }
                        --cursorRow;
                    }
                    adjustOrientation();
                    blinkFrame = 0;
                } else if (KeyInput.isPressed(10)) {
                    returnState = -2147483645;
                    enterState(13);
                } else if (KeyInput.isPressed(4)) {
                    int cb = board.cellIndex(cursorCol, cursorRow);
                    // First-round placements must pass canPlaceFirst, later ones canPlace.
                    if ((roundNumber == 1) ? board.canPlaceFirst(cb, orientation) : board.canPlace(cb, orientation)) {
                        // Tutorial step 4 requires a placement worth at least 2 points; a weaker
                        // one repeats the step's text without placing.
                        if (tutorialMode && tutorialStep == 4) {
                            cb = board.cellIndex(cursorCol, cursorRow);
                            int s1 = board.countLine(cb, currentTile.first, orientation, -1);
                            int csc = board.neighbor(cb, orientation);
                            int s2 = board.countLine(csc, currentTile.second, (orientation + 3) % 6, -1);
                            if (s1 + s2 < 2) {
                                --tutorialStep;
                                enterState(0);
                                break handleKeys;
                            }
                        }
                        // The slot is cleared before scoring so applyCurrentTile's extra-turn
                        // check sees only the remaining tiles.
                        pieceGrid[currentPlayer][cursorIndex] = null;
                        board.placeTile(cb, currentTile.first, currentTile.second, orientation);
                        applyCurrentTile();
                        // In tutorial step 4 the next text follows right away instead of the
                        // scoring animation.
                        if (tutorialMode && tutorialStep == 4) {
                            enterState(0);
                        } else {
                            enterState(-2147483637);
                        }
                    } else if (tutorialMode && tutorialStep == 4) {
                        --tutorialStep;
                        enterState(0);
                    } else {
                        // An illegal spot plays the error sound and shows a message; the cursor
                        // stays where it is.
                        SoundPlayer.playEffect(5);
                        showMessage(Texts.get(48));
                    }
                }

                if (zoomed) {
                    int screenX = cursorScreenX();
                    int screenY = cursorScreenY();
                    int offsetX;
                    // When zoomed, the view keeps a dead zone of a third of a cell around the
                    // center. Past it, each frame scrolls a quarter of the overshoot, for example
                    // 2 pixels for 8.
                    if ((offsetX = screenX - (boardView.viewX + boardView.viewWidth / 2 - boardView.cellWidth / 3)) < 0) {
                        BoardView view;
                        (view = boardView).scrollX = view.scrollX - offsetX / 4;
                    }
                    if ((offsetX = screenX - (boardView.viewX + boardView.viewWidth / 2 + boardView.cellWidth / 3)) > 0) {
                        BoardView view;
                        (view = boardView).scrollX = view.scrollX - offsetX / 4;
                    }
                    int offsetY;
                    if ((offsetY = screenY - (boardView.viewY + boardView.viewHeight / 2 - boardView.cellHeight / 3)) < 0) {
                        BoardView view;
                        (view = boardView).scrollY = view.scrollY - offsetY / 4;
                    }
                    if ((offsetY = screenY - (boardView.viewY + boardView.viewHeight / 2 + boardView.cellHeight / 3)) > 0) {
                        BoardView view;
                        (view = boardView).scrollY = view.scrollY - offsetY / 4;
                    }
                } else {
                    // Unzoomed, the board scrolls only vertically toward the cursor row.
                    scrollToCursor(boardView.viewY, boardView.viewHeight);
                }
                break;
            case -2147483642:
                // Shows the AI's turn, then moves to state 7, which computes the move on the next
                // frame.
                drawTitleBar(displayNames[currentPlayer]);
                drawSoftKeys(null, null, null);
                drawCurrentRack();
                hintFont.drawString(graphics, Texts.get(44), 64, 80, 3);
                enterState(7);
                break;
            case -2147483638:
                drawTitleBar(displayNames[currentPlayer]);
                drawSoftKeys(Texts.get(37), null, Texts.get(43));
                if (blinkFrame < 4) {
                    int hlCol = cursorCol;
                    int hlRow = cursorRow;
                    // The arrow's anchor cell moves up a row for orientation 0 and left a column
                    // for orientation 5. Orientations 0 and 3 use the first arrow image, the rest
                    // the second.
                    if (orientation == 0) {
                        --hlRow;
                    } else if (orientation == 5) {
                        --hlCol;
                    }
                    int hlX = boardView.cellX(hlCol, hlRow) - (boardView.cellWidth >> 1) + boardView.overlapX;
                    int hlY = boardView.rowY(hlRow) - (boardView.cellHeight >> 1) + boardView.overlapY;
                    graphics.drawImage((orientation == 0 || orientation == 3)
                            ? tutorialArrow1Image
                            : tutorialArrow2Image, hlX, hlY, 20);
                }
                if (KeyInput.isPressed(10)) {
                    returnState = -2147483638;
                    enterState(13);
                } else if (KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
                    enterState(0);
                }
                break;
            case -2147483637: {
                drawTitleBar(displayNames[currentPlayer]);
                drawSoftKeys(null, null, null);
                // Both start cells are marked, the one being animated with the brighter middle
                // frame.
                drawCellMarker(board.scoreLines[0][0], pairIndex == 0 ? 2 : 1);
                drawCellMarker(board.scoreLines[1][0], pairIndex == 1 ? 2 : 1);

                if (pairIndex < 2) {
                    // Markers run from the start cell along direction slotIndex, one per scored
                    // cell, all showing the current pulse frame.
                    int cellIdx = board.scoreLines[pairIndex][0];
                    int steps = board.scoreLines[pairIndex][slotIndex + 1];
                    for (int s = 0; s < steps; s++) {
                        cellIdx = board.neighbor(cellIdx, slotIndex);
                        drawCellMarker(cellIdx, animFrame);
                    }
                    if (tutorialMode && tutorialStep == 6) {
                        hintFont.drawString(graphics, Texts.get(49), 64, 80 + boardView.cellHeight, 17);
                    }
                }

                // The pulse advances every two ticks; after the five animFrames entries (ten
                // ticks) nextColorSlot moves to the next scored direction.
                if (++animTick >= 2) {
                    animTick = 0;
                    if (++animFrame >= animFrames.length) {
                        nextColorSlot();
                        // With both halves done the turn ends. A seat with every color at
                        // targetSum, or no legal move left, ends the game.
                        if (pairIndex == 2) {
                            boolean allFilled = false;
                            for (int p = 0; p < 4; p++) {
                                boolean filled = true;
                                for (int col = 0; col < 6; col++) {
                                    if (cellValues[p][col] < targetSum) {
                                        filled = false;
                                        break;
                                    }
                                }
                                if (filled) {
                                    allFilled = true;
                                    break;
                                }
                            }
                            if (allFilled || board.noMovesLeft()) {
                                enterState(-2147483636);
                            } else if (extraTurn) {
                                nextTurn();
                            } else {
                                // Checks whether the rack holds any tile with one of the seat's
                                // lowest colors. For lowest colors {1,3}, a tile (0,3) counts as a
                                // match.
                                byte[] lowColumns = minValueColumns(currentPlayer);
                                boolean noMatchFound = true;
                                outer:
                                for (int col = 0; col < 6 && lowColumns[col] != -4; col++) {
                                    for (int slot = 0; slot < columns; slot++) {
                                        Tile t;
                                        if ((t = pieceGrid[currentPlayer][slot]) != null
                                                && (t.first == lowColumns[col] || t.second == lowColumns[col])) {
                                            noMatchFound = false;
                                            break outer;
                                        }
                                    }
                                }
                                // With no such tile in multi-player play, a human is offered a
                                // rack swap (state 4), while an AI always swaps and ends its turn.
                                if (noMatchFound && playerCount > 1) {
                                    if (playerTypes[currentPlayer] == 1) {
                                        enterState(4);
                                    } else {
                                        recycleCurrentRow();
                                        nextTurn();
                                    }
                                } else {
                                    // The usual end of a turn: refill the empty slots, then pass
                                    // the turn.
                                    fillEmptyCells();
                                    nextTurn();
                                }
                            }
                        }
                    }
                }

                if (!zoomed) {
                    scrollToCursor(boardView.viewY, boardView.viewHeight);
                }
                break;
            }
            case -2147483636:
                drawTitleBar(Texts.format(9, Integer.toString(roundNumber)));
                drawSoftKeys(Texts.get(37), null, null);
                hintFont.drawString(graphics, Texts.get(51), 64, 80, 3);
                if (KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
                    // The first human seat whose scores make the table goes to name entry; if
                    // none, solo games show their result and others the winner.
                    int nextState = playerCount == 1 ? 16 : 14;
                    for (int p = 0; p < 4; p++) {
                        if (playerTypes[p] == 1 && Rankings.rankOf(playerCount - 1, cellValues[p]) != -1) {
                            currentPlayer = p;
                            nextState = 20;
                            break;
                        }
                    }
                    setScreen(nextState);
                }
                break;
            case 0:
                drawTitleBar(Texts.get(42));
                if (tutorialStep == 2 || tutorialStep == 7) {
                    // At steps 2 and 7 the rack slides up first; the text appears only once
                    // dropOffset has reached 0.
                    dropOffset = dropOffset * 3 / 4;
                    drawRack(0, false);
                }
                if (tutorialStep == 1 || tutorialStep == 6) {
                    drawCurrentRack();
                }
                // roundOver, once set, stays true until enterState(0) enters a new step, so the
                // continue label stays up.
                if (Menu.isAtEnd()) {
                    roundOver = true;
                }
                drawSoftKeys(roundOver ? Texts.get(37) : null, null, Texts.get(43));
                if (dropOffset == 0) {
                    Menu.paint(graphics);
                    Menu.scrollText();
                    if (KeyInput.isPressed(10)) {
                        returnState = 0;
                        enterState(13);
                    } else if (roundOver && (KeyInput.isPressed(9) || KeyInput.isPressed(4))) {
                        // Maps the tutorial step just read to the state it demonstrates; steps not
                        // listed show the next text.
                        switch (tutorialStep) {
                            case 0:
                                enterState(1);
                                break;
                            case 2:
                                enterState(-2147483646);
                                break;
                            case 4:
                                enterState(-2147483645);
                                break;
                            case 5:
                                enterState(-2147483638);
                                break;
                            case 6:
                                enterState(-2147483637);
                                break;
                            case 8:
                                enterState(-2147483642);
                                break;
                            case 9:
                                enterState(1);
                                break;
                            case 13:
                                enterState(-2147483646);
                                break;
                            case 14:
                                enterState(-2147483642);
                                break;
                            case 15:
                                enterState(-2147483642);
                                break;
                            case 16:
                                enterState(-2147483645);
                                break;
                            case 17:
                                enterState(-2147483645);
                                break;
                            case 19:
                                // Step 19 ends the tutorial and hands seat 0 a normal turn.
                                tutorialMode = false;
                                enterState(-2147483646);
                                break;
                            default:
                                enterState(0);
                                break;
                        }
                    }
                }
                break;
            case 1:
                drawSlidingBackgrounds();
                drawTitleBar(Texts.format(9, Integer.toString(roundNumber)));
                drawSoftKeys(Texts.get(37), null, Texts.get(43));
                if (KeyInput.isPressed(10)) {
                    returnState = 1;
                    enterState(13);
                } else if (KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
                    // At tutorial steps 0, 9 and 17 the round screen leads to more text instead of
                    // a turn.
                    boolean isTutorialState = tutorialMode && (tutorialStep == 0 || tutorialStep == 9 || tutorialStep == 17);
                    if (isTutorialState) {
                        enterState(0);
                    } else {
                        enterState(playerTypes[currentPlayer] == 1 ? -2147483646 : -2147483642);
                    }
                }
                break;
            case 4:
                drawTitleBar(displayNames[currentPlayer]);
                drawCurrentRack();
                drawRack(currentPlayer, false);
                drawSoftKeys(Texts.get(52), null, Texts.get(53));
                Menu.paint(graphics);
                if (KeyInput.isPressed(9)) {
                    // Keeping the rack marks only the empty slots, for example mask 0b100 for slot
                    // 2, so only the new tiles drop in.
                    int mask = 0;
                    for (int col = 0; col < columns; col++) {
                        if (pieceGrid[currentPlayer][col] == null) {
                            mask |= 1 << col;
                        }
                    }
                    selectedMask = mask;
                    fillEmptyCells();
                    enterState(5);
                } else if (KeyInput.isPressed(10)) {
                    // Swapping marks every slot, so the whole new rack drops in.
                    selectedMask = 0xFFFFFF;
                    recycleCurrentRow();
                    enterState(5);
                }
                break;
            case 5:
                drawTitleBar(displayNames[currentPlayer]);
                drawCurrentRack();
                drawRack(currentPlayer, false);
                drawSoftKeys(null, null, null);
                Menu.paint(graphics);
                // After the drop has settled the rack stays still for ten more frames before the
                // turn passes. Integer decay by 3/4 always reaches 0.
                if (dropOffset == 0 && ++animTick >= 10) {
                    nextTurn();
                }
                dropOffset = dropOffset * 3 / 4;
                break;
            case 7: {
                long startTime = System.currentTimeMillis();
                // The chosen move gives the rack slot, the target cell (split into column and row
                // with board.width) and the orientation. It is then applied just like a human
                // placement.
                Move bestMove = aiPlayers[currentPlayer].chooseMove(board);
                cursorIndex = bestMove.tileIndex;
                cursorCol = bestMove.cell % board.width;
                cursorRow = bestMove.cell / board.width;
                orientation = bestMove.orientation;
                currentTile = pieceGrid[currentPlayer][cursorIndex];
                int cb = board.cellIndex(cursorCol, cursorRow);
                pieceGrid[currentPlayer][cursorIndex] = null;
                board.placeTile(cb, currentTile.first, currentTile.second, orientation);
                applyCurrentTile();
                long elapsed;
                // Each AI move takes at least one second; a 300 ms search sleeps another 700 ms.
                if ((elapsed = System.currentTimeMillis() - startTime) < 1000L) {
                    try {
                        Thread.sleep(1000L - elapsed);
                    } catch (Exception e) {
                        // silently handle
                    }
                }
                enterState(-2147483637);
                break;
            }
            case 9:
                drawTitleBar(Texts.get(50));
                drawSlidingBackgrounds();
                drawSoftKeys(null, null, Texts.get(29));
                if (KeyInput.anyPressed()) {
                    // Any key leaves the score boards, returning to the state saved in backState.
                    enterState(backState);
                }
                break;
            case 13:
                drawTitleBar(Texts.get(54));
                drawSoftKeys(Menu.getFocused() != 134217732 ? Texts.get(27) : null, null, Texts.get(29));
                Menu.paint(graphics);
                switch (Menu.poll()) {
                    case -2:
                        enterState(returnState);
                        // Each menu choice enters its state and returns at once, skipping the rest
                        // of this frame's handling.
                        return;
                    case 3:
                        enterState(14);
                        return;
                    case 8:
                        enterState(16);
                        return;
                    case 15:
                        enterState(15);
                        return;
                    case 16:
                        enterState(9);
                        return;
                    case 17:
                        setScreen(5);
                        return;
                }
                break;
            case 14: {
                drawTitleBar(Texts.get(55));
                drawSoftKeys(Menu.getFocused() < 134217728 ? Texts.get(27) : null, null, Texts.get(29));
                Menu.paint(graphics);
                int selected;
                if ((selected = Menu.poll()) != -1) {
                    handleMenuAction(selected);
                    if (selected == -2) {
                        enterState(13);
                    }
                }
                break;
            }
            case 15: {
                drawTitleBar(Texts.get(56));
                drawSoftKeys(Texts.get(27), null, Texts.get(29));
                Menu.paint(graphics);
                int selected;
                if ((selected = Menu.poll()) >= 18 && selected <= 21) {
                    // Slots 0 to 3. A successful save also becomes the focused slot next time.
                    if (saveGame(selected - 18)) {
                        showMessage(Texts.get(57));
                        loadSlot = selected - 18;
                    } else {
                        showMessage(Texts.get(58));
                    }
                } else if (selected == -2) {
                    enterState(13);
                }
                break;
            }
            case 16:
                drawSoftKeys(null, null, Texts.get(29));
                Menu.paint(graphics);
                Menu.scrollText();
                if (KeyInput.isPressed(10)) {
                    enterState(13);
                }
                break;
        }
    }

    // ==================== HELPERS ====================

    private static void adjustOrientation() {
        // When the current orientation no longer fits, it checks neighbors alternately clockwise
        // and counterclockwise, taking the closest that fits. From 3 it tries 4, 2, 5, 1, 0 and so
        // on. If none fits, the orientation stays as it was.
        if (!board.fitsOrientation(cursorCol, cursorRow, orientation)) {
            int cw = orientation;
            int ccw = orientation;
            for (int attempt = 0; attempt < 4; attempt++) {
                if (++cw >= 6) {
                    cw = 0;
                }
                if (board.fitsOrientation(cursorCol, cursorRow, cw)) {
                    orientation = cw;
                    return;
                }
                if (--ccw < 0) {
                    ccw = 5;
                }
                if (board.fitsOrientation(cursorCol, cursorRow, ccw)) {
                    orientation = ccw;
                    return;
                }
            }
        }
    }

    private static void nextColorSlot() {
        // Moves to the next direction of the current half that scored. After direction 5 it goes
        // to the other half; pairIndex 2 means both halves are done.
        do {
            if (++slotIndex == 6) {
                slotIndex = 0;
                ++pairIndex;
            }
        } while (pairIndex < 2 && board.scoreLines[pairIndex][slotIndex + 1] == 0);
        animFrame = 0;
    }

    private static int cursorScreenX() {
        // The cursor's screen x is the midpoint between the two halves' cells plus half a cell
        // width, so zoomed scrolling follows the whole tile.
        int baseX = boardView.cellX(cursorCol, cursorRow);
        int splitCell = board.neighbor(board.cellIndex(cursorCol, cursorRow), orientation);
        int splitX = boardView.cellX(splitCell % board.width, splitCell / board.width);
        return (baseX + splitX >> 1) + (boardView.cellWidth >> 1);
    }

    private static int cursorScreenY() {
        // Same as cursorScreenX, but vertical: the midpoint of the two halves' row positions plus
        // half a cell height.
        int baseY = boardView.rowY(cursorRow);
        int splitCell = board.neighbor(board.cellIndex(cursorCol, cursorRow), orientation);
        int splitY = boardView.rowY(splitCell / board.width);
        return (baseY + splitY >> 1) + (boardView.cellHeight >> 1);
    }

    private static void setZoom(boolean enabled) {
        zoomed = enabled;
        if (enabled) {
            // Zooming in swaps in the large images, then scrolls so the tile's center sits at the
            // middle of the view.
            boardView.setTiles(zoomTileImages, 1, zoomTileImages[0].getHeight() * 11 / 48 + 1);
            int screenX = cursorScreenX();
            int screenY = cursorScreenY();
            BoardView view;
            (view = boardView).scrollX = view.scrollX - (screenX - (boardView.viewX + boardView.viewWidth / 2));
            boardView.scrollY -= screenY - (boardView.viewY + boardView.viewHeight / 2);
        } else {
            // Zooming out swaps back the small images and centers the whole board in the view,
            // horizontally by its full row width plus half a spacing for the offset rows.
            boardView.setTiles(tileImages, 1, tileImages[0].getHeight() * 11 / 48 + 1);
            BoardView view = boardView;
            int viewWidth = view.viewWidth;
            int spacing = view.cellWidth - view.overlapX;
            int totalWidth;
            totalWidth = (view.columns - 1) * spacing + view.cellWidth;
            view.scrollX = (viewWidth - (totalWidth + spacing / 2) - boardView.cellWidth / 2) / 2;
            boardView.scrollY = (boardView.viewHeight - boardView.totalHeight()) / 2;
        }
    }

    private static void scrollToCursor(int viewY, int viewHeight) {
        // Starts from the middle row. When the board is taller than the view, the target moves
        // toward the cursor row in proportion to the overflow, so the edge rows can come into
        // view.
        int focusY = boardView.rowY(board.cellCount / 2 / board.width) + (boardView.cellHeight >> 1);
        int maxScroll;
        if ((maxScroll = boardView.totalHeight() - viewHeight) > 0) {
            focusY -= (focusY - (boardView.rowY(cursorRow) + (boardView.cellHeight >> 1))) * maxScroll / (boardView.totalHeight() >> 1);
        }
        int delta;
        if ((delta = focusY - (viewY + (viewHeight >> 1))) == 0) {
            return;
        }
        // A quarter step rounds to 0 below 4 pixels, so small gaps move 1 pixel per frame until
        // they are closed.
        if (delta < 4 && delta > -4) {
            BoardView view;
            (view = boardView).scrollY -= delta > 0 ? 1 : -1;
        } else {
            BoardView view;
            (view = boardView).scrollY -= delta / 4;
        }
    }

    private static void drawCellMarker(int cellIndex, int frame) {
        // Splits a cell index into column and row with board.width and draws the marker tile for
        // the given pulse frame.
        int col = cellIndex % board.width;
        int row = cellIndex / board.width;
        boardView.drawCell(graphics, animFrames[frame], col, row);
    }

    private static void showMessage(String text) {
        // Wraps the text to 128 pixels. paint draws it at the end of this frame and holds it
        // during the next one.
        messageLines = smallFont.wrap(text, 128);
    }

    private static void drawMessageBox() {
        int lineCount = messageLines.size();
        int textHeight = lineCount * smallFont.height;
        // Shift binds looser than subtraction, so this is (160 - textHeight) / 2. For three lines
        // of 10 pixels: startY 65, boxTop 60, boxHeight 40.
        int startY = 160 - textHeight >> 1;
        int boxTop = startY - 5;
        int boxHeight = textHeight + 10;
        // The box image is drawn twice, its top edge clipped to the upper half and its bottom edge
        // anchored at the box bottom, so one image frames text of any height.
        graphics.setClip(0, boxTop, 128, boxHeight / 2 + 1);
        graphics.drawImage(alertBoxImage, 0, boxTop, 20);
        graphics.setClip(0, boxTop + boxHeight / 2, 128, boxHeight / 2 + 2);
        graphics.drawImage(alertBoxImage, 0, boxTop + boxHeight, 36);
        graphics.setClip(0, 0, 128, 160);
        for (int line = 0; line < lineCount; line++) {
            smallFont.drawString(graphics, (String) messageLines.elementAt(line), 64, startY, 17);
            startY += smallFont.height;
        }
        // Redraws the soft-key bar without labels so the keys look inactive during the message.
        drawSoftKeys(null, null, null);
    }

    private static void drawSoftKeys(String left, String center, String right) {
        // Labels sit on the bottom bar at left, center and right, and a label moves down a pixel
        // while its key is held.
        graphics.drawImage(borderBottomImage, 0, 160 - footerHeight, 20);
        if (left != null) {
            smallFont.drawString(graphics, left, 2, 160 + (KeyInput.isPressed(9) ? 1 : 0), 36);
        }
        if (center != null) {
            smallFont.drawString(graphics, center, 64, 160 + (KeyInput.isPressed(4) ? 1 : 0), 33);
        }
        if (right != null) {
            smallFont.drawString(graphics, right, 126, 160 + (KeyInput.isPressed(10) ? 1 : 0), 40);
        }
    }

    private static void drawTitleBar(String title) {
        graphics.drawImage(borderTopImage, 0, headerHeight - borderTopImage.getHeight(), 20);
        smallFont.drawString(graphics, title, 64, 1, 17);
    }

    private static void drawLogo() {
        // The glow image is clipped to a 4-pixel strip at titleScroll, so a highlight sweeps
        // across the logo.
        graphics.drawImage(logoImage, 64, 5, 17);
        if (titleScroll > -4) {
            graphics.setClip(titleScroll, 5, 4, logoGlowImage.getHeight());
            graphics.drawImage(logoGlowImage, 64, 5, 17);
            graphics.setClip(0, 0, 128, 160);
        }
        // Past x 128 it jumps to -256, giving a pause of 64 frames before the next sweep.
        if ((titleScroll += 4) > 128) {
            titleScroll = -256;
        }
    }

    private static void drawRack(int player, boolean showSelection) {
        Image rack;
        int rackWidth;
        int rackHeight;
        int rackX;
        int rackY;
        // The rack sits at the bottom right, above the soft-key bar; solo games use the one-slot
        // rack image.
        rackY = 160 - footerHeight - (rackHeight = (rack = (playerCount == 1 ? rackSoloImage : rackImage)).getHeight()) - padding;
        rackX = 128 - (rackWidth = rack.getWidth()) - padding;
        int selectionW = rackSelectionImage.getWidth();
        int halfPieceW = rackSelectionImage.getHeight() / 4;
        graphics.drawImage(rack, rackX, rackY, 20);
        // Slots are spaced by the selection image width and centered on the rack; with 6 slots the
        // first is 2.5 widths left of center.
        int startX = rackX + rackWidth / 2 - (columns - 1) * selectionW / 2;
        int centerY = rackY + rackHeight / 2;
        for (int col = 0; col < columns; col++) {
            Tile piece = pieceGrid[player][col];
            if (showSelection && cursorIndex == col && blinkFrame < 4) {
                graphics.setColor(0x00FF0000);
                graphics.drawImage(rackSelectionImage, startX, centerY, 3);
            }
            if (piece != null) {
                // Slots marked in selectedMask are drawn dropOffset lower, and each tile's two
                // color images sit above and below the slot center.
                int pieceY = (selectedMask & 1 << col) != 0 ? centerY + dropOffset : centerY;
                graphics.drawImage(colorImages[piece.first], startX, pieceY - halfPieceW, 3);
                graphics.drawImage(colorImages[piece.second], startX, pieceY + halfPieceW + 1, 3);
            }
            startX += selectionW;
        }
    }

    private static void drawPlayerBoard(int boardX, int boardY, int playerIdx, boolean showName) {
        // Empty seats draw nothing, so the sliding layouts can always draw all four positions.
        if (playerTypes[playerIdx] == 0) {
            return;
        }
        Image boardImg = playerCount == 1 ? scoreboard36Image : scoreboardImage;
        if (showName) {
            largeFont.drawString(graphics, displayNames[playerIdx], boardX + (boardImg.getWidth() >> 1), boardY, 33);
        }
        graphics.drawImage(boardImg, boardX, boardY, 20);
        // Each score step is a column of (width - 1) / (targetSum + 1) pixels. For a 115-pixel
        // board with target 18 that is 6, so a score of 10 puts the marker 60 pixels in.
        int cellW = (boardImg.getWidth() - 1) / (targetSum + 1);
        int cellH = (boardImg.getHeight() - 1) / 6;
        byte minVal = 36;
        for (int col = 0; col < 6; col++) {
            // minVal starts at 36, the highest possible score, and ends at the seat's lowest
            // color. That is where the vertical line is drawn.
            if (cellValues[playerIdx][col] < minVal) {
                minVal = cellValues[playerIdx][col];
            }
            int cellX = boardX + cellValues[playerIdx][col] * cellW;
            int cellY = boardY + col * cellH;
            graphics.setColor(0);
            graphics.drawRect(cellX, cellY, cellW, cellH);
            graphics.setColor(colorPalette[col]);
            graphics.fillRect(cellX + 1, cellY + 1, cellW - 1, cellH - 1);
        }
        int lineX = boardX + minVal * cellW;
        graphics.setColor(0);
        graphics.setStrokeStyle(1);
        graphics.drawLine(lineX, boardY, lineX, boardY + boardImg.getHeight() - 1);
        graphics.setStrokeStyle(0);
    }

    private static void computeSlideSteps(int hiddenHeight) {
        // Finds the smallest n whose triangular sum 1 + 2 + ... + n reaches the distance. For 64
        // that is n = 11 with offset 66, and taking n, n - 1, ... 1 off each frame lands exactly
        // on 0.
        slideStep = slideOffset = 0;
        do {
            ++slideStep;
        } while ((slideOffset += slideStep) < hiddenHeight);
    }

    private static void drawSlidingBackgrounds() {
        // Four boards in a 2 by 2 layout around the screen center. Left boards slide in from the
        // left, right boards from the right, and rows from above and below by half the offset.
        int horizontalOffset = (128 - 2 * scoreboardImage.getWidth()) / 3;
        int rightX = 128 - scoreboardImage.getWidth() - horizontalOffset;
        int topY = 80 - padding - scoreboardImage.getHeight() - (slideOffset >> 1);
        int bottomY = 80 + padding + smallFont.height + (slideOffset >> 1);
        int leftX = horizontalOffset - slideOffset;
        int rightXFinal = rightX + slideOffset;
        drawPlayerBoard(leftX, topY, 0, true);
        drawPlayerBoard(rightXFinal, topY, 1, true);
        drawPlayerBoard(leftX, bottomY, 2, true);
        drawPlayerBoard(rightXFinal, bottomY, 3, true);
        // This is the decelerating step computeSlideSteps set up; drawScoreboardList repeats it.
        if (slideStep > 0) {
            slideOffset -= slideStep;
            --slideStep;
        }
    }

    private static void drawCurrentRack() {
        // Draws the current seat's score board, without its name, in the bottom-left corner above
        // the soft-key bar.
        drawPlayerBoard(padding, 160 - footerHeight - scoreboardImage.getHeight() - padding, currentPlayer, false);
    }

    private static void drawScoreboardList() {
        // A row holds a name line plus a board, with padding, and only whole rows that fit between
        // the bars are shown.
        int rowHeight = (padding << 1) + largeFont.height + scoreboardImage.getHeight();
        int visibleRows = Math.min(playerCount, (160 - headerHeight - footerHeight) / rowHeight);
        int startX = 128 - scoreboardImage.getWidth() >> 1;
        // The list is centered vertically and starts slideOffset lower, so it slides up as the
        // offset shrinks.
        int startY = (160 - visibleRows * rowHeight >> 1) + largeFont.height + slideOffset;
        // Rows follow playerOrder from scrollIndex and stop at the first empty seat.
        for (int row = 0; row < visibleRows && playerTypes[playerOrder[row + scrollIndex]] != 0; row++) {
            drawPlayerBoard(startX, startY, playerOrder[row + scrollIndex], true);
            startY += rowHeight;
        }
        // More rows remain below when the visible window ends before the last seat in play.
        canScrollDown = scrollIndex + visibleRows < playerCount;
        Menu.drawScrollArrows(graphics, scrollIndex > 0, canScrollDown);
        if (slideStep > 0) {
            slideOffset -= slideStep;
            --slideStep;
        }
    }

    private static void drawNameInput() {
        // Centers the entered text, places any pending character at its end, and blinks an
        // underscore there as the cursor.
        String display = KeyInput.getDisplayText();
        int textWidth = hintFont.stringWidth(display);
        int textX = 128 - textWidth >> 1;
        hintFont.drawString(graphics, display, textX, 80, 20);
        if (KeyInput.getPendingText() != null) {
            hintFont.drawString(graphics, KeyInput.getPendingText(), textX + textWidth - 2, 80, 20);
        }
        if (blinkFrame < 4) {
            hintFont.drawString(graphics, "_", textX + textWidth - 2, 83, 20);
        }
    }

    private static void drawScrollingBackground() {
        // The background is repeated across the 128-pixel width from the current offset. It moves
        // left by a thirtieth of its width per frame (at least 1 pixel) and jumps forward one
        // width when it passes -width, so the scroll loops without a seam.
        int imgWidth = backgroundImage.getWidth();
        int x = backgroundScroll;
        do {
            graphics.drawImage(backgroundImage, x, 0, 20);
        } while ((x += imgWidth) < 128);
        if ((backgroundScroll -= Math.max(1, imgWidth / 30)) < -imgWidth) {
            backgroundScroll += imgWidth;
        }
    }
}
