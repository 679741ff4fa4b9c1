import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Makes the game's localization file (read by {@code Localization.readAll})
 * from a readable text file. The build runs it as
 * {@code java MakeTexts.java <texts> <tx2>}.
 * <p>
 * Each line of the text file is a comment ({@code #}), empty, or one entry:
 * {@code s<n> = text} for string n, {@code p<n> = head{}tail} for pair n and
 * {@code r<row>.<n> = text} for entry n of a row. Indices have no gaps.
 */
final class MakeTexts {

  public static void main(final String[] args) throws Exception {
    final List<String> strings = new ArrayList<>();
    final List<String[]> pairs = new ArrayList<>();
    final TreeMap<Integer, List<String>> rows = new TreeMap<>();
    for (final String line : Files.readAllLines(new File(args[0]).toPath(),
        StandardCharsets.UTF_8)) {
      if (line.trim().isEmpty() || line.startsWith("#")) {
        continue;
      }
      final int eq = line.indexOf(" = ");
      final String key = line.substring(0, eq);
      final String text = line.substring(eq + 3);
      if (key.startsWith("s")) {
        put(strings, key.substring(1), text);
      } else if (key.startsWith("p")) {
        final int at = text.indexOf("{}");
        put(pairs, key.substring(1),
            new String[] {text.substring(0, at), text.substring(at + 2)});
      } else {
        final int dot = key.indexOf('.');
        final Integer row = Integer.valueOf(key.substring(1, dot));
        rows.putIfAbsent(row, new ArrayList<>());
        put(rows.get(row), key.substring(dot + 1), text);
      }
    }
    if (rows.size() != rows.lastKey() + 1) {
      throw new IllegalArgumentException("a row is missing");
    }

    final File out = new File(args[1]);
    out.getParentFile().mkdirs();
    try (DataOutputStream data = new DataOutputStream(new FileOutputStream(out))) {
      data.writeInt(strings.size());
      for (final String s : strings) {
        data.writeUTF(s);
      }
      data.writeInt(pairs.size());
      for (final String[] p : pairs) {
        data.writeUTF(p[0]);
        data.writeUTF(p[1]);
      }
      // no lists
      data.writeInt(0);
      data.writeInt(rows.size());
      for (final List<String> row : rows.values()) {
        data.writeShort(row.size());
        for (final String s : row) {
          data.writeUTF(s);
        }
      }
      // no tables
      data.writeInt(0);
    }
  }

  /** Appends an entry, which must take the next index of its list. */
  private static <T> void put(final List<T> list, final String index, final T entry) {
    if (Integer.parseInt(index) != list.size()) {
      throw new IllegalArgumentException("entry " + index + " is out of order");
    }
    list.add(entry);
  }
}
