/*
 * Holds one key-length bucket of a table: a map from fixed-length stroke keys to lists of word
 * codes, with the key order kept in a separate list. createStrokeMaps walks paired stroke and data
 * buffers of length-prefixed records and builds one map per key length, starting at 1. Each parsed
 * map keeps the raw areas it came from. While the map is unchanged, getStrokeArea and getDataArea
 * re-emit those areas; otherwise they rebuild the bytes from the key list and word lists. put,
 * putAll, remove and lists returned by get set the changed flag that picks between the two paths.
 */
package tw.org.seldeno.ime.tbl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import tw.org.seldeno.util.DataManipulator;
import tw.org.seldeno.util.UcsUtil;

public class CmexImeStrokeMap extends HashMap<String, List<String>> {
	/**
	 * Padding that must follow the data in every area; parsing rejects any other remainder, and
	 * rebuilding writes this many zeros.
	 */
	public static final int SPARE_LENGTH = 64;

	/**
	 * Written before each word and once more to close a group; parseGroup finds words by it.
	 */
	public static final byte SPLIT_BYTE = 0;

	/**
	 * Rebuilt areas hold only the keys in this list, in this order; put does not add to it.
	 */
	private ArrayList<String> strokeKeys = new ArrayList<String>();

	private int strokeKeyLength;

	/**
	 * Parsed areas without their outer length prefix, reused while the map is unchanged.
	 */
	private byte[] strokeArea;
	private byte[] dataArea;

	/**
	 * True for a new map, so output is rebuilt; createStrokeMap clears it after filling.
	 */
	protected boolean changed = true;

	static Logger logger = Logger.getLogger(CmexImeStrokeMap.class);

	private static final long serialVersionUID = 8559403655440729502L;

	/**
	 * Reads maxKeyLength records from each buffer, each a 4-byte length followed by that many
	 * bytes. The i-th stroke record is paired with the i-th data record for key length i+1. For
	 * example, with maxKeyLength 2 the first pair gives the one-character map and the second the
	 * two-character map.
	 */
	public static ArrayList<CmexImeStrokeMap> createStrokeMaps(byte[] strokeAreas, byte[] dataAreas, int maxKeyLength)
			throws CmexImeTableException {
		ArrayList<CmexImeStrokeMap> strokeMaps = new ArrayList<CmexImeStrokeMap>();
		CmexImeStrokeMap strokeMap;
		logger.info("Start to create stroke maps, Total:" + maxKeyLength);
		DataManipulator strokeManipulator = new DataManipulator(strokeAreas);
		DataManipulator dataManipulator = new DataManipulator(dataAreas);
		strokeManipulator.setPointer(0);
		dataManipulator.setPointer(0);
		for (int i = 0; i < maxKeyLength; i++) {
			logger.info("Start to create stroke map, Stroke key length:" + (i + 1));
			// readLength also checks that the record fits the rest of the buffer, so the reads
			// below stay in bounds.
			int strokeAreaLength = readLength(strokeManipulator, strokeAreas.length);
			int dataAreaLength = readLength(dataManipulator, dataAreas.length);
			byte[] stroke = strokeManipulator.read(strokeAreaLength);
			byte[] data = dataManipulator.read(dataAreaLength);
			strokeMap = createStrokeMap(stroke, data, i + 1);
			strokeMaps.add(strokeMap);
			logger.info("End to create stroke map, Stroke key length:" + (i + 1));
		}
		return strokeMaps;
	}

	private static CmexImeStrokeMap createStrokeMap(byte[] strokeArea, byte[] dataArea, int strokeLength)
			throws CmexImeTableException {
		CmexImeStrokeMap strokeMap = new CmexImeStrokeMap();
		// Keys and groups are matched by position, so the n-th key gets the n-th group and the
		// counts must agree.
		ArrayList<String> strokeList = parseStroke(strokeArea, strokeLength);
		ArrayList<ArrayList<String>> dataList = parseData(dataArea);
		if (strokeList.size() != dataList.size()) {
			throw new CmexImeTableException("Stroke list size not eq data list size.");
		}
		for (int i = 0; i < strokeList.size(); i++) {
			strokeMap.put(strokeList.get(i), dataList.get(i));
		}
		strokeMap.setStrokeKeys(strokeList);
		strokeMap.setStrokeKeyLength(strokeLength);
		// Cleared after the puts above, each of which set it.
		strokeMap.changed = false;
		strokeMap.strokeArea = strokeArea;
		strokeMap.dataArea = dataArea;
		return strokeMap;
	}

