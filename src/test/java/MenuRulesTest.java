/*
 * Starts the phone once for the class, then checks the Softkeys menu focus and text scrolling, and
 * that Localization returns a text for every index the game reads. Focus is checked by item id
 * through Softkeys.focusedItem, and scrolling through Softkeys.scrollOffset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus' keys (Softkeys) and the texts every screen reads (Localization). */
public class MenuRulesTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.startToMenu(false);
  }

  @Test
  public void wrapsAroundAndChangesOnlyAdjustableItems() throws Exception {
    // From the menu's starting focus, UP moves to item 27 and DOWN then to 29.
    Phone.press(Phone.UP);
    assertEquals(27, Phone.call(null, "Softkeys.focusedItem"));
    Phone.press(Phone.DOWN);
    assertEquals(29, Phone.call(null, "Softkeys.focusedItem"));
    // left and right leave plain items alone
    Phone.press(Phone.RIGHT, Phone.LEFT);
    assertEquals(5, Phone.screen());
    assertEquals(29, Phone.call(null, "Softkeys.focusedItem"));

    // a long text pages down to its end and back up to its start
    Phone.press(Phone.DOWN, Phone.FIRE);
    Phone.waitScreen(17);
    Phone.press(Phone.UP);
    assertEquals(0, Phone.get("Softkeys.scrollOffset"));
    // Pages down until isAtBottom; one more DOWN must leave the offset where it is.
    while (!((Boolean) Phone.call(null, "Softkeys.isAtBottom")).booleanValue()) {
      Phone.press(Phone.DOWN);
    }
    final Object end = Phone.get("Softkeys.scrollOffset");
    Phone.press(Phone.DOWN);
    assertEquals(end, Phone.get("Softkeys.scrollOffset"));
    // Pages back up until the offset is 0.
    while (!Integer.valueOf(0).equals(Phone.get("Softkeys.scrollOffset"))) {
      Phone.press(Phone.UP);
    }
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitScreen(5);
  }

  @Test
  public void holdsEveryTextTheGameReads() throws Exception {
    // Strings 0 to 59 must all be non-empty.
    for (int i = 0; i < 60; i++) {
      assertFalse("string " + i, Phone.string(i).isEmpty());
    }
    for (int i = 0; i < 10; i++) {
      // Formatting with "#" must keep it and add at least one character from the pair's head or
      // tail.
      final String text = (String) Phone.call(null, "Localization.getFormatted", i, "#");
      assertTrue("pair " + i, text.contains("#") && text.length() > 1);
    }
    // Row sizes the game reads: 4, 2, 5 and 20 entries, each non-empty.
    final int[] sizes = {4, 2, 5, 20};
    for (int row = 0; row < 4; row++) {
      final String[] texts = (String[]) Phone.call(null, "Localization.getRow", row);
      assertEquals(sizes[row], texts.length);
      for (final String text : texts) {
        assertNotNull(text);
        assertFalse(text.isEmpty());
      }
    }
  }
}
