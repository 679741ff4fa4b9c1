/*
 * Runs a full-screen 240x320 MIDP game canvas. Each paint call draws one frame of the current
 * screen, held in screenState, and polls KeyInput for the presses that move between screens
 * through setScreen. The in-game screen runs its own state machine in drawGame and enterState,
 * using gameState. All methods share static fields for the game: the tile pool (pieces), the four
 * racks (grid), each slot's color points (colorValues), the HexBoard model and its BoardView. A
 * turn goes from rack selection through placement, scoreTile and the scored-line animation to
 * nextTurn, and computer slots choose their moves through AiPlayer. Games and settings are written
 * with DataOutputStream in a fixed field order and stored through ColorPair's record helpers, so
 * each reader must match its writer exactly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** implements the main game logic, menus and rendering. */
public final class IngeniousCanvas extends Canvas {

	/**
	 * Fallback target for the extra main-menu link; when no URL property is given, the constructor
	 * appends a further query parameter to it.
	 */
	private static String defaultUrl = "http://r.example/i/?p=ingenious&l=en&v=1.0.5&c=abc&g=N6270&j=1";
	/**
	 * Label of the extra main-menu entry. It stays null unless the constructor's property test
	 * passes, and a null value hides the entry in setScreen and leaves an empty string in the
	 * splash label table.
	 */
	private static String moreLabel;
	/**
	 * Target passed to platformRequest when the extra main-menu entry is chosen.
	 */
	private static String moreUrl;

	/**
	 * Owning MIDlet, set by the constructor and used for app properties and platformRequest.
	 */
	private static Ingenious midlet = null;
	/**
	 * Bold medium renderer used for most text; fontPlain draws score names and fontLarge draws
	 * banners and name entry. All three are created in the first splash frame.
	 */
	private static TextRenderer font = null;
	private static TextRenderer fontPlain = null;
	private static TextRenderer fontLarge = null;
	/**
	 * Sound mode index, kept in the range 0 to 1 by stepSoundMode, stored with the settings and
	 * passed to Navigator.setMode.
	 */
	private static int soundMode = 0;
	/** The ColorPair data tiles that are in the pool. */
	private static Vector pieces = new Vector(6 * 20);
	/**
	 * Shared random source used by takePiece to draw tiles.
	 */
	private static Random random = new Random();
	/** The racks of the four slots, holding the data tiles that were not played yet. */
	public static ColorPair[][] grid = null;
	/** The number of data tiles per rack. */
	public static int gridWidth = 0;
	/** A bit mask of rack positions whose data tiles are drawn shifted down. */
	private static int highlightMask = 0;
	/** The points value a color can reach: 36 in solo games, 18 otherwise. */
	private static int maxValue = 18;
	/** The number of players in the game (from 1 to 4). */
	public static int playerCount = 0;
	/** The player types used for the 4 slots: 0 = Off, 1 = Human, 2 to 4 = computer levels. */
	public static int[] playerTypes = { 1, 2, 0, 0 };
	/**
	 * Names of the human players for the four slots. Splash step 19 fills them with numbered
	 * defaults, then overwrites them from stored settings, and the name entry screens replace
	 * single entries.
	 */
	private static String[] playerNames;
	/**
	 * Names shown during a game: the player's name for human slots, or a numbered computer label
	 * from setupColors. The final ranking screen prefixes them with the place.
	 */
	private static String[] slotNames = new String[4];
	/** The points of all six colors for all four slots. */
	public static byte[][] colorValues = null;
	/**
	 * One AI per computer slot, created by setupColors and cleared when the game screen is left.
	 */
	private static AiPlayer[] computerPlayers = new AiPlayer[4];
	/**
	 * Slot indices ordered best first by sortRanking, read by the winner and ranking screens.
	 */
	public static int[] ranking = new int[4];
	/** The slot whose turn it is. */
	private static int rackIndex = 4;
	/** The selected position in the rack. */
	private static int cursorIndex = 0;
	/** The data tile that is being placed. */
	private static ColorPair selectedPiece = null;
	/** The board cell and direction of the cursor. */
	private static int cursorX = 0, cursorY = 0, rotation = 3;
	/** The number of rounds that have been played so far. */
	public static int round = 0;
	/** Indicates an extra turn after a color reached the maximum value. */
	private static boolean extraTurn = false;
	/** The focused high score entry. */
	private static int highScoreIndex = 0;
	/**
	 * Display names of the four save slots, persisted by saveSettings and shown on the load and
	 * save menus.
	 */
	private static String[] savedNames = new String[4];
	/** Set when no settings were stored yet. */
	private static boolean firstStart = false;
	/**
	 * Volume level read from the settings; 0 makes screen 1 choose the middle level instead.
	 */
	private static int savedLevel = 0;
	/**
	 * Current screen number; paint dispatches on it and only setScreen changes it.
	 */
	private static int screenState = 0;
	/**
	 * Images from guigfx.dat. This class uses entries 2 and 3 as the high score arrows and the
	 * width of entry 4 to size save names.
	 */
	private static Image[] guiImages = null;
	/**
	 * Logo drawn by drawLogo; its height also sets the top of the menu layouts.
	 */
	private static Image logo = null;
	private static Image logoGlow = null;
	private static Image titleImage = null;
	private static Image bgImage = null;
	/**
	 * Scoreboard used for multiplayer games; drawScoreboard takes scoreboard36 instead when
	 * playerCount is 1.
	 */
	private static Image scoreboard = null;
	private static Image scoreboard36 = null;    // scoreboard for 36 points
	private static Image borderTop = null;
	private static Image borderBottom = null;
	/**
	 * Message box background, drawn in two clipped halves by drawMessage.
	 */
	private static Image alertBox = null;
	private static Image rackImage = null;
	private static Image rackSoloImage = null;
	private static Image rackSelectionImage = null;
	private static Image arrowLeft = null;    // used in tutorial
	private static Image arrowRight = null;
	// board tiles
	private static Image[] boardTiles = null;
	/**
	 * Zoomed tile set that setZoom swaps into the BoardView.
	 */
	private static Image[] boardZoomTiles = null;
	/**
	 * Half-tile images indexed by color, drawn by drawRack.
	 */
	private static Image[] colorImages = null;
	/**
	 * View and model of the current game board; both are null outside a game.
	 */
	private static BoardView boardView = null;
	private static HexBoard boardModel = null;
	/**
	 * Slot whose name is being edited, or -1; it also restores the focus when returning to the
	 * setup screen.
	 */
	private static int menuSelection = -1;
	/**
	 * Last used save slot, or -1; used to focus that slot in the load and save menus.
	 */
	private static int saveSlot = -1;
	/**
	 * Heights of the title bar and the softkey bar, computed from the font line height in splash
	 * step 21.
	 */
	private static int topMargin = 0;
	private static int bottomMargin = 0;
	/**
	 * Spacing in pixels kept between screen edges, bars and panels.
	 */
	private static int margin = 2;
	/**
	 * Tile indexes passed to BoardView.drawTile for highlight frames. animFrame walks through all
	 * five entries during the line animation, and entries 1 and 2 mark the two halves while a tile
	 * is being placed.
	 */
	private static final int[] highlightOffsets = { 3 * 3, 3 * 3 + 1, 3 * 3 + 2, 3 * 3 + 1, 3 * 3 };
	/**
	 * Current index into highlightOffsets for the scored-line pulse.
	 */
	private static int animFrame = 0;
	/**
	 * High score table shown, from 0 to 3; the same table is addressed as playerCount - 1 in
	 * HighScores calls.
	 */
	private static int scoreboardRow = 0;
	/**
	 * Set after a successful loadGame so that setScreen(13) keeps the restored state instead of
	 * dealing a new game; setScreen clears it again.
	 */
	private static boolean loadedFromSave = false;
	/**
	 * Tutorial flag. levelIndex is the current tutorial step: it selects the text row and gates
	 * the special cases in the turn logic.
	 */
	private static boolean levelMode = false;
	private static int levelIndex = -1;
	/**
	 * Winner line and the x positions of the two banners scrolling on the winner screen.
	 */
	private static String winnerText;
	private static int congratsX = 0, winnerX = 0;
	/**
	 * Set by an app property; it chooses which formatted text the about screen shows.
	 */
	private static boolean noMobi = false;
	/**
	 * Graphics of the frame in progress. It is non-null only while paint runs, which lets paint
	 * ignore reentrant calls.
	 */
	private static Graphics graphics = null;
	/**
	 * Splash progress. Each paint loads the resource for splashStep, and the progress bar is
	 * splashStep * 240 / splashSteps pixels wide.
	 */
	private static int splashStep = 0;
	private static int splashSteps = 32;
	/**
	 * Frame counter cycling from 0 to 7; values below 4 form the visible half of every blink
	 * effect.
	 */
	private static int blinkCounter = 0;
	/**
	 * In-game state. Values with the top bit set have the board drawn first, and it is set to -1
	 * once a game is left.
	 */
	private static int gameState = 1;
	/**
	 * In-game state restored when the in-game menu is closed with back.
	 */
	private static int returnState = -1;
	/**
	 * State that the score overview (state 9) returns to on any key.
	 */
	private static int menuReturn = -1;
	/**
	 * True while left and right move the rack cursor; false while the player only browses the
	 * board.
	 */
	private static boolean cursorPieceMode = true;
	private static boolean zoomed = false;
	/**
	 * Position in the scored-line animation. colorRow is the tile half (0 or 1, 2 when done) and
	 * colorCol is the direction; it starts at -1 so that the first advance checks direction 0.
	 */
	private static int colorRow = 0;
	private static int colorCol = -1;
	/**
	 * Frame counter that paces the line animation and the wait after the rack slide.
	 */
	private static int frameCounter = 0;
	/**
	 * Set once the tutorial text has been scrolled to its end; only then is the continue softkey
	 * shown and accepted.
	 */
	private static boolean textRead = false;
	/**
	 * Wrapped lines of the pending message. paint draws them on top of the frame, then sleeps on
	 * the next frame before clearing them.
	 */
	private static Vector messageLines = null;
	/**
	 * X position of the 8-pixel window through which the logo glow shows.
	 */
	private static int logoShift = 0;
	/**
	 * Vertical offset of rack tiles sliding into place. It is cut to three quarters each frame
	 * until integer math reaches 0.
	 */
	private static int rackOffsetY = 0;
	/**
	 * Bar color for each of the six colors, indexed like colorValues.
	 */
	private static final int[] colorPalette = {
			0x00EE0000, 0x0000DD00, 0x000077FF, 0x00FF8800, 0x00FFFF00, 0x00AA00BB
	};
	/**
	 * computeScrollSteps sets scrollOffset to the sum 1 + 2 + ... + n and scrollStep to n. The
	 * draw methods then subtract n, n-1 and so on, so the offset ends at exactly 0 with slowing
	 * steps.
	 */
	private static int scrollOffset = 0;
	private static int scrollStep = 0;
	/**
	 * Index of the first ranking row shown; hasMoreRanks tells whether more rows are below.
	 */
	private static int rankingScroll = 0;
	private static boolean hasMoreRanks = false;
	/**
	 * Horizontal offset of the scrolling background; drawBackground keeps it between -w and 0.
	 */
	private static int bgOffset = 0;

	/**
	 * Steps the sound mode by n and wraps it both ways within 0 to 1, so a step of +1 or -1 simply
	 * toggles the mode.
	 */
	private static void stepSoundMode(int n) {
		soundMode += n;
		if (soundMode > 1)
			soundMode = 0;
		if (soundMode < 0)
			soundMode = 1;
		// Outside a game the new mode is only stored; it is applied on the next game start or
		// setting change in a game.
		if (screenState == 13) {
			// in game: apply the new sound mode immediately
			applyOptions();
		}
	}

	/** Applies the selected sound mode and starts a random in-game track. */
	private static void applyOptions() {
		// The current track is stopped before a new one is picked from the range 1 to 3.
		Navigator.setMode(soundMode);
		Navigator.stop();
		Navigator.playRandomInRange(1, 3);
	}

	/** instantiates the Canvas which handles its own rendering.
	 * @param midlet accessor to the Ingenious MIDlet. */
	public IngeniousCanvas(Ingenious midlet) {
		// Full screen mode lets the fixed 240x320 drawing cover the whole display.
		super();
		IngeniousCanvas.midlet = midlet;
		super.setFullScreenMode(true);
		// A failure to load the texts is only logged, and construction continues.
		try {
			Localization.load(Localization.language);
		} catch (IOException e) {
			System.out.println("loading texts failed");
		}
		// determine whether the menu item is shown or not
		if ((midlet.getAppProperty("XozMoreEnable") != null && midlet.getAppProperty("XozMoreFMD") == null)
				|| (midlet.getAppProperty("XozMoreFMD") != null && midlet.getAppProperty("XozMoreURL") != null
				&& !midlet.getAppProperty("XozMoreURL").equals("GMGL")))
		{
			// Reached only when the property test above passes; otherwise moreLabel stays null and
			// the entry is hidden. A missing label property falls back to a localized string.
			if (midlet.getAppProperty("XozMoreLabel") != null)
				moreLabel = midlet.getAppProperty("XozMoreLabel");
			else
				moreLabel = Localization.getString(1);
			// Without a URL property, the default link is used with one more query parameter.
			if (midlet.getAppProperty("XozMoreURL") != null)
				moreUrl = midlet.getAppProperty("XozMoreURL");
			else
				moreUrl = (defaultUrl + "&m=1");
		}
		// The mere presence of this property selects the alternative about text.
		if (null != midlet.getAppProperty("XozNoMobi")) {
			noMobi = true;
		}
		// KeyInput needs the canvas before the first key event, and Navigator gets the MIDlet
		// here. Heavier loading happens later on screen 0.
		KeyInput.setCanvas(this);
		Navigator.init(midlet, 4, 6);
		// everything else is loaded while the splash screen is shown
	}