	/**
	 * Layout: a 4-byte key-data length, keys of strokeLength bytes each, then exactly SPARE_LENGTH
	 * bytes. For example, strokeLength 2 and data length 6 give three keys, and the area must be 4
	 * + 6 + 64 = 74 bytes. Keys are decoded with the default charset.
	 */
	private static ArrayList<String> parseStroke(byte[] strokeArea, int strokeLength) throws CmexImeTableException {
		ArrayList<String> strokeList = new ArrayList<String>();
		DataManipulator manipulator = new DataManipulator(strokeArea);
		String strokeKey;
		int strokeDataLength = readLength(manipulator, strokeArea.length);

		for (int i = 0; i < strokeDataLength; i += strokeLength) {
			// A zero or negative strokeLength would keep i from advancing, so it is rejected along
			// with keys that overrun the area.
			if (strokeLength <= 0 || strokeLength > strokeArea.length - manipulator.getPointer()) {
				throw new CmexImeTableException("Stroke table:" + strokeLength + " format exception.");
			}
			strokeKey = new String(manipulator.read(strokeLength));
			strokeList.add(strokeKey);
		}
		int spareLength = strokeArea.length - manipulator.getPointer();
		if (spareLength != SPARE_LENGTH) {
			throw new CmexImeTableException("Stroke table:" + strokeLength + " format exception.");
		}
		return strokeList;
	}

	/**
	 * Layout: a 4-byte total, groups each made of a 4-byte length plus its bytes, then
	 * SPARE_LENGTH bytes. i counts each group's prefix too, so groups of 6 and 10 bytes need a
	 * total of 4 + 6 + 4 + 10 = 24.
	 */
	private static ArrayList<ArrayList<String>> parseData(byte[] dataArea) throws CmexImeTableException {
		ArrayList<ArrayList<String>> dataList = new ArrayList<ArrayList<String>>();
		DataManipulator manipulator = new DataManipulator(dataArea);
		int dataLength = readLength(manipulator, dataArea.length);
		for (int i = 0; i < dataLength;) {
			int groupLength = readLength(manipulator, dataArea.length);
			i += 4;
			byte[] groupData = manipulator.read(groupLength);
			i += groupLength;
			dataList.add(parseGroup(groupData));
		}
		int spareLength = dataArea.length - manipulator.getPointer();
		if (spareLength != SPARE_LENGTH) {
			throw new CmexImeTableException("data table:" + dataArea + " format exception.");
		}
		return dataList;
	}

	/**
	 * total is the buffer size. The value read must be non-negative and no larger than the bytes
	 * left after its own 4 bytes.
	 */
	private static int readLength(DataManipulator manipulator, int total) throws CmexImeTableException {
		if (total - manipulator.getPointer() < 4) {
			throw new CmexImeTableException("Table length format exception.");
		}
		long length = manipulator.readUnsignedLong(false);
		if (length < 0 || length > total - manipulator.getPointer()) {
			throw new CmexImeTableException("Table length:" + length + " format exception.");
		}
		return (int) length;
	}

