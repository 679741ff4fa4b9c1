import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** A solo game, its cap of 36 and its result. */
public class SoloTest {

  @Test
  public void playsAloneUpToThirtySix() throws Exception {
    Phone.newGame(1, 0, 0, 0);
    assertEquals(36, Phone.get("IngeniousCanvas.maxValue"));
    assertEquals(1, Phone.get("IngeniousCanvas.gridWidth"));

    // no round screens: each tile is a round, and the rack gets a new tile
    Phone.placeTile(0);
    Phone.waitFor(() -> Integer.valueOf(2).equals(Phone.get("IngeniousCanvas.round")), 10000);
    Phone.waitState(0x80000002);
    assertNotNull(Array.get(Array.get(Phone.get("IngeniousCanvas.grid"), 0), 0));

    // a colour passes 18 without an extra turn
    Phone.points(0)[0] = 17;
    Phone.giveTile(0, 0, 0, 0);
    Phone.placeTile(2);
    Phone.waitFor(() -> Integer.valueOf(3).equals(Phone.get("IngeniousCanvas.round")), 10000);
    assertTrue(Phone.points(0)[0] > 18);

    // all six at 36 ends it: the high score, then the solo result
    Phone.fillAllColors(4, 36);
    Phone.press(Phone.FIRE);
    Phone.waitScreen(20);
    Phone.press(Phone.FIRE);
    Phone.waitScreen(16);
    assertEquals(36, Phone.points(0)[4]);
    Phone.press(Phone.FIRE);
    Phone.waitScreen(12);
    assertEquals("1. Player 1 ... 36", Phone.label(22));
  }
}
