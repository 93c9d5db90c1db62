/*
 * Reads comma-separated lines from a stream into a shared static list of key and value pairs;
 * getEntries returns that list, which is null until the first load.
 */
package game.reversi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class KeyValue {
  /**
   * Replaced by a new list on each loadEntries call, so earlier entries are dropped.
   */
  public static List entries;
  public String key;
  public String value;

  public KeyValue(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public static List getEntries() {
    return entries;
  }

  /**
   * Each line is split on commas, and the first two fields are trimmed into key and value. Further
   * fields are ignored and lines with fewer than two fields are skipped, so "a, b ,c" gives key
   * "a" and value "b". The loop returns when readLine gives null.
   */
  public static void loadEntries(InputStream stream) throws IOException {
    entries = new ArrayList();
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

    while (true) {
      String line = reader.readLine();
      if (line != null) {
        String[] parts = line.split(",");
        if (parts.length >= 2) {
          String key = parts[0].trim();
          String value = parts[1].trim();
          entries.add(new KeyValue(key, value));
        }
      }
      if (line == null) {
        return;
      }
    }
  }

  public String getValue() {
    return this.value;
  }

  public String getKey() {
    return this.key;
  }
}
