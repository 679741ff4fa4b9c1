/*
 * Checks that the first new game offers the tutorial, that declining it reaches seat setup outside
 * level mode, and that the offer is not shown a second time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The play menu, and the tutorial offered before the first new game. */
public class PlayMenuTest {

  @Test
  public void offersTheTutorialBeforeTheFirstNewGame() throws Exception {
    Phone.startToMenu(false);
    Phone.press(Phone.FIRE);
    Phone.waitScreen(22);
    assertEquals("New game|Load game|Tutorial", Phone.labels());

    Phone.press(Phone.FIRE);
    Phone.waitScreen(8);
    assertEquals(Phone.string(4), Phone.text());
    // SOFT_RIGHT declines the offer.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitScreen(9);
    assertFalse(((Boolean) Phone.get("IngeniousCanvas.levelMode")).booleanValue());

    // asked once only
    Phone.press(Phone.SOFT_RIGHT, Phone.FIRE);
    Phone.waitScreen(22);
    Phone.press(Phone.FIRE);
    Phone.waitScreen(9);
  }
}