	/** loads an image from a file.
	 * @param path the location of the image within the jar file.
	 * @return the image, or null if it could not be loaded. */
	private static Image loadImage(String path) {
		// Any exception, including a missing resource, is swallowed and turned into null.
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** loads one or more images from a .dat file.
	 * @param path the location of the .dat file within the jar file.
	 * @return an array of zero or more images, or null if loading failed early. */
	private static Image[] loadImages(String path) {
		Image[] images = null;
		try {
			// The .dat layout is a short image count, then one short byte length per PNG, then the
			// PNG data back to back.
			DataInputStream in = new DataInputStream(Ingenious.instance.getClass().getResourceAsStream(path));
			int count = in.readShort();
			// All lengths are read first so that one buffer, sized to the largest image, can be
			// reused for every image.
			int[] pngLen = new int[count];
			images = new Image[count];
			int maxLen = 0;
			for (int k = 0; k < count; k++) {
				pngLen[k] = in.readShort();
				if (pngLen[k] > maxLen)
					maxLen = pngLen[k];
			}
			byte[] buf = new byte[maxLen];
			for (int k = 0; k < pngLen.length; k++) {
				int offset = 0;
				int r;
				// read may return fewer bytes than asked, so it loops until the image is complete
				// or the stream ends.
				do {
					r = in.read(buf, offset, pngLen[k] - offset);
					offset += r;
				} while ((r != -1) && (offset < pngLen[k]));
				// Only the first pngLen[k] bytes are decoded, so bytes left in buf from a longer
				// earlier image do not matter.
				images[k] = Image.createImage(buf, 0, pngLen[k]);
			}
			in.close();
			// Asks the VM to collect the temporary buffers right after a large load.
			System.gc();
		} catch (Exception e) {
		}
		// After a failure the result is null if the header could not be read; otherwise it is a
		// partly filled array with null entries for the images not read.
		return images;
	}

	/**
	 * Key events are only forwarded to KeyInput; paint polls the results once per frame.
	 */
	public final void keyPressed(int what) {
		KeyInput.keyPressed(what);
	}

	public final void keyReleased(int what) {
		KeyInput.keyReleased(what);
	}

	// ************************************************************************
	// --- State Persistence Related Methods ----------------------------------
	// ************************************************************************

	/** Serializes the remaining data tiles.
	 * @param dos the stream to write to. */
	private static void writePieces(DataOutputStream dos) throws IOException {
		// Format: a short count followed by two bytes per tile; readPieces reads it back in the
		// same way. The full pool of 120 tiles fits easily.
		dos.writeShort(pieces.size());
		for (int k = 0; k < pieces.size(); k++) {
			ColorPair p = (ColorPair)pieces.elementAt(k);
			dos.writeByte(p.first);
			dos.writeByte(p.second);
		}
	}

	/** Deserializes all of the remaining data tiles.
	 * @param dis the stream to read from. */
	private static void readPieces(DataInputStream dis) throws IOException {
		// The pool is cleared first, so a load replaces the pool instead of adding to it.
		pieces.removeAllElements();
		int count = dis.readShort();
		for (int k = 0; k < count; k++) {
			byte first = dis.readByte();
			byte second = dis.readByte();
			ColorPair p = new ColorPair(first, second);
			pieces.addElement(p);
		}
	}

	/** Fills the pool with the full set of data tiles. */
	private static void fillPieces() {
		// Five copies of each of the 6 doubles (30) plus six copies of each of the 15 mixed pairs
		// with j < k (90) make 120 tiles. They are appended without clearing; setScreen empties
		// the pool when a game is left.
		for (int i = 0; i < 5; i++)
			for (int j = 0; j <= 5; j++)
				pieces.addElement(new ColorPair(j, j));
		for (int i = 0; i < 6; i++)
			for (int j = 0; j <= 5; j++)
				for (int k = j + 1; k <= 5; k++)
					pieces.addElement(new ColorPair(j, k));
	}

	/** Takes a random data tile from the pool.
	 * @return the data tile, or null if the pool is empty. */
	private static ColorPair takePiece() {
		ColorPair p;
		if (pieces.size() > 0) {
			// The index is taken modulo the pool size, and removing the element means each tile is
			// handed out only once.
			int k = Math.abs(random.nextInt()) % pieces.size();
			p = (ColorPair)pieces.elementAt(k);
			pieces.removeElementAt(k);
		} else
			p = null;
		return p;
	}

	/**
	 * Writes the rack width, then 4 rows of that width. Each tile is written as its two color
	 * bytes, and an empty position as the single marker byte 0xFF.
	 */
	private static void writeGrid(DataOutputStream dos) throws IOException {
		dos.writeShort(gridWidth);
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < gridWidth; x++) {
				ColorPair p;
				if ((p = grid[y][x]) != null) {
					dos.writeByte(p.first);
					dos.writeByte(p.second);
				} else
					dos.writeByte(0xFF);
			}
		}
	}

	private static void readGrid(DataInputStream dis) throws IOException {
		// The racks are sized from the stored width, so solo saves (width 1) and multiplayer saves
		// (width 6) both load.
		gridWidth = dis.readShort();
		grid = new ColorPair[4][gridWidth];
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < gridWidth; x++) {
				byte b1;
				// The marker 0xFF reads back as byte -1, which no color index equals, so it can
				// only mean an empty position.
				if ((b1 = dis.readByte()) != -1) {
					byte b2 = dis.readByte();
					grid[y][x] = new ColorPair(b1, b2);
				} else
					grid[y][x] = null;
			}
		}
	}

	/** Allocates the racks and fills them with random data tiles from the pool.
	 * @param size the length of a rack. */
	private static void initGrid(int size) {
		// Only enabled slots get tiles; the racks of Off slots stay all null.
		gridWidth = size;
		grid = new ColorPair[4][gridWidth];
		for (int y = 0; y < 4; y++) {
			if (playerTypes[y] != 0)
				for (int x = 0; x < gridWidth; x++)
					grid[y][x] = takePiece();
		}
		if (!levelMode)
			return;
		// the tutorial needs a tile with color 1 on both halves in the first rack
		int found = 0;
		// If the first rack has no double of color 1, position 2 is overwritten with one.
		for (int x = 0; x < gridWidth; x++) {
			if (grid[0][x].first == 1 && grid[0][x].second == 1) {
				found = 1;
				break;
			}
		}
		if (0 == found) {
			grid[0][2] = new ColorPair(1, 1);
		}
	}

	/** Replenishes all empty positions in the current rack with random data tiles from the pool. */
	private static void fillEmptyCells() {
		// takePiece returns null once the pool is empty, so positions can stay empty near the end
		// of the game.
		for (int x = 0; x < gridWidth; x++) {
			if (grid[rackIndex][x] == null) {
				grid[rackIndex][x] = takePiece();
			}
		}
	}

	/** Replaces the current rack contents with random data tiles from the pool, and puts the
	 * discarded ones back into the pool. */
	private static void refillRack() {
		// All new tiles are drawn before the old ones go back, so the player cannot draw back the
		// tiles just discarded. Example: with 3 tiles left in the pool, a rack of 6 gets 3 tiles
		// and 3 empty positions, and then all 6 old tiles return to the pool.
		ColorPair[] temp = new ColorPair[gridWidth];
		for (int x = 0; x < gridWidth; x++) {
			temp[x] = grid[rackIndex][x];
			grid[rackIndex][x] = takePiece();
		}
		for (int x = 0; x < gridWidth; x++)
			if (temp[x] != null) {
				pieces.addElement(temp[x]);
			}
	}

	/** Finds the first data tile position in the current rack.
	 * @return the first occupied position, or -1 if the rack is empty. */
	private static int firstFilledSlot() {
		// The scan is used both to place the cursor at the start of a turn and, in scoreTile, to
		// test whether the rack still holds a tile.
		for (int x = 0; x < gridWidth; x++) {
			if (grid[rackIndex][x] != null) {
				return x;
			}
		}
		return -1;
	}

	/** Computes the colors with the lowest points for a specific slot.
	 * @param slot the 0-3 slot index.
	 * @return An array of up to 6 color indices, padded with -4. */
	public static byte[] minValues(int slot) {
		// 37 is above the largest possible value of 36, so the first color always lowers it.
		byte min = 37;
		for (int i = 0; i < 6; i++) {
			if (colorValues[slot][i] < min) {
				min = colorValues[slot][i];
			}
		}
		byte[] table = new byte[6];
		for (int i = 0; i < 6; i++) {
			// -4 marks unused entries, and callers stop at the first one. Example: points
			// {3,1,5,1,9,2} give the minimum 1 and the table {1,3,-4,-4,-4,-4}.
			table[i] = -4;
		}
		int n = 0;
		for (int i = 0; i < 6; i++) {
			if (colorValues[slot][i] == min) {
				table[n++] = (byte)i;
			}
		}
		return table;
	}

	/** Saves all player settings of the current game.
	 * @param dos the output stream to write to. */
	private static void writeSettings(DataOutputStream dos) throws IOException {
		// For each slot: type byte, UTF name and six point bytes, then the current slot and the
		// round. readSettings reads the same order.
		for (int k = 0; k < 4; k++) {
			dos.writeByte(playerTypes[k]);
			dos.writeUTF(playerNames[k]);
			for (int l = 0; l < 6; l++) {
				dos.writeByte(colorValues[k][l]);
			}
		}
		dos.writeByte(rackIndex);
		dos.writeShort(round);
	}

	/** Loads all player settings of a saved game.
	 * @param dis the input stream to read from. */
	private static void readSettings(DataInputStream dis) throws IOException {
		// A fresh array is allocated, so the loaded points do not share storage with the previous
		// game.
		colorValues = new byte[4][6];
		for (int k = 0; k < 4; k++) {
			playerTypes[k] = dis.readByte();
			playerNames[k] = dis.readUTF();
			for (int l = 0; l < 6; l++) {
				colorValues[k][l] = dis.readByte();
			}
		}
		rackIndex = dis.readByte();
		round = dis.readShort();
	}

	/** Selects the next player and starts a new turn. */
	private static void nextTurn() {
		// With one player, slot 0 plays every turn and each turn counts as a round, except an
		// extra turn. With more players and no extra turn, the loop advances to the next enabled
		// slot and counts a new round whenever it wraps past slot 3.
		boolean newRound = false;
		if (playerCount == 1) {
			// single player: just count our turns
			rackIndex = 0;
			if (!extraTurn)
				round++;
		} else if (!extraTurn) {
			// A new game sets rackIndex to 4, so this first step wraps to slot 0, sets round to 1
			// and marks a new round, which leads to the round score screen.
			do {
				rackIndex++;
				if (rackIndex >= 4) {
					newRound = true;
					rackIndex = 0;
					round++;
				}
				// find next occupied slot
			} while (playerTypes[rackIndex] == 0);
		} else if (!loadedFromSave) {
			// An extra turn keeps the same slot and is announced with a sound and a message,
			// except right after loading. Loading sets extraTurn only so that the saved slot
			// resumes.
			Navigator.playSound(8);
			showMessage(Localization.getString(2));
		}
		// Every turn starts in rack mode with the cursor on the first tile, the board cursor on
		// the center cell and the whole board shown unzoomed.
		extraTurn = false;
		cursorPieceMode = true;
		cursorIndex = firstFilledSlot();
		selectedPiece = grid[rackIndex][cursorIndex];
		cursorX = boardModel.side / 2;
		cursorY = boardModel.side / 2;
		setZoom(false);
		// Solo games go straight to rack selection. At a new round, tutorial steps -1 and 8 show
		// text and other games show the round scores. Within a round, tutorial steps 6, 13 and 14
		// show text; otherwise humans select a tile and computers get the announcement state.
		enterState(playerCount == 1 ? 0x80000002 :
				newRound ?
						(levelMode && (levelIndex == -1 || levelIndex == 8)) ? 0 : 1 :
						(levelMode && (levelIndex == 6 || levelIndex == 13 || levelIndex == 14)) ? 0 :
								playerTypes[rackIndex] == 1 ? 0x80000002 : 0x80000006);
	}

	/** Adds the points of the data tile that was just placed to the current player. */
	private static void scoreTile() {
		// first half
		int pos = boardModel.indexOf(cursorX, cursorY);
		// Each half is scored from its own cell with HexBoard.countRun. The second half is passed
		// the opposite direction, (rotation + 3) % 6, together with its own final argument.
		int count = boardModel.countRun(pos, selectedPiece.first, rotation, 0);
		byte values = colorValues[rackIndex][selectedPiece.first];
		// Points are capped at maxValue; for example 16 + 4 with a maximum of 18 stores 18.
		colorValues[rackIndex][selectedPiece.first] = (byte)Math.min(maxValue, values + count);
		// Crossing the maximum with this half earns an extra turn, but only if the rack still
		// holds a tile. A color already at the maximum does not count again; for example 16 + 3
		// crosses and 18 + 2 does not.
		if (values < maxValue && values + count >= maxValue) {
			if (firstFilledSlot() != -1) {
				extraTurn = true;
			}
		}
		// second half
		pos = boardModel.neighbor(pos, rotation);
		// The same cap and extra-turn rule apply to the second half. If both halves cross, the
		// flag is simply set twice.
		count = boardModel.countRun(pos, selectedPiece.second, (rotation + 3) % 6, 1);
		values = colorValues[rackIndex][selectedPiece.second];
		colorValues[rackIndex][selectedPiece.second] = (byte)Math.min(maxValue, values + count);
		if (values < maxValue && values + count >= maxValue) {
			if (firstFilledSlot() != -1) {
				extraTurn = true;
			}
		}
	}

	/** Sorts the slots by their ranking, best first. */
	public static void sortRanking() {
		// Bubble sort over the four slot indices; three passes are enough for four items. A swap
		// happens when the earlier slot compares worse, so the best slot ends first.
		for (int k = 0; k < 4; k++)
			ranking[k] = k;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (compareScores(colorValues[ranking[j]], colorValues[ranking[j + 1]]) == -1) {
					int t = ranking[j];
					ranking[j] = ranking[j + 1];
					ranking[j + 1] = t;
				}
			}
		}
	}

	// checks whether p1 has a better ranking than p2
	public static int compareScores(byte[] p1, byte[] p2) {
		// compare the points in ascending order
		int[] h1 = new int[6];
		// Each player's six color indices are insertion-sorted by points into h1 and h2. h1[0] and
		// h2[0] start as 0 through array initialization, so color 0 is already the first sorted
		// entry when k starts at 1.
		int[] h2 = new int[6];
		for (int k = 1; k < 6; k++) {
			int l;
			// sort the first player: find insertion point
			for (l = 0; l < k && p1[k] >= p1[h1[l]]; l++)
				;
			// insert
			for (int m = k; m > l; m--) {
				h1[m] = h1[m - 1];
			}
			h1[l] = k;
			// sort the second player: find insertion point
			for (l = 0; l < k && p2[k] >= p2[h2[l]]; l++)
				;
			// insert
			for (int m = k; m > l; m--) {
				h2[m] = h2[m - 1];
			}
			h2[l] = k;
		}
		// The sorted values are compared from the weakest color up, and the first difference
		// decides: 1 means p1 is better, -1 worse, 0 equal. Example: sorted {3,4,...} against
		// {3,5,...} returns -1 at the second position.
		for (int k = 0; k < 6; k++) {
			if (p1[h1[k]] > p2[h2[k]])
				return 1;
			else if (p1[h1[k]] < p2[h2[k]])
				return -1;
		}
		return 0;
	}

	/** Assigns the player names and computer players in accordance with enabled slots. */
	private static void setupColors() {
		// Computer slots get numbered labels in slot order. For example, types {1,2,0,3} give the
		// human's name, computer label 1, nothing, and computer label 2.
		int name = 1;
		playerCount = 0;
		for (int k = 0; k < 4; k++) {
			if (playerTypes[k] != 0) {
				slotNames[k] = playerTypes[k] == 1 ? playerNames[k] :
						Localization.getFormatted(0, Integer.toString(name++));
				playerCount++;
			}
			// Types 2, 3 and 4 map to AiPlayer levels 0, 1 and 2. Human and Off slots keep
			// whatever AI entry they had, which is null after a game was left.
			if (playerTypes[k] == 2)
				computerPlayers[k] = new AiPlayer(k, 0);
			else if (playerTypes[k] == 3)
				computerPlayers[k] = new AiPlayer(k, 1);
			else if (playerTypes[k] == 4)
				computerPlayers[k] = new AiPlayer(k, 2);
		}
		// The cap depends on the number of enabled slots counted just above, so setupColors must
		// run before any scoring.
		maxValue = playerCount == 1 ? 36 : 18;
	}

	/** Determines the high score rank of a human player. */
	private static void enterHighScore(int k) {
		// Only human slots are recorded. A copy of the points is sorted ascending with a bubble
		// sort, so colorValues stays untouched.
		if (playerTypes[k] == 1) {
			byte[] tmp = new byte[6];
			System.arraycopy(colorValues[k], 0, tmp, 0, 6);
			// sort points ascending
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 5; j++) {
					if (tmp[j] > tmp[j + 1]) {
						byte t = tmp[j];
						tmp[j] = tmp[j + 1];
						tmp[j + 1] = t;
					}
				}
			}
			// The table index playerCount - 1 keeps a separate table for each player count. A
			// result of -1 (no entry) becomes 0 so that the focus stays valid.
			highScoreIndex = HighScores.insert(playerCount - 1, playerNames[k], tmp);
			if (highScoreIndex == -1)
				highScoreIndex = 0;
		}
	}

	/** Saves the current game.
	 * @param slot the 0-based save slot number.
	 * @return whether the operation succeeded. */
	private static boolean saveGame(int slot) {
		// Order: pool, racks, settings, board; loadGame reads them in the same order. Any
		// exception or a failed record write returns false before the slot name is updated.
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			writePieces(dos);
			writeGrid(dos);
			writeSettings(dos);
			boardModel.save(dos);
			byte[] data = os.toByteArray();
			dos.close();
			if (!ColorPair.saveRecord("IngeniousGS" + slot, data))
				return false;
			buildSaveName(slot);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** Builds the save game slot name from the player names and the round,
	 * shortening the names until it fits the screen. */
	private static void buildSaveName(int k) {
		// Starts from the longest enabled name. Names longer than the current width are cut with a
		// trailing dot, and the width drops by one each pass until the line fits.
		int width = 0;
		for (int i = 0; i < 4; i++) {
			if (playerTypes[i] != 0 && slotNames[i].length() > width)
				width = slotNames[i].length();
		}
		StringBuffer buf = new StringBuffer();
		while (true) {
			buf.setLength(0);
			for (int i = 0; i < 4; i++) {
				if (playerTypes[i] != 0) {
					if (buf.length() > 0)
						buf.append(", ");
					if (slotNames[i].length() > width)
						buf.append(slotNames[i].substring(0, width)).append('.');
					else
						buf.append(slotNames[i]);
				}
			}
			buf.append(Localization.getFormatted(1, Integer.toString(round)));
			// The fit test runs after the width was lowered but checks the text built with the
			// previous width, so the first pass always tries full names. The loop also stops when
			// the width reaches 0.
			if (--width <= 0)
				break;
			// The available width is the screen minus three gui image widths.
			if (font.textWidth(buf.toString()) <= 240 - 3 * guiImages[4].getWidth())
				break;
		}
		// Stores the name and refreshes all save-slot labels, which load and save menus share.
		savedNames[k] = buf.toString();
		drawSavedNames();
	}

	/** Recovers a previously saved game slot.
	 * @param slot the 0-based save slot number.
	 * @return whether the operation succeeded. */
	private static boolean loadGame(int slot) {
		try {
			// A missing record returns false. The reads mirror saveGame, and HexBoard rebuilds
			// itself from the rest of the stream.
			byte[] data = ColorPair.loadRecord("IngeniousGS" + slot);
			if (data == null)
				return false;
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			readPieces(dis);
			readGrid(dis);
			readSettings(dis);
			boardModel = new HexBoard(dis);
			dis.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** Saves the save slot names, player names and global settings. */
	public static void saveSettings() {
		// Format: four save names, four name and type pairs, the volume level and the sound mode.
		// Splash step 19 reads the same order, and any failure here is ignored.
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			for (int k = 0; k < 4; k++)
				dos.writeUTF(savedNames[k]);
			for (int k = 0; k < 4; k++) {
				dos.writeUTF(playerNames[k]);
				dos.writeByte(playerTypes[k]);
			}
			dos.writeByte(Navigator.getEffectiveLevel());
			dos.writeByte(soundMode);
			byte[] data = os.toByteArray();
			dos.close();
			ColorPair.saveRecord("IngeniousSettings", data);
		} catch (Exception e) {
		}
	}

	// ************************************************************************
	// --- UI Related Methods -------------------------------------------------
	// ************************************************************************

	/** Switches the active screen, after freeing resources of the previous one. */
	private static void setScreen(int next) {
		// The loop exists so that screen 14 can redirect to 15 with continue; every other path
		// returns after one pass. On that second pass the cleanup for the old screen runs again.
		while (true) {
			switch (screenState) {
				// Leaving the title drops its image and builds the two option labels from the
				// current volume and sound mode.
				case 4:    // title
					titleImage = null;
					Softkeys.setLabel(0x08000004, Localization.getFormatted(3, Localization.getRow(0)[Navigator.getEffectiveLevel()]));
					Softkeys.setLabel(0x08000005, Localization.getFormatted(4, Localization.getRow(1)[soundMode]));
					break;
				case 13:    // game
					// Leaving a game frees the pool, racks, board, view and AIs, and sets
					// gameState to -1.
					pieces.removeAllElements();
					grid = null;
					boardModel = null;
					boardView = null;
					for (int k = 0; k < 4; k++)
						computerPlayers[k] = null;
					Navigator.setMode(2);
					gameState = -1;
					break;
				case 14:    // winner
					titleImage = null;
					break;
				default:
					break;
			}
			switch (next) {
				case 4:
					titleImage = loadImage("/title.jpg");
					Navigator.switchTo(0, true);
					break;
				case 5:
					// Menu items are laid out between the logo and the softkey bar.
					Softkeys.setLayout(logo.getHeight() + 2 * margin, 320 - bottomMargin - margin);
					if (moreLabel != null)
						Softkeys.setItems(new int[]{ 29, 8, 3, 7, 28, 27 });
					else
						Softkeys.setItems(new int[]{ 29, 8, 3, 7, 27 });
					Navigator.switchTo(0, true);
					break;
				case 6:
					Softkeys.setItems(new int[]{ 0x08000004, 0x08000005 });
					break;
				case 7:
					Softkeys.setTitle(Localization.getString(3));
					break;
				case 8:
					Softkeys.setTitle(Localization.getString(4));
					break;
				case 9:
					Softkeys.setLayout(logo.getHeight() + 2 * margin, 320 - bottomMargin - margin);
					Softkeys.setItems(new int[]{ 13, 14, 0x08000009, 0x0800000A, 0x0800000B, 0x0800000C });
					for (int k = 0; k < 4; k++)
						drawSlot(k);
					if (menuSelection != -1)
						Softkeys.focus(0x08000009 + menuSelection);
					break;
				case 10:
					KeyInput.reset(playerNames[menuSelection], 10, 0);
					break;
				case 11:
					Softkeys.setItems(new int[]{ 18, 19, 20, 21 });
					if (saveSlot != -1)
						Softkeys.focus(18 + saveSlot);
					break;
				case 12: {
					// Coming from another screen shows the table for the last player count.
					// Re-entering from the left and right keys keeps the table but focuses the
					// first entry.
					if (screenState != 12) {
						scoreboardRow = Math.max(0, playerCount - 1);
					} else {
						highScoreIndex = 0;
					}
					Softkeys.setLayout(topMargin + margin, 320 - bottomMargin - margin - font.lineHeight);
					StringBuffer buf = new StringBuffer(30);
					// One label per table entry: place, name and the first stored value of its
					// record.
					for (int k = 0; k < HighScores.count; k++) {
						buf.setLength(0);
						buf.append(k + 1).append(". ").append(HighScores.names[scoreboardRow][k]).append(" ... ");
						buf.append(HighScores.records[scoreboardRow][k][0]);
						Softkeys.setLabel(k + 22, buf.toString());
					}
					Softkeys.setItems(new int[]{ 22, 23, 24, 25, 26 });
					Softkeys.focus(22 + highScoreIndex);
					break;
				}
				case 13: {
					// A new game resets the points, sets up the players, fills the pool and deals
					// racks of 6 (1 for solo). It picks the board fill by player count and sets
					// rackIndex to 4 so that nextTurn wraps to slot 0 and round 1.
					if (!loadedFromSave) {
						colorValues = new byte[4][6];
						setupColors();
						fillPieces();
						initGrid(playerCount > 1 ? 6 : 1);
						int board;
						switch (playerCount) {
							case 3:
								board = HexBoard.BORDER;
								break;
							case 4:
								board = HexBoard.DELETED;
								break;
							default:
								board = HexBoard.EMPTY;
								break;
						}
						boardModel = new HexBoard(7, (byte)board);
						rackIndex = 4;
						round = 0;
						extraTurn = false;
					} else {
						// For a loaded game, extraTurn makes nextTurn keep the saved slot and
						// round instead of advancing.
						setupColors();
						extraTurn = true;
					}
					// The view covers the full width between the title bar and the softkey bar.
					boardView = new BoardView(boardModel);
					boardView.originX = 0;
					boardView.originY = topMargin;
					boardView.clipWidth = 240;
					boardView.clipHeight = 320 - topMargin - bottomMargin;
					nextTurn();
					applyOptions();
					loadedFromSave = false;
					break;
				}
				case 14:
					// the title image serves as the background for this screen
					titleImage = loadImage("/title.jpg");
					// Each human slot is offered to the high score table before the ranking is
					// computed.
					for (int k = 0; k < 4; k++) {
						enterHighScore(k);
					}
					sortRanking();
					// A human winner keeps this screen with both banners starting off the right
					// edge. Otherwise a different sound plays and the loop redirects to screen 15.
					if (playerTypes[ranking[0]] == 1) {
						Navigator.playSound(8);
						winnerText = Localization.getFormatted(7, slotNames[ranking[0]]);
						congratsX = 240;
						winnerX = 3 * 120;
						logoShift = 0;
						break;
					}
					Navigator.playSound(9);
					next = 15;
					continue;
				case 15:
					// Each name gets its place number, stopping at the first Off slot in ranking
					// order.
					for (int i = 0; i < 4 && playerTypes[ranking[i]] != 0; i++)
						slotNames[ranking[i]] = (i + 1) + ". " + slotNames[ranking[i]];
					// Starts the ranking slide over the height between the bars.
					computeScrollSteps(320 - topMargin - bottomMargin);
					break;
				case 16:
					// Solo games record slot 0 directly.
					enterHighScore(0);
					Navigator.playSound(8);
					break;
				case 17:
					Softkeys.setLayout(0, 320 - bottomMargin - margin);
					Softkeys.setTitle(Localization.getString(5));
					break;
				case 18:
					Softkeys.setLayout(0, 320 - bottomMargin - margin);
					Softkeys.setTitle(Localization.getString(6));
					break;
				case 19:
					Softkeys.setLayout(0, 320 - bottomMargin - margin);
					Softkeys.setTitle(Localization.getString(7));
					break;
				case 20:
					// Name entry starts with the name of the slot chosen on the game over screen.
					KeyInput.reset(playerNames[rackIndex], 10, 0);
					break;
				case 21:
					Softkeys.setLayout(0, 320 - bottomMargin - margin);
					if (noMobi)
						Softkeys.setTitle(Localization.getFormatted(5, midlet.getAppProperty("MIDlet-Version")));
					else
						Softkeys.setTitle(Localization.getFormatted(6, midlet.getAppProperty("MIDlet-Version")));
					break;
				case 22:
					Softkeys.setLayout(logo.getHeight() + 2 * margin, 320 - bottomMargin - margin);
					Softkeys.setItems(new int[]{ 0, 1, 2 });
					Navigator.switchTo(0, true);
					break;
				default:
					break;
			}
			screenState = next;
			return;
		}
	}

	/**
	 * Human slots show their name, all other slots the row-2 label for their type.
	 */
	private static void drawSlot(int k) {
		String name;
		int mode = playerTypes[k];
		name = mode == 1 ? playerNames[k] : Localization.getRow(2)[mode];
		Softkeys.setLabel(k + 0x08000009, (k + 1) + ". " + name);
	}

	/**
	 * Example with height 10: steps 1, 2, 3, 4 bring the offset to 10 and stop, leaving scrollStep
	 * at 4. The draw methods then slide by 4, 3, 2, 1 back to 0.
	 */
	private static void computeScrollSteps(int height) {
		scrollStep = 0;
		scrollOffset = 0;
		do {
			scrollStep++;
		} while ((scrollOffset += scrollStep) < height);
	}

	/** Displays the save slot names on the menu items for selecting a save slot. */
	private static void drawSavedNames() {
		// Item ids 18 to 21 hold the four save slots, labeled with the slot number and the stored
		// name.
		for (int i = 0; i < 4; i++)
			Softkeys.setLabel(i + 18, (i + 1) + ". " + savedNames[i]);
	}

	/**
	 * For the two option items, Softkeys.action 2 lowers and 5 raises the value; any other action
	 * only refreshes the label.
	 */
	private static void handleMenu(int selection) {
		switch (selection) {
			case 6:
				Navigator.playNext();
				break;
			case 0x08000004:    // volume
				if (Softkeys.action == 2) {
					Navigator.levelDown();
				} else if (Softkeys.action == 5) {
					Navigator.levelUp();
				}
				Softkeys.setLabel(0x08000004, Localization.getFormatted(3, Localization.getRow(0)[Navigator.getEffectiveLevel()]));
				break;
			case 0x08000005:    // sound mode
				if (Softkeys.action == 2) {
					stepSoundMode(-1);
				} else if (Softkeys.action == 5) {
					stepSoundMode(+1);
				}
				Softkeys.setLabel(0x08000005, Localization.getFormatted(4, Localization.getRow(1)[soundMode]));
				break;
			default:
				break;
		}
	}

	// tutorial support
	private static void setLevelFlags() {
		// Slot 0 keeps its type, slot 1 becomes the first computer level and slots 2 and 3 are
		// turned off. levelIndex is -1 so that the first text step becomes 0.
		levelMode = true;
		levelIndex = -1;
		// force a game against one computer player
		playerTypes[1] = 2;
		playerTypes[2] = 0;
		playerTypes[3] = 0;
	}

	/** Renders the Canvas and handles the current screen.
	 * Recursive calls are ignored while a frame is being rendered. */
	public final void paint(Graphics g) {
		// Guards against a nested paint while a frame is being drawn; graphics is cleared again at
		// the end.
		if (graphics != null)
			return;
		graphics = g;
		// blinkCounter cycles from 0 to 7; below 4 the blinking elements are drawn.
		if (++blinkCounter >= 8) {
			blinkCounter = 0;
		}
		// A message drawn on the last frame stays visible while this frame sleeps, 1 s plus 0.5 s
		// per extra line, before it is dropped. For example, 3 lines wait 2 s.
		if (messageLines != null) {
			try {
				Thread.sleep(1000 + (messageLines.size() - 1) * 500);
			} catch (Exception e) {
			}
			messageLines = null;
		}
		graphics = g;
		switch (screenState) {
			case 0: {
				// splash screen, loading one resource per frame
				String text = Localization.getString(8);
				graphics.setColor(0x00000000);
				graphics.fillRect(0, 0, 240, 320);
				if (font != null && text != null) {
					font.drawText(graphics, text, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
				}
				graphics.setColor(0x00FF0000);
				// Progress bar along the bottom edge; at step 16 of 32 it is 120 pixels wide.
				graphics.fillRect(0, 318, splashStep * 240 / splashSteps, 2);
				switch (splashStep) {
					case 0:
						fontPlain = new TextRenderer(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0x00FFFFFF, 2, 0);
						font = new TextRenderer(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0x00FFFFFF, 2, 0);
						fontLarge = new TextRenderer(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE, 0x00FFFFFF, 2, 0);
						break;
					case 1:
						break;
					case 2:
						guiImages = loadImages("/guigfx.dat");
						break;
					case 3:
						boardTiles = loadImages("/tiles.dat");
						break;
					case 4:
						boardZoomTiles = loadImages("/tileszoom.dat");
						break;
					case 5:
						scoreboard = loadImage("/scoreboard.png");
						break;
					case 6:
						scoreboard36 = loadImage("/scoreboard_36.png");
						break;
					case 7:
						borderTop = loadImage("/border_top.png");
						break;
					case 8:
						borderBottom = loadImage("/border_bottom.png");
						break;
					case 9:
						bgImage = loadImage("/bg.png");
						break;
					case 10:
						logo = loadImage("/logo.png");
						break;
					case 11:
						logoGlow = loadImage("/logo_glow.png");
						break;
					case 12:
						colorImages = loadImages("/colors.dat");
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
						alertBox = loadImage("/alert_box.png");
						break;
					case 17:
						arrowLeft = loadImage("/tutorial_arrows1.png");
						break;
					case 18:
						arrowRight = loadImage("/tutorial_arrows2.png");
						break;
					case 19:
						playerNames = new String[]{
								Localization.getFormatted(2, "1"),
								Localization.getFormatted(2, "2"),
								Localization.getFormatted(2, "3"),
								Localization.getFormatted(2, "4"),
						};
						try {
							// A missing or short settings record throws and lands in the catch,
							// which sets default save names and the first-start flag.
							byte[] data = ColorPair.loadRecord("IngeniousSettings");
							DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
							for (int k = 0; k < 4; k++)
								savedNames[k] = dis.readUTF();
							for (int k = 0; k < 4; k++) {
								playerNames[k] = dis.readUTF();
								playerTypes[k] = dis.readByte();
							}
							savedLevel = dis.readByte();
							soundMode = dis.readByte();
							dis.close();
						} catch (Exception e) {
							// no settings stored yet
							for (int k = 0; k < 4; k++)
								savedNames[k] = Localization.getString(0);
							firstStart = true;
						}
						break;
					case 20:
						HighScores.init(4, 5);
						HighScores.load();
						break;
					case 21: {
						// The empty strings and the optional extra label keep every position in
						// this table fixed, whether or not the extra entry exists.
						String[] labels = {
								Localization.getString(9), Localization.getString(10), Localization.getString(11),
								Localization.getString(12), "", "", Localization.getString(13), Localization.getString(14),
								Localization.getString(15), "", "", "", "", Localization.getString(16),
								Localization.getString(17), Localization.getString(18), Localization.getString(19),
								Localization.getString(20), "", "", "", "", "", "", "", "", "",
								Localization.getString(21), moreLabel != null ? moreLabel : "", Localization.getString(22)
						};
						Softkeys.init(font, null, 240, guiImages, labels);
						drawSavedNames();
						// One line height plus a fifth; for example a line height of 20 gives 24
						// for the top and 25 for the bottom.
						topMargin = font.lineHeight + font.lineHeight / 5;
						bottomMargin = font.lineHeight + font.lineHeight / 5 + 1;
						break;
					}
					default:
						// Steps 22 to 31 call Navigator.preload with indexes 0 to 9 (splashStep -
						// 22). Step 32 equals splashSteps and leaves for screen 1.
						if (splashStep == splashSteps)
							setScreen(1);
						else
							Navigator.preload(splashStep - (splashSteps - 4 - 6));
						break;
				}
				splashStep++;
				break;
			}
			case 1:
				// sound on or off
				graphics.setColor(0x00000000);
				graphics.fillRect(0, 0, 240, 320);
				drawSoftKeys(Localization.getString(23), null, Localization.getString(24));
				font.drawText(graphics, Localization.getString(25), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				// The left softkey restores the saved volume, or the middle level if none is
				// stored; the right softkey sets level 0.
				if (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT)) {
					if (savedLevel == 0)
						savedLevel = Navigator.getLevelCount() / 2;
					Navigator.setLevel(savedLevel);
					setScreen(4);
				} else if (KeyInput.wasPressed(KeyInput.KEY_SOFT_RIGHT)) {
					Navigator.setLevel(0);
					setScreen(4);
				}
				break;
			case 4:
				graphics.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				drawLogo();
				// The prompt shows on half of each blink cycle, and any key opens the main menu.
				if (blinkCounter >= 4) {
					font.drawText(graphics, Localization.getString(26), 120, 256, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (KeyInput.anyKeyDown())
					setScreen(5);
				break;
			case 5:
				// main menu
				drawBackground();
				drawLogo();
				drawSoftKeys(Localization.getString(27), null, Localization.getString(28));
				Softkeys.draw(graphics);
				// -2 opens the quit confirmation; the other ids open their screens.
				switch (Softkeys.pollAction()) {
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
						try {
							// A successful platform request stops the sound and flags the MIDlet
							// to exit; an exception shows a localized error message.
							if (midlet.platformRequest(moreUrl)) {
								Navigator.stop();
								Ingenious.exitRequested = true;
							}
						} catch (Exception e) {
							showMessage(Localization.getString(59));
						}
						break;
					case 29:
						setScreen(22);
						break;
					default:
						break;
				}
				break;
			case 6: {
				// options
				drawBackground();
				drawLogo();
				drawSoftKeys(null, null, Localization.getString(29));
				Softkeys.draw(graphics);
				// -1 means no action this frame. Every other action goes to handleMenu, and -2
				// also returns to the main menu.
				int fw = Softkeys.pollAction();
				if (fw != -1) {
					handleMenu(fw);
					if (fw == -2)
						setScreen(5);
				}
				break;
			}
			case 7:
				// quit confirmation
				drawBackground();
				drawLogo();
				Softkeys.draw(graphics);
				// The left softkey flags the exit and the right one returns to the menu.
				drawSoftKeys(Localization.getString(23), null, Localization.getString(24));
				if (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT)) {
					Navigator.stop();
					Ingenious.exitRequested = true;
				} else if (KeyInput.wasPressed(KeyInput.KEY_SOFT_RIGHT)) {
					setScreen(5);
				}
				break;
			case 8:
				// tutorial offer on the first start
				drawBackground();
				drawLogo();
				drawSoftKeys(Localization.getString(23), null, Localization.getString(24));
				Softkeys.draw(graphics);
				if (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT)) {
					setLevelFlags();
					setScreen(13);
				} else if (KeyInput.wasPressed(KeyInput.KEY_SOFT_RIGHT)) {
					menuSelection = -1;
					levelMode = false;
					setScreen(9);
				}
				break;
			case 9: {
				// new game setup
				drawBackground();
				drawLogo();
				// The left softkey label depends on the focus: the two action items, or a human
				// slot that can be renamed.
				int focused = Softkeys.focusedItem();
				String softKeyLabel = null;
				if (focused == 13 || focused == 14) {
					softKeyLabel = Localization.getString(27);
				}
				if (focused >= 0x08000009 && focused <= 0x0800000C && playerTypes[focused - 0x08000009] == 1) {
					softKeyLabel = Localization.getString(30);
				}
				drawSoftKeys(softKeyLabel, null, Localization.getString(29));
				Softkeys.draw(graphics);
				int fw = Softkeys.pollAction();
				if (fw == -2) {
					setScreen(5);
				} else if (fw == 13) {
					setScreen(13);
				} else if (fw == 14) {
					setScreen(18);
				} else if (fw >= 0x08000009 && fw <= 0x0800000C) {
					// Left and right actions cycle a slot's type, and slot 0 is never changed
					// here. Select on a human slot opens name entry for it, then the slot label is
					// redrawn.
					int item = fw - 0x08000009;
					if (Softkeys.action == 2) {
						if (item != 0 && --playerTypes[item] < 0 && --playerTypes[item] < 0)
							playerTypes[item] = 4;
					} else if (Softkeys.action == 5) {
						if (item != 0 && ++playerTypes[item] > 4 && ++playerTypes[item] > 4)
							playerTypes[item] = 0;
					} else if (playerTypes[item] == 1) {
						menuSelection = item;
						setScreen(10);
					}
					drawSlot(item);
				}
				break;
			}
			case 10: {
				// player name entry
				drawBackground();
				drawLogo();
				font.drawText(graphics, Localization.getString(31), 120, 160 - font.lineHeight,
						Graphics.HCENTER | Graphics.TOP);
				drawNameEntry();
				drawSoftKeys(Localization.getString(27), null, Localization.getString(32));
				// Confirmation is accepted only when KeyInput.update returns false. The name goes
				// to the slot that is focused on the setup screen.
				boolean typing = KeyInput.update(100L);
				if (!typing && (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT) || KeyInput.wasPressed(KeyInput.KEY_SELECT))) {
					playerNames[Softkeys.focusedItem() - 0x08000009] = KeyInput.getText();
					setScreen(9);
				}
				break;
			}
			case 11: {
				// load game
				drawBackground();
				drawLogo();
				drawSoftKeys(Localization.getString(27), null, Localization.getString(29));
				Softkeys.draw(graphics);
				int fw = Softkeys.pollAction();
				if (fw >= 18 && fw <= 21) {
					// On success the slot is remembered and loadedFromSave is set before entering
					// the game, so setScreen keeps the loaded data.
					if (loadGame(fw - 18)) {
						saveSlot = fw - 18;
						loadedFromSave = true;
						setScreen(13);
					} else {
						showMessage(Localization.getString(33));
					}
				} else if (fw == -2) {
					setScreen(22);
				}
				break;
			}
			case 12: {
				// high scores
				drawBackground();
				if (scoreboardRow == 0)
					drawTitle(Localization.getString(34));
				else
					drawTitle(Localization.getFormatted(8, Integer.toString(scoreboardRow + 1)));
				// The blinking arrows point to the other tables, reached with left and right.
				if (blinkCounter < 4) {
					graphics.drawImage(guiImages[2], margin, margin, Graphics.LEFT | Graphics.TOP);
					graphics.drawImage(guiImages[3], 240 - margin, margin, Graphics.RIGHT | Graphics.TOP);
				}
				drawSoftKeys(Localization.getString(35), null, Localization.getString(29));
				Softkeys.draw(graphics);
				// The bottom row shows the six stored values of the focused entry, centered at
				// sevenths of the screen width.
				byte[] column = HighScores.records[scoreboardRow][Softkeys.selected];
				for (int k = 0; k < 6; k++) {
					font.drawText(graphics, String.valueOf(column[k]), 240 * (k + 1) / 7,
							320 - bottomMargin, Graphics.BOTTOM | Graphics.HCENTER);
				}
				// Left and right wrap through tables 0 to 3. They re-enter this screen to rebuild
				// the labels for the new table.
				if (KeyInput.wasPressed(KeyInput.KEY_LEFT)) {
					scoreboardRow--;
					if (scoreboardRow < 0) {
						scoreboardRow = 3;
					}
					setScreen(12);
				} else if (KeyInput.wasPressed(KeyInput.KEY_RIGHT)) {
					scoreboardRow++;
					if (scoreboardRow >= 4) {
						scoreboardRow = 0;
					}
					setScreen(12);
				} else if (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT)) {
					setScreen(19);
				} else if (Softkeys.pollAction() == -2) {
					setScreen(5);
				}
				break;
			}
			case 13:
				drawGame();
				break;
			case 14:
				// winner
				graphics.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				drawLogo();
				graphics.setColor(0x00000000);
				graphics.fillRect(0, 320 - bottomMargin, 240, bottomMargin);
				drawSoftKeys(Localization.getString(37), null, null);
				fontLarge.drawText(graphics, Localization.getString(38), congratsX, 160,
						Graphics.BOTTOM | Graphics.LEFT);
				fontLarge.drawText(graphics, winnerText, winnerX, 160,
						Graphics.TOP | Graphics.LEFT);
				// The banners scroll left at 4 and 7 pixels per frame and wrap from -240 back to
				// 240.
				congratsX -= 4;
				if (congratsX < -240)
					congratsX = 240;
				winnerX -= 7;
				if (winnerX < -240)
					winnerX = 240;
				if (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT) || KeyInput.wasPressed(KeyInput.KEY_SELECT)) {
					setScreen(15);
				}
				break;
			case 15:
				// final ranking
				drawBackground();
				drawTitle(Localization.getString(39));
				drawRanking();
				drawSoftKeys(Localization.getString(37), null, null);
				if (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT) || KeyInput.wasPressed(KeyInput.KEY_SELECT)) {
					setScreen(5);
				} else if (KeyInput.wasPressed(KeyInput.KEY_UP)) {
					if (rankingScroll > 0)
						rankingScroll--;
				} else if (KeyInput.wasPressed(KeyInput.KEY_DOWN)) {
					if (hasMoreRanks)
						rankingScroll++;
				}
				break;
			case 16:
				// solo game result
				drawBackground();
				drawTitle(Localization.getString(40));
				// Subtraction binds tighter than the shift, so x is (240 - width) / 2. y is (320 -
				// height) / 2 plus half a line, which leaves room for the name above the board.
				drawScoreboard(240 - scoreboard36.getWidth() >> 1,
						320 - scoreboard36.getHeight() + font.lineHeight >> 1, 0, true);
				drawSoftKeys(Localization.getString(37), null, null);
				if (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT) || KeyInput.wasPressed(KeyInput.KEY_SELECT)) {
					setScreen(12);
				}
				break;
			case 17:
			case 18:
			case 19:
			case 21:
				// text screens
				drawBackground();
				drawSoftKeys(null, null, Localization.getString(29));
				Softkeys.draw(graphics);
				Softkeys.update();
				// Back returns to the screen that opened each text screen: main menu, setup or
				// high scores.
				if (KeyInput.wasPressed(KeyInput.KEY_SOFT_RIGHT)) {
					switch (screenState) {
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
						default:
							break;
					}
				}
				break;
			case 20: {
				// high score name entry
				drawBackground();
				drawLogo();
				font.drawText(graphics, Localization.getString(36), 120, 160 - font.lineHeight,
						Graphics.HCENTER | Graphics.TOP);
				drawNameEntry();
				drawSoftKeys(Localization.getString(27), null, Localization.getString(32));
				boolean typing = KeyInput.update(100L);
				if (!typing && (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT) || KeyInput.wasPressed(KeyInput.KEY_SELECT))) {
					playerNames[rackIndex] = KeyInput.getText();
					slotNames[rackIndex] = playerNames[rackIndex];
					// find the next human player with a high score
					while (++rackIndex < 4) {
						if (playerTypes[rackIndex] == 1 && HighScores.indexOf(playerCount - 1, colorValues[rackIndex]) != -1)
							break;
					}
					setScreen(rackIndex < 4 ? 20 : playerCount == 1 ? 16 : 14);
				}
				break;
			}
			case 22:
				// play menu
				drawBackground();
				drawLogo();
				drawSoftKeys(Localization.getString(27), null, Localization.getString(29));
				Softkeys.draw(graphics);
				switch (Softkeys.pollAction()) {
					case -2:
						setScreen(5);
						break;
					case 0:
						// The tutorial offer is shown only once, on the first start without stored
						// settings.
						if (firstStart) {
							firstStart = false;
							setScreen(8);
							break;
						}
						menuSelection = -1;
						levelMode = false;
						setScreen(9);
						break;
					case 1:
						levelMode = false;
						setScreen(11);
						break;
					case 2:
						firstStart = false;
						setLevelFlags();
						setScreen(13);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// render messages over the other content
		if (messageLines != null)
			drawMessage();
		KeyInput.tickHolds();
		graphics = null;
	}

	/** Switches to the next game state, performing any one-time initialization necessary.
	 * States with the highest bit set show the board. */
	private static void enterState(int next) {
		switch (next) {
			case 0x80000003:
				// Placement starts with the cursor back on the middle row.
				cursorY = boardModel.side / 2;
				break;
			case 0x8000000A:
				setZoom(true);
				break;
			case 0x8000000B: {
				// Starts the line animation at the first scored direction. A sound is picked by
				// the total length of the scored lines: 0, up to 3, up to 6, or more.
				colorRow = 0;
				colorCol = -1;
				frameCounter = 0;
				advanceCursorRow();
				int total = 0;
				for (int r = 0; r < 2; r++) {
					for (int c = 0; c < 6; c++) {
						total += boardModel.lineCounts[r][c + 1];
					}
				}
				if (total == 0) {
					Navigator.playSound(9);
				} else if (total <= 3) {
					Navigator.playSound(6);
				} else if (total <= 6) {
					Navigator.playSound(7);
				} else {
					Navigator.playSound(8);
				}
				break;
			}
			case 0: {
				// tutorial text
				if (gameState != 13) {
					textRead = false;
					levelIndex++;
				}
				if (levelIndex == 7) {
					// In step 7 the marked rack tiles start twice the rack height below their
					// place and slide up.
					rackOffsetY = rackImage.getHeight() << 1;
				}
				int bottom = 320 - bottomMargin - margin;
				// Steps 1, 2, 6 and 7 shorten the text area so the rack or scoreboard below stays
				// visible.
				if (levelIndex == 1 || levelIndex == 2 || levelIndex == 6 || levelIndex == 7) {
					bottom -= rackImage.getHeight();
				}
				Softkeys.setLayout(topMargin + margin, bottom);
				Softkeys.setTitle(Localization.getRow(3)[levelIndex]);
				break;
			}
			case 1:
				// Round scores slide in over 120 pixels.
				computeScrollSteps(120);
				break;
			case 4:
				Softkeys.setLayout(topMargin + margin, 320 - bottomMargin - margin);
				Softkeys.setTitle(Localization.getString(41));
				break;
			case 5:
				// Starts the rack slide for the tiles marked in highlightMask and resets the wait
				// counter.
				rackOffsetY = rackImage.getHeight() << 1;
				frameCounter = 0;
				break;
			case 9:
				computeScrollSteps(120);
				// Remembers the state to return to after the score overview.
				menuReturn = gameState;
				break;
			case 13:
				// in-game menu
				Softkeys.setLayout(topMargin + margin, 320 - bottomMargin - margin);
				// The tutorial menu has one item less than the normal menu; that item (15) leads
				// to the save menu.
				if (levelMode)
					Softkeys.setItems(new int[]{ 16, 8, 3, 17 });
				else
					Softkeys.setItems(new int[]{ 16, 15, 8, 3, 17 });
				break;
			case 14:
				Softkeys.setItems(new int[]{ 0x08000004, 0x08000005, 6 });
				break;
			case 15:
				Softkeys.setItems(new int[]{ 18, 19, 20, 21 });
				if (saveSlot != -1)
					Softkeys.focus(18 + saveSlot);
				break;
			case 16:
				Softkeys.setLayout(0, 320 - bottomMargin - margin);
				Softkeys.setTitle(Localization.getString(5));
				break;
			default:
				break;
		}
		// The switch runs before this assignment, so cases can still read the previous gameState,
		// as case 0 does.
		gameState = next;
	}

	/** Renders and handles an ongoing game in any of its states. */
	private static void drawGame() {
		// State 7 draws nothing and only computes the computer move.
		if (gameState != 7) {
			drawBackground();
			if ((gameState & 0x80000000) != 0) {
				boardView.paint(graphics);
			}
		}
		switch (gameState) {
			case 0x80000002:
				// selecting a data tile from the rack
				drawTitle(slotNames[rackIndex]);
				if (cursorPieceMode) {
					drawSoftKeys(Localization.getString(45),
							Localization.getString(27),
							Localization.getString(43));
					drawActiveScoreboard();
					drawRack(rackIndex, true);
					scrollBoard(boardView.originY, boardView.clipHeight - rackImage.getHeight());
				} else {
					drawSoftKeys(Localization.getString(46),
							null,
							Localization.getString(43));
					scrollBoard(boardView.originY, boardView.clipHeight);
				}
				// Key code 22 opens the score overview, but only in games with more than one
				// player.
				if (KeyInput.wasPressed(22)) {
					if (playerCount > 1)
						enterState(9);
				} else if (KeyInput.wasPressed(KeyInput.KEY_LEFT)) {
					// Left and right skip empty rack positions and wrap at both ends.
					do {
						cursorIndex--;
						if (cursorIndex < 0) {
							cursorIndex = gridWidth - 1;
						}
					} while (grid[rackIndex][cursorIndex] == null);
					blinkCounter = 0;
				} else if (KeyInput.wasPressed(KeyInput.KEY_RIGHT)) {
					do {
						cursorIndex++;
						if (cursorIndex >= gridWidth) {
							cursorIndex = 0;
						}
					} while (grid[rackIndex][cursorIndex] == null);
					blinkCounter = 0;
				} else if (KeyInput.wasPressed(KeyInput.KEY_UP)) {
					// While browsing, up and down move the board cursor only onto filled cells.
					if (boardModel.isFilled(cursorX, cursorY - 1))
						cursorY--;
				} else if (KeyInput.wasPressed(KeyInput.KEY_DOWN)) {
					if (boardModel.isFilled(cursorX, cursorY + 1))
						cursorY++;
				} else if (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT)) {
					cursorPieceMode = !cursorPieceMode;
				} else if (KeyInput.wasPressed(KeyInput.KEY_SOFT_RIGHT)) {
					returnState = 0x80000002;
					enterState(13);
				} else if (KeyInput.wasPressed(KeyInput.KEY_SELECT)) {
					if (cursorPieceMode) {
						// Marks the chosen tile for drawing. Tutorial steps 2, 15, 16 and 17 show
						// their text first.
						highlightMask = (1 << cursorIndex);
						selectedPiece = grid[rackIndex][cursorIndex];
						if (levelMode && (levelIndex == 2
								|| levelIndex == 15
								|| levelIndex == 16
								|| levelIndex == 17
						)) {
							// A wrong tile in step 2 lowers levelIndex, so enterState(0)
							// increments it back and step 2 is shown again.
							if (levelIndex == 2 && (selectedPiece.first != 1 || selectedPiece.second != 1)) {
								levelIndex--;
							}
							enterState(0);
						} else {
							Navigator.playSound(4);
							enterState(0x80000003);
						}
					} else {
						cursorPieceMode = true;
					}
				}
				break;
			case 0x80000003:
				// placing the selected data tile on the board
				drawTitle(slotNames[rackIndex]);
				drawSoftKeys(Localization.getString(47),
						Localization.getString(27),
						Localization.getString(43));
				// Blinking preview: the first half sits on the cursor cell and the second half on
				// its neighbor in the rotation direction.
				if (blinkCounter < 4) {
					boardView.drawTile(graphics, selectedPiece.first + 3, cursorX, cursorY);
					boardView.drawTile(graphics, highlightOffsets[2], cursorX, cursorY);
					int i = boardModel.indexOf(cursorX, cursorY);
					int n;
					if ((n = boardModel.neighbor(i, rotation)) != -1) {
						int x = n % boardModel.side;
						int y = n / boardModel.side;
						boardView.drawTile(graphics, selectedPiece.second + 3, x, y);
						boardView.drawTile(graphics, highlightOffsets[1], x, y);
					}
				}
				if (KeyInput.wasPressed(23)) {
					setZoom(!zoomed);
				} else if (KeyInput.wasPressed(22)) {
					enterState(9);
				} else if (KeyInput.wasPressed(12)) {
					enterState(0x80000002);
				} else if (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT) || KeyInput.wasPressed(15)) {
					// Rotation steps through the six directions until the second half points at a
					// filled neighbor cell.
					do {
						rotation++;
						if (rotation >= 6)
							rotation = 0;
					} while (!boardModel.hasFilledNeighbor(cursorX, cursorY, rotation));
					blinkCounter = 0;
				} else if (KeyInput.wasPressed(13)) {
					do {
						rotation--;
						if (rotation < 0)
							rotation = 5;
					} while (!boardModel.hasFilledNeighbor(cursorX, cursorY, rotation));
					blinkCounter = 0;
				} else if (KeyInput.wasPressed(KeyInput.KEY_UP)) {
					// Up and down try straight, then up-right or down-right, then the left
					// diagonal; snapCursor then fixes the rotation for the new cell.
					if (boardModel.isFilled(cursorX, cursorY - 1))
						cursorY--;
					else if (boardModel.isFilled(cursorX + 1, cursorY - 1)) {
						cursorY--;
						cursorX++;
					}
					else if (boardModel.isFilled(cursorX - 1, cursorY - 1)) {
						cursorY--;
						cursorX--;
					}
					snapCursor();
					blinkCounter = 0;
				} else if (KeyInput.wasPressed(KeyInput.KEY_DOWN)) {
					if (boardModel.isFilled(cursorX, cursorY + 1))
						cursorY++;
					else if (boardModel.isFilled(cursorX + 1, cursorY + 1)) {
						cursorY++;
						cursorX++;
					}
					else if (boardModel.isFilled(cursorX - 1, cursorY + 1)) {
						cursorY++;
						cursorX--;
					}
					snapCursor();
					blinkCounter = 0;
				} else if (KeyInput.wasPressed(KeyInput.KEY_LEFT)) {
					// On even rows the left diagonals are at x - 1 and the right ones at x; on odd
					// rows the left ones are at x and the right ones at x + 1.
					int row = cursorY % 2 == 0 ? 1 : 0;
					if (boardModel.isFilled(cursorX - 1, cursorY))
						cursorX--;
					else if (boardModel.isFilled(cursorX - (row != 0 ? 1 : 0), cursorY + 1)) {
						if (row != 0)
							cursorX--;
						cursorY++;
					}
					else if (boardModel.isFilled(cursorX - (row != 0 ? 1 : 0), cursorY - 1)) {
						if (row != 0)
							cursorX--;
						cursorY--;
					}
					snapCursor();
					blinkCounter = 0;
				} else if (KeyInput.wasPressed(KeyInput.KEY_RIGHT)) {
					int row = cursorY % 2 == 0 ? 1 : 0;
					if (boardModel.isFilled(cursorX + 1, cursorY))
						cursorX++;
					else if (boardModel.isFilled(cursorX + (row != 0 ? 0 : 1), cursorY + 1)) {
						if (row == 0)
							cursorX++;
						cursorY++;
					}
					else if (boardModel.isFilled(cursorX + (row != 0 ? 0 : 1), cursorY - 1)) {
						if (row == 0)
							cursorX++;
						cursorY--;
					}
					snapCursor();
					blinkCounter = 0;
				} else if (KeyInput.wasPressed(KeyInput.KEY_SOFT_RIGHT)) {
					returnState = 0x80000003;
					enterState(13);
				} else if (KeyInput.wasPressed(KeyInput.KEY_SELECT)) {
					int p = boardModel.indexOf(cursorX, cursorY);
					// Round 1 checks the move with isValidMove and later rounds with isOpenPair.
					if (round == 1 ? boardModel.isValidMove(p, rotation) : boardModel.isOpenPair(p, rotation)) {
						boolean tooShort = false;
						// Tutorial step 4 requires the two runs to total at least 2 points;
						// otherwise the step repeats, in the same way as step 2.
						if (levelMode && levelIndex == 4) {
							// the tutorial requires a move scoring at least 2 points
							int firstRun = boardModel.countRun(p, selectedPiece.first, rotation, -1);
							int next = boardModel.neighbor(p, rotation);
							int secondRun = boardModel.countRun(next, selectedPiece.second, (rotation + 3) % 6, -1);
							tooShort = firstRun + secondRun < 2;
						}
						if (tooShort) {
							levelIndex--;
							enterState(0);
						} else {
							// The rack position is cleared before scoreTile, so its
							// firstFilledSlot check sees the rack without the placed tile. Placing
							// the last tile therefore earns no extra turn.
							grid[rackIndex][cursorIndex] = null;
							boardModel.setPair(p, selectedPiece.first, selectedPiece.second, rotation);
							scoreTile();
							if (levelMode && levelIndex == 4) {
								enterState(0);
							} else
								enterState(0x8000000B);
						}
					} else {
						if (levelMode && levelIndex == 4) {
							levelIndex--;
							enterState(0);
						} else {
							Navigator.playSound(5);
							showMessage(Localization.getString(48));
						}
					}
				}
				// When the cursor center leaves a band of a third of a tile around the view
				// center, the view moves a quarter of the distance per frame.
				if (zoomed) {
					int px = cursorPixelX();
					int py = cursorPixelY();
					int d;
					// keep the cursor near the center of the visible area
					if ((d = px - (boardView.originX + boardView.clipWidth / 2 - boardView.tileWidth / 3)) < 0)
						boardView.offsetX -= d / 4;
					if ((d = px - (boardView.originX + boardView.clipWidth / 2 + boardView.tileWidth / 3)) > 0)
						boardView.offsetX -= d / 4;
					if ((d = py - (boardView.originY + boardView.clipHeight / 2 - boardView.tileHeight / 3)) < 0)
						boardView.offsetY -= d / 4;
					if ((d = py - (boardView.originY + boardView.clipHeight / 2 + boardView.tileHeight / 3)) > 0)
						boardView.offsetY -= d / 4;
				} else {
					scrollBoard(boardView.originY, boardView.clipHeight);
				}
				break;
			case 0x80000006:
				// announces a computer move
				drawTitle(slotNames[rackIndex]);
				drawSoftKeys(null, null, null);
				drawActiveScoreboard();
				fontLarge.drawText(graphics, Localization.getString(44), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				// The announcement is drawn this frame and the computation runs in state 7 on the
				// next frame, so the text shows while the move is being chosen.
				enterState(7);
				break;
			case 0x8000000A:
				// tutorial: rotation arrows
				drawTitle(slotNames[rackIndex]);
				drawSoftKeys(Localization.getString(37), null, Localization.getString(43));
				if (blinkCounter < 4) {
					int x = cursorX;
					int y = cursorY;
					if (rotation == 0) {
						y--;
					} else if (rotation == 5) {
						x--;
					}
					// Rotations 0 and 5 anchor the arrow on the neighbor cell. The position is the
					// cell minus half a tile plus the overlap.
					int px = boardView.getCellX(x, y) - (boardView.tileWidth >> 1) + boardView.overlapX;
					int py = boardView.getCellY(y) - (boardView.tileHeight >> 1) + boardView.overlapY;
					graphics.drawImage(rotation != 0 && rotation != 3 ? arrowRight : arrowLeft, px, py,
							Graphics.LEFT | Graphics.TOP);
				}
				if (KeyInput.wasPressed(KeyInput.KEY_SOFT_RIGHT)) {
					returnState = 0x8000000A;
					enterState(13);
				} else if (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT) || KeyInput.wasPressed(KeyInput.KEY_SELECT)) {
					enterState(0);
				}
				break;
			case 0x8000000B:
				// animates the scored lines of the last move
				drawTitle(slotNames[rackIndex]);
				drawSoftKeys(null, null, null);
				// lineCounts[half][0] holds the cell of each half. The half being animated gets
				// highlight entry 2 and the other entry 1.
				drawBoardTile(boardModel.lineCounts[0][0], colorRow == 0 ? 2 : 1);
				drawBoardTile(boardModel.lineCounts[1][0], colorRow == 1 ? 2 : 1);
				if (colorRow < 2) {
					int pos = boardModel.lineCounts[colorRow][0];
					int count = boardModel.lineCounts[colorRow][colorCol + 1];
					// Walks count cells from the half's cell in direction colorCol, highlighting
					// each one with the current pulse frame.
					for (int i = 0; i < count; i++) {
						drawBoardTile(pos = boardModel.neighbor(pos, colorCol), animFrame);
					}
					if (levelMode && levelIndex == 6) {
						fontLarge.drawText(graphics, Localization.getString(49), 120, 160 + boardView.tileHeight,
								Graphics.HCENTER | Graphics.TOP);
					}
				}
				// Each pulse frame lasts two paints. After all five frames the next direction
				// starts, and colorRow 2 means the move is fully shown.
				if (++frameCounter >= 2) {
					frameCounter = 0;
					if (++animFrame >= highlightOffsets.length) {
						advanceCursorRow();
						if (colorRow == 2) {
							// the game ends when a player has all colors at the maximum or no move is left
							boolean finished = false;
							// The game ends when any slot has all six colors at the maximum, or
							// when the board reports that it is finished.
							for (int k = 0; k < 4 && !finished; k++) {
								boolean full = true;
								for (int c = 0; c < 6; c++) {
									if (colorValues[k][c] < maxValue) {
										full = false;
										break;
									}
								}
								if (full)
									finished = true;
							}
							if (!finished)
								finished = boardModel.isFinished();
							if (finished) {
								enterState(0x8000000C);
							} else if (extraTurn) {
								nextTurn();
							} else {
								// check whether the rack holds a tile of a lowest color
								byte[] targets = minValues(rackIndex);
								boolean noMatch = true;
								for (int i = 0; i < 6 && targets[i] != -4 && noMatch; i++) {
									for (int k = 0; k < gridWidth; k++) {
										ColorPair p = grid[rackIndex][k];
										if (p != null && (p.first == targets[i] || p.second == targets[i])) {
											noMatch = false;
											break;
										}
									}
								}
								// Without a matching tile in a multiplayer game, a human chooses
								// whether to keep or swap the rack and a computer always swaps.
								// Otherwise the empty positions are refilled.
								if (noMatch && playerCount > 1) {
									if (playerTypes[rackIndex] == 1) {
										enterState(4);
									} else {
										refillRack();
										nextTurn();
									}
								} else {
									fillEmptyCells();
									nextTurn();
								}
							}
						}
					}
				}
				if (!zoomed) {
					scrollBoard(boardView.originY, boardView.clipHeight);
				}
				break;
			case 0x8000000C: {
				// game over
				drawTitle(Localization.getFormatted(9, Integer.toString(round)));
				drawSoftKeys(Localization.getString(37), null, null);
				fontLarge.drawText(graphics, Localization.getString(51), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				if (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT) || KeyInput.wasPressed(KeyInput.KEY_SELECT)) {
					// The first human slot with a high score entry goes to name entry, with
					// rackIndex pointing at it.
					int next = playerCount == 1 ? 16 : 14;
					for (int k = 0; k < 4; k++) {
						if (playerTypes[k] == 1 && HighScores.indexOf(playerCount - 1, colorValues[k]) != -1) {
							rackIndex = k;
							next = 20;
							break;
						}
					}
					setScreen(next);
				}
				break;
			}
			case 0:
				// tutorial text
				drawTitle(Localization.getString(42));
				if (levelIndex == 2 || levelIndex == 7) {
					// The rack slide shrinks to three quarters each frame; for example 40, 30, 22,
					// 16, 12, 9, 6, 4, 3, 2, 1, 0.
					rackOffsetY = rackOffsetY * 3 / 4;
					drawRack(0, false);
				}
				if (levelIndex == 1 || levelIndex == 6) {
					drawActiveScoreboard();
				}
				if (Softkeys.isAtBottom())
					textRead = true;
				drawSoftKeys(textRead ? Localization.getString(37) : null, null, Localization.getString(43));
				// The text only accepts keys once the rack slide has finished.
				if (rackOffsetY == 0) {
					Softkeys.draw(graphics);
					Softkeys.update();
					if (KeyInput.wasPressed(KeyInput.KEY_SOFT_RIGHT)) {
						returnState = 0;
						enterState(13);
					} else if (textRead && (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT) || KeyInput.wasPressed(KeyInput.KEY_SELECT))) {
						// Maps each tutorial step to the game state in which the player tries it
						// out. Step 19 ends tutorial mode, and unlisted steps show the next text.
						switch (levelIndex) {
							case 0:
								enterState(1);
								break;
							case 2:
								enterState(0x80000002);
								break;
							case 4:
								enterState(0x80000003);
								break;
							case 5:
								enterState(0x8000000A);
								break;
							case 6:
								enterState(0x8000000B);
								break;
							case 8:
								enterState(0x80000006);
								break;
							case 9:
								enterState(1);
								break;
							case 13:
								enterState(0x80000002);
								break;
							case 14:
								enterState(0x80000006);
								break;
							case 15:
								enterState(0x80000006);
								break;
							case 16:
								enterState(0x80000003);
								break;
							case 17:
								enterState(0x80000003);
								break;
							case 19:
								levelMode = false;
								enterState(0x80000002);
								break;
							default:
								enterState(0);
								break;
						}
					}
				}
				break;
			case 1:
				// scores after a round
				animateScoreboards();
				drawTitle(Localization.getFormatted(9, Integer.toString(round)));
				drawSoftKeys(Localization.getString(37), null, Localization.getString(43));
				if (KeyInput.wasPressed(KeyInput.KEY_SOFT_RIGHT)) {
					returnState = 1;
					enterState(13);
				} else if (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT) || KeyInput.wasPressed(KeyInput.KEY_SELECT)) {
					// Tutorial steps 0, 9 and 17 continue with text after the scores.
					if (levelMode && (levelIndex == 0 || levelIndex == 9 || levelIndex == 17))
						enterState(0);
					else
						enterState(playerTypes[rackIndex] == 1 ? 0x80000002 : 0x80000006);
				}
				break;
			case 4: {
				// no tile of a lowest color: keep or swap the rack
				drawTitle(slotNames[rackIndex]);
				drawActiveScoreboard();
				drawRack(rackIndex, false);
				drawSoftKeys(Localization.getString(52), null, Localization.getString(53));
				Softkeys.draw(graphics);
				if (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT)) {
					// Keeping the rack marks only the empty positions, so just the new tiles slide
					// in; swapping marks every position.
					int mask = 0;
					for (int i = 0; i < gridWidth; i++) {
						if (grid[rackIndex][i] == null) {
							mask |= 1 << i;
						}
					}
					highlightMask = mask;
					fillEmptyCells();
					enterState(5);
				} else if (KeyInput.wasPressed(KeyInput.KEY_SOFT_RIGHT)) {
					highlightMask = 0xFFFFFF;
					refillRack();
					enterState(5);
				}
				break;
			}
			case 5:
				// animates the new tiles into the rack
				drawTitle(slotNames[rackIndex]);
				drawActiveScoreboard();
				drawRack(rackIndex, false);
				drawSoftKeys(null, null, null);
				Softkeys.draw(graphics);
				// Waits until the slide has ended plus 10 more frames before the turn passes.
				if (rackOffsetY == 0 && ++frameCounter >= 10) {
					nextTurn();
				}
				rackOffsetY = rackOffsetY * 3 / 4;
				break;
			case 7: {
				// computer move
				long t = System.currentTimeMillis();
				Move move = computerPlayers[rackIndex].chooseMove(boardModel);
				// Move gives the rack position, the cell index and the direction. The cell splits
				// into x = cell % side and y = cell / side; for example cell 23 on side 7 gives x
				// 2, y 3.
				cursorIndex = move.slot;
				cursorX = move.cell % boardModel.side;
				cursorY = move.cell / boardModel.side;
				rotation = move.dir;
				selectedPiece = grid[rackIndex][cursorIndex];
				int pos = boardModel.indexOf(cursorX, cursorY);
				// The same order as a human move: the rack position is cleared, then the tile is
				// placed, then scored.
				grid[rackIndex][cursorIndex] = null;
				boardModel.setPair(pos, selectedPiece.first, selectedPiece.second, rotation);
				scoreTile();
				// let the move take at least a second
				long elapsed;
				// Pads the move to at least one second; the sleep blocks this paint call.
				if ((elapsed = System.currentTimeMillis() - t) < 1000L) {
					try {
						Thread.sleep(1000L - elapsed);
					} catch (Exception e) {
					}
				}
				enterState(0x8000000B);
				break;
			}
			case 9:
				// scores
				drawTitle(Localization.getString(50));
				animateScoreboards();
				drawSoftKeys(null, null, Localization.getString(29));
				// Any key returns to the state saved in menuReturn.
				if (KeyInput.anyKeyDown()) {
					enterState(menuReturn);
				}
				break;
			case 13:
				// in-game menu
				drawTitle(Localization.getString(54));
				// The left label is hidden while item 0x08000004 is focused.
				drawSoftKeys(Softkeys.focusedItem() != 0x08000004 ? Localization.getString(27) : null,
						null, Localization.getString(29));
				Softkeys.draw(graphics);
				switch (Softkeys.pollAction()) {
					case -2:
						enterState(returnState);
						break;
					case 3:
						enterState(14);
						break;
					case 8:
						enterState(16);
						break;
					case 15:
						enterState(15);
						break;
					case 16:
						enterState(9);
						break;
					case 17:
						setScreen(5);
						break;
					default:
						break;
				}
				break;
			case 14: {
				// in-game options
				drawTitle(Localization.getString(55));
				// The left label is shown only for item ids below 0x08000000.
				drawSoftKeys(Softkeys.focusedItem() < 0x08000000 ? Localization.getString(27) : null,
						null, Localization.getString(29));
				Softkeys.draw(graphics);
				int fw = Softkeys.pollAction();
				if (fw != -1) {
					handleMenu(fw);
					if (fw == -2) {
						enterState(13);
					}
				}
				break;
			}
			case 15: {
				// save game
				drawTitle(Localization.getString(56));
				drawSoftKeys(Localization.getString(27), null, Localization.getString(29));
				Softkeys.draw(graphics);
				int fw = Softkeys.pollAction();
				if (fw >= 18 && fw <= 21) {
					// A successful save remembers the slot for the menu focus. Both outcomes show
					// a message and stay in this menu.
					if (saveGame(fw - 18)) {
						showMessage(Localization.getString(57));
						saveSlot = fw - 18;
					} else {
						showMessage(Localization.getString(58));
					}
				} else if (fw == -2) {
					enterState(13);
				}
				break;
			}
			case 16:
				// rules
				drawSoftKeys(null, null, Localization.getString(29));
				Softkeys.draw(graphics);
				Softkeys.update();
				if (KeyInput.wasPressed(KeyInput.KEY_SOFT_RIGHT)) {
					enterState(13);
				}
				break;
			default:
				break;
		}
	}

	// ************************************************************************
	// --- Board Related Methods ----------------------------------------------
	// ************************************************************************

	/** Turns the cursor towards a filled neighbor cell if the current direction has none. */
	private static void snapCursor() {
		// Tries directions above and below the current one alternately, up to 4 steps each, with
		// the higher one first; if none fits, the rotation stays. Example: from 3 it tries 4, 2,
		// 5, 1, 0, 0, 1, 5.
		if (boardModel.hasFilledNeighbor(cursorX, cursorY, rotation))
			return;
		int up = rotation;
		int down = rotation;
		for (int i = 0; i < 4; i++) {
			up++;
			if (up >= 6)
				up = 0;
			if (boardModel.hasFilledNeighbor(cursorX, cursorY, up)) {
				rotation = up;
				break;
			}
			down--;
			if (down < 0)
				down = 5;
			if (boardModel.hasFilledNeighbor(cursorX, cursorY, down)) {
				rotation = down;
				break;
			}
		}
	}

	/** Advances to the next scored line of the last move. */
	private static void advanceCursorRow() {
		// Moves to the next direction with a non-zero count, carrying into the second half after
		// direction 5, and stops at colorRow 2.
		do {
			colorCol++;
			if (colorCol == 6) {
				colorCol = 0;
				colorRow++;
			}
			if (colorRow >= 2)
				break;
		} while (boardModel.lineCounts[colorRow][colorCol + 1] == 0);
		// restart the highlight animation
		animFrame = 0;
	}

	/** @return the horizontal pixel center between both cursor cells. */
	private static int cursorPixelX() {
		// Averages the x of both cells and adds half a tile width.
		int nx = boardView.getCellX(cursorX, cursorY);
		int pos = boardModel.neighbor(boardModel.indexOf(cursorX, cursorY), rotation);
		nx += boardView.getCellX(pos % boardModel.side, pos / boardModel.side);
		return (nx >> 1) + (boardView.tileWidth >> 1);
	}

	/** @return the vertical pixel center between both cursor cells. */
	private static int cursorPixelY() {
		// Averages the y of both rows and adds half a tile height.
		int ny = boardView.getCellY(cursorY);
		int pos = boardModel.neighbor(boardModel.indexOf(cursorX, cursorY), rotation);
		ny += boardView.getCellY(pos / boardModel.side);
		return (ny >> 1) + (boardView.tileHeight >> 1);
	}

	/** Switches between zoomed and unzoomed tiles and adjusts the offsets accordingly. */
	private static void setZoom(boolean zoom) {
		zoomed = zoom;
		if (zoomed) {
			// Zooming moves the offsets so that the center of the tile pair lands in the middle of
			// the view.
			boardView.setTiles(boardZoomTiles, 1, boardZoomTiles[0].getHeight() * 11 / 48 + 1);
			// center the cursor
			int px = cursorPixelX();
			int py = cursorPixelY();
			boardView.offsetX -= px - (boardView.originX + boardView.clipWidth / 2);
			boardView.offsetY -= py - (boardView.originY + boardView.clipHeight / 2);
		} else {
			// Unzooming centers the whole board, horizontally from the column count and tile
			// overlap and vertically from the pixel height.
			boardView.setTiles(boardTiles, 1, boardTiles[0].getHeight() * 11 / 48 + 1);
			// center the whole board
			boardView.offsetX = (boardView.clipWidth - (
					(((boardView.cols - 1) * (boardView.tileWidth - boardView.overlapX) +
					boardView.tileWidth) +
					(boardView.tileWidth - boardView.overlapX) / 2) - boardView.tileWidth / 2)) / 2;
			boardView.offsetY = (boardView.clipHeight - boardView.getPixelHeight()) / 2;
		}
	}

	/** Scrolls the board smoothly so that the cursor stays visible in the available height. */
	private static void scrollBoard(int defaultY, int available) {
		// The target is the center of the middle cell's row. When the board is taller than the
		// space, the target moves toward the cursor row in proportion to the overflow; for
		// example, with 40 pixels over a 200-pixel board and the cursor 60 pixels below the
		// middle, it moves 24 pixels.
		int midCell = boardModel.cellCount / 2;
		int y = boardView.getCellY(midCell / boardModel.side) + (boardView.tileHeight >> 1);
		// if the board is higher than the available space, move towards the cursor
		int over = boardView.getPixelHeight() - available;
		if (over > 0) {
			y -= (y - (boardView.getCellY(cursorY) + (boardView.tileHeight >> 1)))
					* over / (boardView.getPixelHeight() >> 1);
		}
		int msg = y - (defaultY + (available >> 1));
		if (msg == 0)
			return;
		// Differences under 4 pixels move by 1 pixel and larger ones by a quarter, so the view
		// eases in without stopping short.
		if (msg < 4 && msg > -4) {
			boardView.offsetY -= msg > 0 ? 1 : -1;
			return;
		}
		boardView.offsetY -= msg / 4;
	}

	/** Draws a highlight frame on the board cell with the given index. */
	private static void drawBoardTile(int pos, int where) {
		// The cell index splits into column and row by the board side.
		int x = pos % boardModel.side;
		int y = pos / boardModel.side;
		boardView.drawTile(graphics, highlightOffsets[where], x, y);
	}

	// ************************************************************************
	// --- Visual Elements -----------------------------------------------------
	// ************************************************************************

	private static void showMessage(String what) {
		// The text is wrapped to the screen width. paint draws it on top this frame and holds it
		// on the next.
		messageLines = font.wrapText(what, 240);
	}

	private static void drawMessage() {
		int lh = font.lineHeight;
		int count = messageLines.size();
		int total = count * lh;
		// The box is centered with 5 pixels of padding. The alert image is drawn twice with clips:
		// its top aligned at the box top, then its bottom anchored at the box bottom, so one image
		// covers any height. Example: 2 lines of 20 give y 140, h 50 and y1 135.
		int y = (320 - total) >> 1;
		int h = total + 10;
		int y1 = y - 5;
		graphics.setClip(0, y1, 240, h / 2 + 1);
		graphics.drawImage(alertBox, 0, y1, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, y1 + h / 2, 240, h / 2 + 2);
		graphics.drawImage(alertBox, 0, y1 + h, Graphics.LEFT | Graphics.BOTTOM);
		graphics.setClip(0, 0, 240, 320);
		for (int i = 0; i < count; i++) {
			String s = (String)messageLines.elementAt(i);
			font.drawText(graphics, s, 240 / 2, y, Graphics.HCENTER | Graphics.TOP);
			y += lh;
		}
		drawSoftKeys(null, null, null);
	}

	/** Renders the softkey labels at the bottom of the screen.
	 * @param left text to show on the left.
	 * @param middle text to show in the middle.
	 * @param right text to show on the right. */
	private static void drawSoftKeys(String left, String middle, String right) {
		graphics.drawImage(borderBottom, 0, 320 - bottomMargin, Graphics.LEFT | Graphics.TOP);
		// Each label drops by one pixel while its key was pressed this frame.
		if (left != null)
			font.drawText(graphics, left, 2, 320 + (KeyInput.wasPressed(KeyInput.KEY_SOFT_LEFT) ? 1 : 0), Graphics.BOTTOM | Graphics.LEFT);
		if (middle != null)
			font.drawText(graphics, middle, 240 / 2, 320 + (KeyInput.wasPressed(KeyInput.KEY_SELECT) ? 1 : 0),
					Graphics.BOTTOM | Graphics.HCENTER);
		if (right != null)
			font.drawText(graphics, right, 240 - 2, 320 + (KeyInput.wasPressed(KeyInput.KEY_SOFT_RIGHT) ? 1 : 0),
					Graphics.BOTTOM | Graphics.RIGHT);
	}

	private static void drawTitle(String header) {
		// The border image is placed so that its bottom meets topMargin, and the title text sits
		// at the top.
		graphics.drawImage(borderTop, 0, topMargin - borderTop.getHeight(), Graphics.LEFT | Graphics.TOP);
		font.drawText(graphics, header, 240 / 2, 1, Graphics.TOP | Graphics.HCENTER);
	}

	/** Renders the game's logo with a sliding glow effect. */
	private static void drawLogo() {
		graphics.drawImage(logo, 240 / 2, 6, Graphics.TOP | Graphics.HCENTER);
		// The glow shows through an 8-pixel clip at logoShift, which moves 8 pixels per frame.
		// Past the right edge it restarts at -480 and stays hidden for about 60 frames.
		if (logoShift > -8) {
			graphics.setClip(logoShift, 6, 8, logoGlow.getHeight());
			graphics.drawImage(logoGlow, 240 / 2, 6, Graphics.TOP | Graphics.HCENTER);
			graphics.setClip(0, 0, 240, 320);
		}
		logoShift += 8;
		if (logoShift > 240)
			logoShift = -2 * 240;
	}

	/** Draws a player's rack at the bottom right of the screen.
	 * @param current the player's 0-3 slot index.
	 * @param highlight when true, the data tile under the cursor blinks. */
	private static void drawRack(int current, boolean highlight) {
		Image image;
		// Solo games use their own rack image.
		int width = (image = playerCount == 1 ? rackSoloImage : rackImage).getWidth();
		int height = image.getHeight();
		int x = 240 - width - margin;
		int y = 320 - bottomMargin - height - margin;
		int cellWidth = rackSelectionImage.getWidth();
		int cellHalf = rackSelectionImage.getHeight() / 4;
		graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
		// The first tile is centered at the image center minus half the span of gridWidth - 1
		// cells; for example, 6 cells of 20 pixels start 50 pixels left of center.
		x += (width / 2) - ((gridWidth - 1) * cellWidth) / 2;
		y += height / 2;
		for (int i = 0; i < gridWidth; i++) {
			ColorPair p = grid[current][i];
			if (highlight && cursorIndex == i && blinkCounter < 4) {
				graphics.setColor(0xFF0000);
				graphics.drawImage(rackSelectionImage, x, y,
						Graphics.HCENTER | Graphics.VCENTER);
			}
			if (p != null) {
				// Marked positions are drawn rackOffsetY lower, which makes them slide into place
				// while the offset shrinks.
				int moveY = (highlightMask & (1 << i)) != 0 ? y + rackOffsetY : y;
				graphics.drawImage(colorImages[p.first], x, moveY - cellHalf,
						Graphics.HCENTER | Graphics.VCENTER);
				graphics.drawImage(colorImages[p.second], x, moveY + cellHalf + 1,
						Graphics.HCENTER | Graphics.VCENTER);
			}
			x += cellWidth;
		}
	}

	/** Draws the score bars of one player, with a line at the lowest color. */
	private static void drawScoreboard(int x, int y, int slot, boolean showName) {
		if (playerTypes[slot] != 0) {
			Image temp = playerCount == 1 ? scoreboard36 : scoreboard;
			if (showName)
				fontPlain.drawText(graphics, slotNames[slot], x + (temp.getWidth() >> 1), y,
						Graphics.BOTTOM | Graphics.HCENTER);
			graphics.drawImage(temp, x, y, Graphics.LEFT | Graphics.TOP);
			// The width is split into maxValue + 1 positions, from 0 to the maximum; for example
			// width 96 with a maximum of 18 gives 5-pixel cells.
			int cw = (temp.getWidth() - 1) / (maxValue + 1);
			int ch = (temp.getHeight() - 1) / 6;
			// 36 is the largest value in any game, so the minimum can only go down from here.
			byte min = 2 * 18;
			for (int n = 0; n < 6; n++) {
				if (colorValues[slot][n] < min)
					min = colorValues[slot][n];
				// Each color's marker sits at its points along its own row; the dotted line below
				// marks the lowest color.
				int mx = x + colorValues[slot][n] * cw;
				int my = y + n * ch;
				graphics.setColor(0x00000000);
				graphics.drawRect(mx, my, cw, ch);
				graphics.setColor(colorPalette[n]);
				graphics.fillRect(mx + 1, my + 1, cw - 1, ch - 1);
			}
			graphics.setColor(0x00000000);
			int lineX = x + min * cw;
			graphics.setStrokeStyle(Graphics.DOTTED);
			graphics.drawLine(lineX, y, lineX, y + temp.getHeight() - 1);
			graphics.setStrokeStyle(Graphics.SOLID);
		}
	}

	/** Draws the score bars of all four slots, sliding in from the sides. */
	private static void animateScoreboards() {
		// Two columns with equal gaps. The boards start scrollOffset pixels outward and converge
		// as the offset shrinks to 0.
		int padding = (240 - 2 * scoreboard.getWidth()) / 3;
		int offsetX = 240 - scoreboard.getWidth() - padding;
		int x1 = padding - scrollOffset;
		int x2 = offsetX + scrollOffset;
		int y1 = 320 / 2 - margin - scoreboard.getHeight() - (scrollOffset >> 1);
		int y2 = 320 / 2 + margin + font.lineHeight + (scrollOffset >> 1);
		drawScoreboard(x1, y1, 0, true);
		drawScoreboard(x2, y1, 1, true);
		drawScoreboard(x1, y2, 2, true);
		drawScoreboard(x2, y2, 3, true);
		if (scrollStep > 0) {
			scrollOffset -= scrollStep;
			scrollStep--;
		}
	}

	/** Draws the score bars of the current player. */
	private static void drawActiveScoreboard() {
		int x = margin;
		// Placed at the bottom left, above the softkey bar.
		int y = 320 - bottomMargin - scoreboard.getHeight() - margin;
		drawScoreboard(x, y, rackIndex, false);
	}

	/** Draws the score bars of all players in the order of their ranking. */
	private static void drawRanking() {
		int rowHeight = margin + fontPlain.lineHeight + margin + scoreboard.getHeight();
		// Shows as many rows as fit between the bars, at most playerCount. rankingScroll selects
		// the first row, and hasMoreRanks enables scrolling down.
		int rows = Math.min(playerCount, (320 - topMargin - bottomMargin) / rowHeight);
		int x = (240 - scoreboard.getWidth()) >> 1;
		int y = ((320 - (rows * rowHeight)) >> 1) + fontPlain.lineHeight + scrollOffset;
		for (int i = 0; i < rows && playerTypes[ranking[i + rankingScroll]] != 0; i++) {
			drawScoreboard(x, y, ranking[i + rankingScroll], true);
			y += rowHeight;
		}
		hasMoreRanks = rankingScroll + rows < playerCount;
		Softkeys.paintArrows(graphics, rankingScroll > 0, hasMoreRanks);
		if (scrollStep > 0) {
			scrollOffset -= scrollStep;
			scrollStep--;
		}
	}

	/** Shows the text being entered, followed by a blinking underscore. */
	private static void drawNameEntry() {
		String editedText = KeyInput.peekText();
		int width = fontLarge.textWidth(editedText);
		// Subtraction binds tighter than the shift, so the text is centered. A character still
		// being composed and the blinking underscore follow at its end.
		int x = 240 - width >> 1;
		int y = 320 / 2;
		fontLarge.drawText(graphics, editedText, x, y, Graphics.TOP | Graphics.LEFT);
		if (KeyInput.getPending() != null) {
			fontLarge.drawText(graphics, KeyInput.getPending(),
					x + width - 2, y, Graphics.TOP | Graphics.LEFT);
		}
		if (blinkCounter < 4) {
			fontLarge.drawText(graphics, "_", x + width - 2, y + 3, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws the scrolling background. */
	private static void drawBackground() {
		// Tiles the image across the width starting at bgOffset. It moves left by w / 30 pixels
		// per frame, at least 1, and wraps by one image width so the tiling stays seamless.
		int w = bgImage.getWidth();
		int x = bgOffset;
		do {
			graphics.drawImage(bgImage, x, 0, Graphics.TOP | Graphics.LEFT);
		} while ((x += w) < 240);
		if ((bgOffset -= Math.max(1, w / 30)) < -w)
			bgOffset += w;
	}
}
