/*
 * Seeds the two record stores an earlier run would have left, a settings record and a high-score
 * record, then drives the menus to check that each value is shown. It then exits and checks that
 * the settings are written back with seat 4 changed and that the high scores keep their full
 * length.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Settings, names, seat types, slot names and high scores kept between runs. */
public class PersistenceTest {

  private static final String[] SLOTS = {"Empty", "Ann, CPU 1 - round 4", "Empty", "Empty"};
  private static final String[] NAMES = {"Ann", "Bo", "Cy", "Di"};

  @Test
  public void readsWhatAnEarlierRunKeptAndKeepsItAgain() throws Exception {
    // what an earlier run left in the record stores
    Phone.start();
    // The settings record holds four slot names, then each seat's name and type byte, then a level
    // byte and a sound-mode byte.
    final ByteArrayOutputStream settings = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(settings);
    for (final String slot : SLOTS) {
      out.writeUTF(slot);
    }
    final int[] modes = {1, 3, 1, 0};
    for (int k = 0; k < 4; k++) {
      out.writeUTF(NAMES[k]);
      out.writeByte(modes[k]);
    }
    // Level 3 is read back by getEffectiveLevel and shown as High, and mode 1 is shown as Effects.
    out.writeByte(3);
    out.writeByte(1);
    Phone.call(null, "ColorPair.saveRecord", "IngeniousSettings", settings.toByteArray());
    final ByteArrayOutputStream scores = new ByteArrayOutputStream();
    final DataOutputStream table = new DataOutputStream(scores);
    // Holds twenty high-score entries of six bytes and a name each; only entry 10 has a nonzero
    // first byte and a name, and it is listed first with 5.
    for (int i = 0; i < 20; i++) {
      table.write(new byte[] {(byte) (i == 10 ? 5 : 0), 6, 7, 8, 9, 10});
      table.writeUTF(i == 10 ? "Cy" : "Empty");
    }
    Phone.call(null, "ColorPair.saveRecord", "IngeniousHS", scores.toByteArray());

    Phone.waitScreen(1);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitScreen(4);
    assertEquals(3, Phone.call(null, "Navigator.getEffectiveLevel"));
    Phone.press(Phone.FIRE);
    Phone.waitScreen(5);
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitScreen(6);
    assertEquals("Volume: High|Sound: Effects", Phone.labels());
    Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.UP, Phone.FIRE);
    Phone.waitScreen(12);
    Phone.press(Phone.RIGHT, Phone.RIGHT);
    assertEquals("1. Cy ... 5", Phone.label(22));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitScreen(5);

    // no tutorial offer once settings exist
    Phone.press(Phone.FIRE, Phone.FIRE);
    // Seat types 1 and 3 show as the stored name and as CPU medium, and 0 shows as Off.
    Phone.waitScreen(9);
    assertEquals("Start|Help|1. Ann|2. CPU medium|3. Cy|4. Off", Phone.labels());
    // UP from Start wraps round to seat 4 and RIGHT turns it from Off to human; leaving the screen
    // keeps the change.
    Phone.press(Phone.UP, Phone.RIGHT, Phone.SOFT_RIGHT);
    Phone.waitScreen(5);
    Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
    Phone.waitScreen(11);
    assertEquals("2. " + SLOTS[1], Phone.label(19));
    Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
    Phone.waitScreen(5);

    // exit keeps them, with seat 4 now a human
    Phone.call(null, "ColorPair.saveRecord", "IngeniousSettings", new byte[0]);
    Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
    Phone.waitFor(() -> ((byte[]) Phone.call(null, "ColorPair.loadRecord", "IngeniousSettings")).length > 0, 5000);
    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(
        (byte[]) Phone.call(null, "ColorPair.loadRecord", "IngeniousSettings")));
    for (final String slot : SLOTS) {
      assertEquals(slot, in.readUTF());
    }
    modes[3] = 1;
    for (int k = 0; k < 4; k++) {
      assertEquals(NAMES[k], in.readUTF());
      assertEquals(modes[k], in.readByte());
    }
    assertEquals(3, in.readByte());
    assertEquals(1, in.readByte());
    final byte[] kept = (byte[]) Phone.call(null, "ColorPair.loadRecord", "IngeniousHS");
    assertEquals(scores.size(), kept.length);
  }
}
