/*
 * Drives seat setup from the main menu: it cycles the seat types, types a name by multi-tap, opens
 * help and starts a three-seat game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The seats of a new game, a name typed by multi-tap, help and start. */
public class SetupTest {

  @Test
  public void setsSeatsAndNamesThenStarts() throws Exception {
    Phone.startToMenu(false);
    Phone.press(Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT);
    Phone.waitScreen(9);
    assertEquals("Start|Help|1. Player 1|2. CPU easy|3. Off|4. Off", Phone.labels());

    // seat 2 cycles through every type; seat 1 stays human
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
    final StringBuffer seen = new StringBuffer();
    // Each RIGHT steps seat 2 forward, so five presses go round all five types and end back at CPU
    // easy.
    for (int i = 0; i < 5; i++) {
      Phone.press(Phone.RIGHT);
      seen.append(Phone.label(0x0800000A)).append('|');
    }
    assertEquals("2. CPU medium|2. CPU hard|2. Off|2. Player 2|2. CPU easy|", seen.toString());
    // Traced: seat 2 goes from easy to human to off, seat 3 goes from off to hard, and seat 4 goes
    // from off to human to easy; after three UPs, LEFT on seat 1 leaves it human.
    Phone.press(Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
    Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.LEFT);
    assertArrayEquals(new int[] {1, 0, 4, 2}, (int[]) Phone.get("IngeniousCanvas.playerTypes"));

    // seat 1's name: delete it, then type A, N and N on 2 and 6
    Phone.press(Phone.FIRE);
    Phone.waitScreen(10);
    for (int i = 0; i < 7; i++) {
      Phone.press(Phone.SOFT_RIGHT);
    }
    Phone.press(Phone.CLEAR);
    // Key 2 gives A and two presses on 6 give N; the pause ends that letter, so the next two
    // presses on 6 add a second N.
    Phone.keys("266");
    Thread.sleep(1300);
    Phone.keys("66");
    Phone.press(Phone.FIRE);
    Phone.waitScreen(9);
    assertEquals("1. ANN", Phone.label(0x08000009));

    Phone.press(Phone.UP, Phone.FIRE);
    Phone.waitScreen(18);
    assertTrue(Phone.text().startsWith("NEW GAME"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitScreen(9);

    // Seat 2 is off, so three seats play.
    Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
    Phone.waitScreen(13);
    assertEquals(3, Phone.get("IngeniousCanvas.playerCount"));
    assertEquals("ANN", ((String[]) Phone.get("IngeniousCanvas.slotNames"))[0]);
  }
}