	/**
	 * Each zero byte that is not the last byte starts a UTF-16LE word, which is stored as the code
	 * UcsUtil.wordToCode returns. A truncated trailing word ends the scan without an error. For
	 * the bytes 00 41 00 00, one word is read from bytes 1 and 2, then i reaches byte 3, and that
	 * final zero closes the group.
	 */
	private static ArrayList<String> parseGroup(byte[] groupData) {
		ArrayList<String> wordList = new ArrayList<String>();
		for (int i = 0; i < groupData.length; i++) {
			if (groupData[i] == SPLIT_BYTE && i != groupData.length - 1) {
				if (i + 2 >= groupData.length) {
					break;
				}
				// Sized from the high byte of the first UTF-16LE unit; as signed bytes 0xD8 to
				// 0xDB are -40 to -37, so the range test still holds.
				byte[] wordData;
				// a high surrogate means the word spans two UTF-16 units
				if (groupData[i + 2] >= (byte) 0xD8 && groupData[i + 2] <= (byte) 0xDB) {
					wordData = new byte[4];
				} else {
					wordData = new byte[2];
				}
				if (i + 1 + wordData.length > groupData.length) {
					break;
				}
				System.arraycopy(groupData, i + 1, wordData, 0, wordData.length);
				try {
					String word = new String(wordData, "UTF-16LE");
					String code = UcsUtil.wordToCode(word);
					wordList.add(code);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Together with the loop's i++, this lands i on the byte after the word, where the
				// next zero byte is expected.
				i += wordData.length;
			}
		}
		return wordList;
	}

	/**
	 * Returns the area with the 4-byte outer prefix that createStrokeMaps reads. When rebuilding,
	 * keys are joined in list order and encoded with the default charset, as parseStroke decodes
	 * them. For example, three 2-byte keys give 6 data bytes, an inner area of 6 + 64 + 4 = 74 and
	 * a 78-byte result.
	 */
	public byte[] getStrokeArea() {
		DataManipulator manipulator = null;
		if (!isChanged()) {
			byte[] data = new byte[strokeArea.length + 4];
			manipulator = new DataManipulator(data);
			manipulator.writeUnsignedLong(strokeArea.length, false);
			manipulator.write(strokeArea);
			return manipulator.getData();
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < getStrokeKeys().size(); i++) {
			buffer.append(getStrokeKeys().get(i));
		}
		byte[] strokeData = buffer.toString().getBytes();
		byte[] spareData = new byte[SPARE_LENGTH];
		int strokeDataLength = strokeData.length;
		int strokeAreaLength = strokeDataLength + SPARE_LENGTH + 4;
		byte[] data = new byte[strokeAreaLength + 4];
		manipulator = new DataManipulator(data);
		manipulator.setPointer(0);
		manipulator.writeUnsignedLong(strokeAreaLength, false);
		manipulator.writeUnsignedLong(strokeDataLength, false);
		manipulator.write(strokeData);
		manipulator.write(spareData);
		// Kept area leaves out the outer prefix, as a parsed one does; changed stays true here so
		// getDataArea can still rebuild.
		strokeArea = Arrays.copyOfRange(data, 4, data.length);
		return manipulator.getData();
	}

	/**
	 * Same framing as getStrokeArea, but for word groups. Each group is written as a zero byte
	 * plus UTF-16LE bytes per word, then a closing zero, all behind a 4-byte group length. One
	 * group with one 2-byte word is 4 bytes, giving data length 8, an inner area of 76 and an
	 * 80-byte result.
	 */
	public byte[] getDataArea() {
		DataManipulator manipulator = null;
		if (!isChanged()) {
			byte[] data = new byte[dataArea.length + 4];
			manipulator = new DataManipulator(data);
			manipulator.writeUnsignedLong(dataArea.length, false);
			manipulator.write(dataArea);
			return manipulator.getData();
		}

		DataManipulator dataManipulator = new DataManipulator();
		for (int i = 0; i < getStrokeKeys().size(); i++) {
			// Every listed key needs a group in the map, since a missing one makes get return null
			// here.
			List<String> group = get(getStrokeKeys().get(i));
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			for (int j = 0; j < group.size(); j++) {
				bout.write(0);
				try {
					String code = group.get(j);
					String word = UcsUtil.codeToWord(code);
					bout.write(word.getBytes("UTF-16LE"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			bout.write(SPLIT_BYTE);
			byte[] groupData = bout.toByteArray();
			int groupLength = groupData.length;
			dataManipulator.writeUnsignedLong(groupLength, false);
			dataManipulator.write(groupData);
		}

		byte[] spareData = new byte[SPARE_LENGTH];
		int dataLength = dataManipulator.getLength();
		int dataAreaLength = dataLength + SPARE_LENGTH + 4;
		byte[] data = new byte[dataAreaLength + 4];
		manipulator = new DataManipulator(data);
		manipulator.writeUnsignedLong(dataAreaLength, false);
		manipulator.writeUnsignedLong(dataLength, false);
		manipulator.write(dataManipulator.getData());
		manipulator.write(spareData);
		// Clears changed, so after this call getStrokeArea returns its kept bytes instead of
		// rebuilding.
		dataArea = Arrays.copyOfRange(data, 4, data.length);
		changed = false;
		return manipulator.getData();
	}

	@Override
	public boolean equals(Object o) {
		// Key length and key order are compared first, then the entries; the raw areas and the
		// changed flag are not compared.
		if (o instanceof CmexImeStrokeMap) {
			CmexImeStrokeMap other = (CmexImeStrokeMap) o;
			if (strokeKeyLength == other.strokeKeyLength && strokeKeys.equals(other.strokeKeys)) {
				return super.equals(other);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public List<String> put(String key, List<String> value) {
		// Each write to the map forces the next output to be rebuilt.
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

	@Override
	public List<String> get(Object key) {
		if (super.get(key) == null) {
			return null;
		} else {
			final List<String> instence = super.get(key);
			// the returned list marks this map as changed when it is modified
			List<String> proxyInstence = (List) Proxy.newProxyInstance(List.class.getClassLoader(),
					new Class[] { List.class }, new InvocationHandler() {

						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							if (method.getName().contains("add") || method.getName().contains("remove")
									|| method.getName().contains("set") || method.getName().contains("clear")) {
								changed = true;
							}
							return method.invoke(instence, args);
						}
					});
			return proxyInstence;
		}
	}

	/**
	 * Returns the live list; edits through it change the output order but do not set changed.
	 */
	public ArrayList<String> getStrokeKeys() {
		return strokeKeys;
	}

	public void setStrokeKeys(ArrayList<String> strokeKeys) {
		this.strokeKeys = strokeKeys;
	}

	public int getStrokeKeyLength() {
		return strokeKeyLength;
	}

	public void setStrokeKeyLength(int strokeKeyLength) {
		this.strokeKeyLength = strokeKeyLength;
	}

	public boolean isChanged() {
		return changed;
	}
}
