import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** More games, shown only when the jad enables it, opens its page. */
public class MoreGamesTest {

  @Test
  public void opensThePageTheJadEnables() throws Exception {
    Phone.startToMenu(false, "XozMoreEnable: true", "XozMoreLabel: Extras");
    assertEquals("Play|Help|Options|High scores|Extras|About", Phone.labels());

    Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
    Phone.waitFor(() -> !Phone.requests.isEmpty(), 5000);
    assertEquals("http://r.example/i/?p=ingenious&l=en&v=1.0.5&c=abc&g=N6270&j=1&m=1",
        Phone.requests.get(0));
    // the emulator's phone opens it without leaving the game
    assertEquals(5, Phone.screen());
  }
}
