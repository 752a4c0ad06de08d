/*
 * Maps each character to the list of stroke codes that produce it, in first-seen order, and
 * converts between that map and a binary entry table. parse reads tableCount entries, each made of
 * a marker, one UTF-16LE code unit and a stroke field whose width depends on newStyle and
 * strokeSize; strokes are decoded through the WinImeStrokeRule. toByteArray does the reverse. The
 * changed flag decides whether toByteArray rebuilds or returns cached bytes; put, putAll, remove
 * and edits through lists returned by get all raise it.
 */
package tw.org.seldeno.ime.tbl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import tw.org.seldeno.ime.rule.WinImeStrokeRule;
import tw.org.seldeno.util.DataManipulator;

/**
 * The WinImeTable keycode set.
 * 
 */
public class WinImeTableStrokeMap extends LinkedHashMap<String, List<String>> {

  /**
   * SerialVersionID.
   */
  private static final long serialVersionUID = 7048162604283625940L;

  // tbl data.
  private byte[] data;

  /**
   * Must be set before parse, which reads exactly this many entries (none when it is zero).
   * toByteArray and getTableCount overwrite it with the number of word-stroke pairs.
   */
  private int tableCount;

  private boolean newStyle;

  private int strokeSize;

  // the rule for stroke
  private WinImeStrokeRule imeStrokeRule;

  /**
   * Starts true, so the first toByteArray call builds bytes even for an empty map.
   */
  protected boolean changed = true;

  static Logger logger = Logger
      .getLogger(WinImeTableStrokeMap.class);

  /**
   * Parse Table data to WinImeTable.
   * 
   * @param data
   *          Byte array.
   */
  public void parse(byte[] data) {
    // Entries are added to any already present, not substituted for them. Each new or extended
    // entry goes through put or the get proxy, so changed ends up true.
    this.data = data;
    DataManipulator manipulator = new DataManipulator(data);

    // for each table entry.
    for (int i = 0; i < tableCount; i++) {
      int head = manipulator.readUnsignedShort(false);
      if (head != 0x0001) {
        // The reported offset is the position after the marker plus the header length. The entry
        // is still read after the warning.
        logger.warn("The " + i + " stroke format is error in "
            + (manipulator.getPointer() + WinImeTableHeader.HEADER_LENGTH) + " byte.");
      }
      try {
        // Exactly two bytes are read, so each word is one UTF-16 code unit.
        String word =
            new String(manipulator.read(2),
                "UTF-16LE");
        String stroke = parseStroke(manipulator);
        // A word seen again gains another stroke in its list rather than a new key.
        if (containsKey(word)) {
          get(word).add(stroke);
        } else {
          List<String> strokes = new ArrayList<String>();
          strokes.add(stroke);
          put(word, strokes);
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Write out the IME keycode set.
   * 
   * @return The byte array for this object.
   */
  public byte[] toByteArray() {
    if (changed) {
      DataManipulator manipulator = new DataManipulator();

      Set<String> keySet = keySet();
      int count = 0;
      // Pairs are written in map insertion order as a 2-byte marker, the word's UTF-16LE bytes and
      // a stroke field. Because parse reads two bytes per word, only single-unit words round-trip.
      for (String word : keySet) {
        List<String> strokes = get(word);
        // add count
        count += strokes.size();
        for (String stroke : strokes) {
          manipulator.writeUnsignedShort(0x0001, false);

          try {
            manipulator.write(word.getBytes("UTF-16LE"));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }

          // Generate stroke
          byte[] strokeData = genStroke(stroke);
          manipulator.write(strokeData);
        }
      }
      setTableCount(count);
      data = manipulator.getData();
      // Iterating the proxied lists above sets changed, so this reset must come after the loop.
      changed = false;
    }
    return data;
  }

  /**
   * New style spreads the rule's bytes over the even positions of 16 bytes, so 41 42 becomes 41 00
   * 42 00 followed by zeros. Old style copies them into strokeSize bytes with zero padding. The
   * rule output must fit in 8 bytes or in strokeSize bytes respectively, or the copy throws
   * ArrayIndexOutOfBoundsException.
   */
  private byte[] genStroke(String stroke) {
    byte[] data = getImeStrokeRule().toByteArray(stroke);
    if (isNewStyle()) {
      byte[] newData = new byte[16];
      for (int i = 0; i < data.length; i++) {
        newData[i * 2] = data[i];
      }
      return newData;
    } else {
      byte[] oldData = new byte[getStrokeSize()];
      for (int i = 0; i < data.length; i++) {
        oldData[i] = data[i];
      }
      return oldData;
    }
  }

  private String parseStroke(DataManipulator manipulator) {
    byte[] data = null;
    // New style strokes always take 16 bytes.
    if (isNewStyle()) {
      data = manipulator.read(0x10);
    } else {
      data = manipulator.read(getStrokeSize());
    }
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    // Dropping every zero undoes both the interleaving and the padding from genStroke (41 00 42 00
    // ... gives 41 42). It also drops any zero byte the rule itself produced.
    for (int i = 0; i < data.length; i++) {
      // remove all zero bytes
      if (data[i] != 0x00) {
        bout.write(data[i]);
      }
    }
    try {
      bout.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return getImeStrokeRule().parseStroke(bout.toByteArray());
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<String> get(Object key) {
    // An absent key gives null rather than an empty list.
    if (super.get(key) == null) {
      return null;
    }
    final List<String> instence =
        super.get(key);
    // Wrap the list so that changes to it mark this map as changed.
    List<String> proxyInstence = (List<String>) Proxy.newProxyInstance(
        List.class.getClassLoader(), new Class<?>[] { List.class },
        new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args)
              throws Throwable {
            // Matching is by substring of the method name, so addAll, removeIf and setters all
            // set changed, as do the bulk edits and the iterators and sublists that can edit the
            // list; other reads pass straight through.
            if (method.getName().contains("add")
                || method.getName().contains("remove")
                || method.getName().contains("set")
                || method.getName().contains("clear")
                || method.getName().matches("retainAll|replaceAll|sort|iterator|listIterator|subList")) {
              changed = true;
            }
            return method.invoke(instence, args);
          }

        });
    return proxyInstence;
  }

  @Override
  public List<String> put(String key, List<String> value) {
    changed = true;
    return super.put(key, value);
  }

  @Override
  public void putAll(Map<? extends String, ? extends List<String>> m) {
    changed = true;
    super.putAll(m);
  }

  @Override
  public List<String> remove(Object key) {
    changed = true;
    return super.remove(key);
  }

  public boolean isNewStyle() {
    return newStyle;
  }

  public void setNewStyle(boolean newStyle) {
    this.newStyle = newStyle;
  }

  public int getStrokeSize() {
    return strokeSize;
  }

  public void setStrokeSize(int strokeSize) {
    this.strokeSize = strokeSize;
  }

  public int getTableCount() {
    // Recounts on every call while changed is set but leaves the flag alone, so toByteArray still
    // rebuilds. Calling size on the proxied lists does not raise the flag.
    if (changed) {
      Set<String> keySet = keySet();
      int count = 0;
      for (String key : keySet) {
        List<String> strokes = get(key);
        count += strokes.size();
      }
      setTableCount(count);
    }
    return tableCount;
  }

  public void setTableCount(int tableCount) {
    this.tableCount = tableCount;
  }

  public WinImeStrokeRule getImeStrokeRule() {
    return imeStrokeRule;
  }

  public void setImeStrokeRule(WinImeStrokeRule imeStrokeRule) {
    this.imeStrokeRule = imeStrokeRule;
  }

}
