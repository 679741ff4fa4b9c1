/*
 * Plays the tutorial to its end through the Phone harness: it presses from the main menu into the
 * tutorial, then loops while levelMode stays true. Each pass waits until the game wants keys and
 * then acts on the current state. In state 0 it reads the text, in state 0x80000002 it picks a
 * rack tile, and in state 0x80000003 it places one. Every new text must match the next entry of
 * localization row 3, in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The whole tutorial, each of its texts in turn. */
public class TutorialTest {

  @Test
  public void guidesThroughEveryStep() throws Exception {
    Phone.startToMenu(false);
    Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitScreen(13);
    assertEquals(2, Phone.get("IngeniousCanvas.playerCount"));
    final String[] texts = (String[]) Phone.call(null, "Localization.getRow", 3);
    // Starting at -1 makes step 0 the first expected text, and each new step must be exactly one
    // past the last, so a skipped text fails.
    int shown = -1;
    for (int turns = 0; ((Boolean) Phone.get("IngeniousCanvas.levelMode")).booleanValue(); turns++) {
      // Bounding the loop at 300 passes turns a step that never advances into a failure instead of
      // a hang.
      assertTrue("stuck at step " + shown, turns < 300);
      Phone.waitFor(() -> isWaitingForKeys(), 30000);
      final int step = ((Integer) Phone.get("IngeniousCanvas.levelIndex")).intValue();
      switch (Phone.state()) {
        case 0:
          if (step != shown) {
            assertEquals(shown + 1, step);
            assertEquals(texts[step], Phone.text());
            shown = step;
          }
          Phone.waitFor(() -> Integer.valueOf(0).equals(Phone.get("IngeniousCanvas.rackOffsetY")), 5000);
          // DOWN is pressed until textRead turns true, and only then does SOFT_LEFT leave the
          // text.
          while (!((Boolean) Phone.get("IngeniousCanvas.textRead")).booleanValue()) {
            Phone.press(Phone.DOWN);
          }
          Phone.press(Phone.SOFT_LEFT);
          break;
        case 0x80000002:
          // step 2 asks for the green tile
          while (step == 2 && !isTile(1, 1)) {
            Phone.press(Phone.RIGHT);
          }
          Phone.press(Phone.FIRE);
          break;
        case 0x80000003:
          // step 4 asks for a move of at least 2 points
          Phone.putTile(step == 4 ? 2 : 0);
          break;
        default:
          Phone.press(Phone.FIRE);
          break;
      }
    }
    // 19 means texts 0 through 19, twenty in all, were each shown in turn.
    assertEquals(19, shown);
    Phone.waitState(0x80000002);
  }

  /** Whether the game waits for a key: a tutorial text, a human's turn, a round or the zoom. */
  private static boolean isWaitingForKeys() {
    final int state = Phone.state();
    // The two tile-choosing states count only when rackIndex is 0, and every state needs
    // messageLines to be null.
    return Phone.get("IngeniousCanvas.messageLines") == null
        && (state == 0 || state == 1 || state == 0x8000000A
        || (state == 0x80000002 || state == 0x80000003)
        && Integer.valueOf(0).equals(Phone.get("IngeniousCanvas.rackIndex")));
  }

  /**
   * Looks up the tile under cursorIndex in row 0 of grid and compares its two bytes, so isTile(1,
   * 1) matches only a tile whose first and second are both 1.
   */
  private static boolean isTile(final int first, final int second) {
    final Object rack = java.lang.reflect.Array.get(Phone.get("IngeniousCanvas.grid"), 0);
    final Object tile = java.lang.reflect.Array.get(rack, ((Integer) Phone.get("IngeniousCanvas.cursorIndex")).intValue());
    return ((Byte) Phone.get(tile, "first")).intValue() == first
        && ((Byte) Phone.get(tile, "second")).intValue() == second;
  }
}
