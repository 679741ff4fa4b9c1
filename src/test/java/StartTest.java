import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Loading, the sound question, the title and the main menu. */
public class StartTest {

  @Test
  public void loadsAsksForSoundAndReachesTheMainMenu() throws Exception {
    Phone.start();
    Phone.waitScreen(1);
    assertEquals("Turn sound on?", Phone.string(25));
    for (final String images : new String[] {"guiImages", "boardTiles", "boardZoomTiles", "colorImages"}) {
      assertNotNull(images, Phone.get("IngeniousCanvas." + images));
    }
    assertEquals(12, ((Object[]) Phone.get("IngeniousCanvas.boardTiles")).length);

    // yes: with no saved volume the middle level
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitScreen(4);
    assertEquals(2, Phone.call(null, "Navigator.getEffectiveLevel"));

    Phone.press('7');
    Phone.waitScreen(5);
    assertEquals("Play|Help|Options|High scores|About", Phone.labels());
  }
}
