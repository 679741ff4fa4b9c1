import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's items, and exit with its confirmation. */
public class MainMenuTest {

  @Test
  public void showsEachItemAndExitsAfterConfirming() throws Exception {
    // no: silent
    Phone.startToMenu(false);
    assertEquals(0, Phone.call(null, "Navigator.getEffectiveLevel"));
    assertFalse(Phone.labels().contains("More games"));

    // help: the rules, scrolled a page at a time
    Phone.press(Phone.DOWN, Phone.FIRE);
    Phone.waitScreen(17);
    assertTrue(Phone.text().startsWith("RULES"));
    Phone.press(Phone.DOWN);
    assertEquals(Phone.get("Softkeys.rowsVisible"), Phone.get("Softkeys.scrollOffset"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitScreen(5);

    // options: left and right change the volume and the sound mode
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitScreen(6);
    assertEquals("Volume: Off|Sound: Music", Phone.labels());
    Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
    assertEquals("Volume: Medium|Sound: Effects", Phone.labels());
    assertEquals(2, Phone.call(null, "Navigator.getEffectiveLevel"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitScreen(5);

    // high scores, and about with the version
    Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
    Phone.waitScreen(12);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitScreen(5);
    Phone.press(Phone.UP, Phone.FIRE);
    Phone.waitScreen(21);
    assertTrue(Phone.text(), Phone.text().contains("Version 1.0.5"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitScreen(5);

    // exit: no goes back, yes saves the settings and high scores
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitScreen(7);
    assertEquals("Do you really want to quit?", Phone.text());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitScreen(5);
    Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
    Phone.waitFor(() -> Phone.call(null, "ColorPair.loadRecord", "IngeniousSettings") != null, 5000);
    assertTrue(((Boolean) Phone.get("Ingenious.exitRequested")).booleanValue());
    assertNotNull(Phone.call(null, "ColorPair.loadRecord", "IngeniousHS"));
    final byte[] settings = (byte[]) Phone.call(null, "ColorPair.loadRecord", "IngeniousSettings");
    // the volume and sound mode close the record
    assertEquals(2, settings[settings.length - 2]);
    assertEquals(1, settings[settings.length - 1]);
  }
}
