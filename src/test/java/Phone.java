import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game as a user runs it: the Ingenious MIDlet started in MicroEmulator's
 * 240x320 device inside this JVM, with record stores in memory, driven by key
 * codes. The emulator loads the game's classes itself (as it does for the
 * jar), so the game's state is read through {@link #get} and its members
 * reached through {@link #call}.
 */
final class Phone {

  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;
  static final int FIRE = -5;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int CLEAR = -8;
  static final int STAR = 42;
  static final int POUND = 35;

  /** The URLs the game asked the phone to open. */
  static final List<String> requests = new Vector<String>();

  private static ClassLoader loader;

  private Phone() {
  }

  /**
   * Starts the MIDlet from target/classes with the jad's attributes, plus the
   * extra jad lines given, and waits until its canvas is built.
   */
  static void start(final String... jadLines) throws Exception {
    final File jad = File.createTempFile("game", ".jad");
    jad.deleteOnExit();
    Files.copy(new File("target/game.jad").toPath(), jad.toPath(),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    final FileWriter out = new FileWriter(jad, true);
    for (final String line : jadLines) {
      out.write(line + "\n");
    }
    out.close();
    org.microemu.app.ui.Message.addListener((level, title, text, e) -> {
      if (text.startsWith("MIDlet requests")) {
        requests.add(text.substring(text.indexOf("URL: ") + 5));
      }
    });
    final Thread emulator = new Thread(() -> Headless.main(new String[] {
        "--device", "org/microemu/device/large/device.xml",
        "--appclasspath", "target/classes",
        "--propertiesjad", jad.getPath(), "Ingenious"}));
    emulator.setDaemon(true);
    emulator.start();
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Ingenious"), 20000);
    loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    waitFor(() -> get("Ingenious.instance") != null, 20000);
  }

  /**
   * Starts the game, with the extra jad lines given, and answers the sound
   * question, which leaves it at the main menu.
   */
  static void startToMenu(final boolean sound, final String... jadLines) throws Exception {
    start(jadLines);
    waitScreen(1);
    press(sound ? SOFT_LEFT : SOFT_RIGHT);
    waitScreen(4);
    press('5');
    waitScreen(5);
  }

  /**
   * Starts the game and a new game from the setup screen with these seat
   * types (0 off, 1 human, 2 to 4 computer levels).
   */
  static void newGame(final int... modes) throws Exception {
    startToMenu(false);
    press(FIRE, FIRE);
    waitFor(() -> screen() == 8 || screen() == 9, 5000);
    if (screen() == 8) {
      press(SOFT_RIGHT);
      waitScreen(9);
    }
    System.arraycopy(modes, 0, get("IngeniousCanvas.playerTypes"), 0, 4);
    press(FIRE);
    waitScreen(13);
  }

  /** The board of the game being played. */
  static Object board() {
    return get("IngeniousCanvas.boardModel");
  }

  /**
   * Finds a legal placement on the board for a tile's two colors, scoring at
   * least the points given, or null.
   *
   * @return the cell and the direction
   */
  static int[] findMove(final int first, final int second, final int points) throws Exception {
    final Object board = board();
    final boolean firstRound = ((Integer) get("IngeniousCanvas.round")).intValue() == 1;
    final int cells = ((Integer) get(board, "cellCount")).intValue();
    for (int cell = 0; cell < cells; cell++) {
      for (int dir = 0; dir < 6; dir++) {
        if (((Boolean) call(board, firstRound ? "isValidMove" : "isOpenPair", cell, dir)).booleanValue()
            && score(cell, dir, first, second) >= points) {
          return new int[] {cell, dir};
        }
      }
    }
    return null;
  }

  /** The points a tile's two colors score on a cell and its neighbor in a direction. */
  static int score(final int cell, final int dir, final int first, final int second) throws Exception {
    final Object board = board();
    final int next = ((Integer) call(board, "neighbor", cell, dir)).intValue();
    return ((Integer) call(board, "countRun", cell, (byte) first, dir, -1)).intValue()
        + ((Integer) call(board, "countRun", next, (byte) second, (dir + 3) % 6, -1)).intValue();
  }

  /** Takes the rack's tile under the cursor and places it legally, scoring at least the points given. */
  static int[] placeTile(final int points) throws Exception {
    waitState(0x80000002);
    press(FIRE);
    return putTile(points);
  }

  /** Places the tile taken from the rack legally, scoring at least the points given. */
  static int[] putTile(final int points) throws Exception {
    waitState(0x80000003);
    final Object tile = get("IngeniousCanvas.selectedPiece");
    final int[] move = findMove(((Byte) get(tile, "first")).intValue(),
        ((Byte) get(tile, "second")).intValue(), points);
    final int side = ((Integer) get(board(), "side")).intValue();
    set(null, "IngeniousCanvas.cursorX", Integer.valueOf(move[0] % side));
    set(null, "IngeniousCanvas.cursorY", Integer.valueOf(move[0] / side));
    set(null, "IngeniousCanvas.rotation", Integer.valueOf(move[1]));
    press(FIRE);
    return move;
  }

  /** Puts a tile of these two colors into a rack position. */
  static void giveTile(final int slot, final int position, final int first, final int second)
      throws Exception {
    Array.set(Array.get(get("IngeniousCanvas.grid"), slot), position,
        make("ColorPair", Integer.valueOf(first), Integer.valueOf(second)));
  }

  /**
   * Ends the game of the human in seat 1: every color at the cap but one, one
   * below it, which the tile of that color then fills. Leaves it at the
   * game-over screen.
   */
  static void fillAllColors(final int color, final int cap) throws Exception {
    waitState(0x80000002);
    final byte[] points = points(0);
    for (int c = 0; c < 6; c++) {
      points[c] = (byte) (c == color ? cap - 1 : cap);
    }
    giveTile(0, 0, color, color);
    placeTile(1);
    waitState(0x8000000C);
  }

  /** The points of a seat's six colors. */
  static byte[] points(final int slot) {
    return ((byte[][]) get("IngeniousCanvas.colorValues"))[slot];
  }

  /** Whether the MIDlet was started in this JVM. */
  static boolean started() {
    return loader != null;
  }

  /** The running MIDlet. */
  static MIDlet midlet() {
    return (MIDlet) get("Ingenious.instance");
  }

  /** Presses and releases each key, and waits until the game has read it. */
  static void press(final int... keys) throws Exception {
    final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    for (final int key : keys) {
      display.keyPressed(key);
      display.keyReleased(key);
      final long start = System.currentTimeMillis();
      final int[] states = (int[]) get("KeyInput.keyStates");
      // the key is read by the next frame, which then clears its slot
      while (System.currentTimeMillis() - start < 150 && allZero(states)) {
        Thread.sleep(5);
      }
      waitFor(() -> allZero(states), 10000);
      Thread.sleep(30);
    }
  }

  /** Presses the keys of a text on the number keys, once for each press. */
  static void keys(final String digits) throws Exception {
    for (int i = 0; i < digits.length(); i++) {
      press(digits.charAt(i));
    }
  }

  private static boolean allZero(final int[] states) {
    for (final int s : states) {
      if (s != 0) {
        return false;
      }
    }
    return true;
  }

  /** Waits for the game to show a screen (IngeniousCanvas.screenState). */
  static void waitScreen(final int screen) throws Exception {
    waitFor(() -> screen() == screen, 20000);
  }

  /** Waits for a state of the game screen (IngeniousCanvas.gameState). */
  static void waitState(final int state) throws Exception {
    waitFor(() -> screen() == 13 && state() == state, 30000);
  }

  static int screen() {
    return ((Integer) get("IngeniousCanvas.screenState")).intValue();
  }

  static int state() {
    return ((Integer) get("IngeniousCanvas.gameState")).intValue();
  }

  /** Waits up to the time given for a condition to hold. */
  static void waitFor(final Callable<Boolean> condition, final long millis) throws Exception {
    final long end = System.currentTimeMillis() + millis;
    while (!condition.call().booleanValue()) {
      assertTrue("timed out, at screen " + (loader == null ? "-" : screen() + "/"
          + Integer.toHexString(state())), System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  /** Waits while a message box is shown. */
  static void waitNoMessage() throws Exception {
    waitFor(() -> get("IngeniousCanvas.messageLines") == null, 10000);
  }

  /** The game's class of that name, as the emulator loaded it. */
  static Class<?> type(final String name) {
    try {
      return Class.forName(name, true, loader);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Reads a static field, written as Class.field. */
  static Object get(final String name) {
    return get(null, name);
  }

  /** Reads a field of an object, or a static field (Class.field) for a null object. */
  static Object get(final Object object, final String name) {
    try {
      return field(object, name).get(object);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Sets a static field, written as Class.field, or a field of an object. */
  static void set(final Object object, final String name, final Object value) {
    try {
      field(object, name).set(object, value);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Field field(final Object object, final String name) {
    try {
      final Field f;
      if (object == null) {
        final int dot = name.indexOf('.');
        f = type(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
      } else {
        f = object.getClass().getDeclaredField(name);
      }
      f.setAccessible(true);
      return f;
    } catch (NoSuchFieldException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Calls a method by its name and number of arguments: a static one
   * (Class.method) for a null object.
   */
  static Object call(final Object object, final String name, final Object... args) throws Exception {
    Class<?> c = object == null ? type(name.substring(0, name.indexOf('.'))) : object.getClass();
    final String method = object == null ? name.substring(name.indexOf('.') + 1) : name;
    for (final Method m : c.getDeclaredMethods()) {
      if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
        m.setAccessible(true);
        return m.invoke(object, args);
      }
    }
    throw new IllegalArgumentException(name);
  }

  /** Builds an object of a game class with the constructor taking that many arguments. */
  static Object make(final String className, final Object... args) throws Exception {
    for (final Constructor<?> k : type(className).getDeclaredConstructors()) {
      if (k.getParameterTypes().length == args.length) {
        k.setAccessible(true);
        return k.newInstance(args);
      }
    }
    throw new IllegalArgumentException(className);
  }

  /** The label of the menu item with that value. */
  static String label(final int value) {
    return (String) Array.get(get("Softkeys.labels"), value & 0xf7ffffff);
  }

  /** The labels of the menu items now shown. */
  static String labels() {
    final int[] values = (int[]) get("Softkeys.values");
    final StringBuffer all = new StringBuffer();
    for (final int v : values) {
      all.append(all.length() > 0 ? "|" : "").append(label(v));
    }
    return all.toString();
  }

  /** The text now shown by the menu, its lines joined by spaces. */
  static String text() {
    return text(new Vector<String>(java.util.Arrays.asList((String[]) get("Softkeys.textLines"))));
  }

  /** A localized string of the game. */
  static String string(final int index) throws Exception {
    return (String) call(null, "Localization.getString", Integer.valueOf(index));
  }

  /** The lines of a wrapped text joined by spaces, or null. */
  static String text(final Object lines) {
    if (lines == null) {
      return null;
    }
    final StringBuffer all = new StringBuffer();
    for (final Object line : (Vector<?>) lines) {
      all.append(all.length() > 0 ? " " : "").append(line);
    }
    return all.toString();
  }

  /** The screen as the phone shows it. */
  static BufferedImage shot() {
    return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
        .getDisplayImage()).getImage();
  }
}
