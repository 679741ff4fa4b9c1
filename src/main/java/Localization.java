import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The class used for reading and providing localizations. Localizations are
 * read from a resource file and accessed by integer lookup indices.
 */
public final class Localization {

  /**
   * Get a localized string.
   * 
   * @param index
   *          the string's index
   * @return the string
   */
  public static final String getString(final int index) {
    return strings[index];
  }

  /**
   * The language of the current localization.
   */
  public static String language = "en";

  /**
   * Array of all the localization's strings.
   */
  private static String[] strings;

  /**
   * Array of all the (head, tail) string pairs.
   */
  private static String[][] pairs;

  /**
   * Array of all the byte sequences.
   */
  private static byte[][] bytes;

  /**
   * Array of the string lists read along with each byte sequence.
   */
  private static String[][] lists;

  /**
   * Array of all the string rows.
   */
  private static String[][] rows;

  /**
   * Array of all the tables, each a sequence of rows.
   */
  private static String[][][] tables;

  /**
   * Get a specific referenced array. Each array is a sequence of strings.
   * 
   * @param index
   *          the requested raw array's index, ranging from (0) to (number of
   *          arrays - 1)
   * @return the requested raw array, a sequence of strings
   */
  public static final String[] getRow(final int index) {
    return Localization.rows[index];
  }

  /**
   * Get a string, formatted by placing an inserted text between the head and
   * tail of a pair.
   * 
   * @param index
   *          the index of the (head, tail) pair
   * @param formatted
   *          the string to insert
   * @return the formatted string (head + formatted + tail)
   */
  public static final String getFormatted(final int index,
      final String formatted) {
    return new StringBuffer()
                .append(Localization.pairs[index][0])
                .append(formatted)
                .append(Localization.pairs[index][1])
                .toString();
  }
  
  /**
   * Load localized strings from the associated resource.
   * 
   * @param tableName
   *          the resource name, without the leading slash and extension
   * @throws IOException
   *           thrown when the file cannot be found or read
   */
  public static void load(String tableName) throws IOException {
    final InputStream input = tableName.getClass()
        .getResourceAsStream("/" + tableName + ".tx2");
    if (input == null) {
      throw new IOException("locale file \"/" + tableName + ".tx2"
          + "\" was not found!");
    }

    try {
      readAll(new DataInputStream(input));
    } finally {
      input.close();
    }
  }

  /**
   * Read in data from the stream (expected to be opened from a localization
   * file).
   * <p>
   * Strings are read with {@code readUTF}.
   * 
   * @param stream
   *          the stream from which data is drawn
   * @throws IOException
   *           thrown when there is a problem reading data
   */
  private static void readAll(final DataInputStream stream)
      throws IOException {
    int i;

    // read a count of strings and read each string in turn:
    Localization.strings = new String[i = stream.readInt()];
    for (int j = 0; j < i; j++) {
      Localization.strings[j] = stream.readUTF();
    }

    // read a count of string pairs and read each pair in turn:
    Localization.pairs = new String[i = stream.readInt()][2];
    for (int j = 0; j < i; j++) {
      Localization.pairs[j][0] = stream.readUTF();
      Localization.pairs[j][1] = stream.readUTF();
    }

    // read a count of string sequences (and their associated byte
    // sequences) and then read each string sequence:
    Localization.lists = new String[i = stream.readInt()][];
    Localization.bytes = new byte[i][];
    byte c;
    for (int j = 0; j < i; j++) {
      // first read a sequence of bytes:
      Localization.bytes[j] = new byte[c = stream.readByte()];
      for (int k = 0; k < c; k++) {
        Localization.bytes[j][k] = stream.readByte();
      }

      // then read a sequence of strings:
      Localization.lists[j] = new String[c = stream.readByte()];
      for (int k = 0; k < c; k++) {
        Localization.lists[j][k] = stream.readUTF();
      }
    }

    // read a count of rows and then read each row's strings:
    Localization.rows = new String[i = stream.readInt()][];
    short s;
    for (int j = 0; j < i; j++) {
      Localization.rows[j] = new String[s = stream.readShort()];
      for (int k = 0; k < s; k++) {
        Localization.rows[j][k] = stream.readUTF();
      }
    }

    // read a count of tables and then read each table:
    Localization.tables = new String[i = stream.readInt()][][];
    for (int j = 0; j < i; j++) {
      Localization.tables[j] = new String[s = stream.readShort()][];
      // each entry is the index of a row:
      for (int k = 0; k < s; k++) {
        short p = stream.readShort();
        Localization.tables[j][k] = Localization.rows[p];
      }
    }
  }

  /**
   * Private constructor; this class has only static members.
   */
  private Localization() {
  }
}
