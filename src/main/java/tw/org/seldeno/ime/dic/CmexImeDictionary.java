/*
 * Reads and writes a phrase-library binary and edits it in memory. parse splits the bytes into a
 * 29-byte header, a fixed prompt area with one 304-byte record per IME slot 1 to 255, one
 * length-prefixed UCS list per word length, and one stroke area per slot; toByteArray writes the
 * same layout back. The UCS lists are shared by every attrib map, and each attrib map keeps one
 * strokes list per UCS length whose entries line up by index with the words in the matching UCS
 * list. The handler from getHandler edits that shared state and needs setCurrentIme before any
 * stroke edit.
 */
package tw.org.seldeno.ime.dic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import tw.org.seldeno.ime.CmexImePrompMap;
import tw.org.seldeno.ime.Ime;
import tw.org.seldeno.ime.ImeException;
import tw.org.seldeno.ime.handler.ImeDictionaryHandler;
import tw.org.seldeno.util.DataManipulator;
import tw.org.seldeno.util.UcsUtil;

public class CmexImeDictionary implements ImeDictionary {
	static Logger logger = Logger.getLogger(CmexImeDictionary.class);
	public static final String FILE_TITLE = "Table_Phrase_Library";
	/**
	 * The header is the 20-byte title, two 4-byte values (version and file length) and one byte
	 * for maxUcsLength: 20 + 4 + 4 + 1 = 29.
	 */
	public static final int HEADER_LENGTH = 29;
	/**
	 * 255 slot records of PROMP_EACH_DATA_LENGTH plus a 4-byte stroke-area length make 255 * 304 =
	 * 77520 bytes; adding PROMP_REMAIN_DATA_LENGTH (83) gives 77603, which is why toByteArray
	 * writes 83 zero bytes after the records.
	 */
	public static final int PROMP_AREA_LENGTH = 77603;
	public static final int PROMP_EACH_DATA_LENGTH = 300;
	public static final int PROMP_REMAIN_DATA_LENGTH = 83;
	/**
	 * Size of one stroke list for a slot with no attrib map; such a slot takes this times
	 * maxUcsLength bytes in the stroke area, e.g. 216 bytes when maxUcsLength is 3.
	 */
	public static final int EMPTY_STROKE_AREA_LENGTH = 72;
	/**
	 * Only byte 0 is set, in the static block below; the other 71 bytes stay zero.
	 */
	static final byte[] EMPTY_STROKE_AREA = new byte[EMPTY_STROKE_AREA_LENGTH];
	static {
		EMPTY_STROKE_AREA[0] = 0x44;
	}
	/**
	 * One map per used IME slot; the readers and writers find a slot by scanning this list for its
	 * index, and the first map with a given index wins.
	 */
	private List<CmexImeDictionaryAttribMap> attribMaps = new ArrayList<CmexImeDictionaryAttribMap>();
	/**
	 * Element k holds the words of UCS length k + 1; every attrib map's strokeLists is indexed the
	 * same way.
	 */
	private List<CmexImeDictionaryUcsList> ucsLists = new ArrayList<CmexImeDictionaryUcsList>();
	private Map<Ime, CmexImeDictionaryAttribMap> imeMap = new HashMap<Ime, CmexImeDictionaryAttribMap>();
	/**
	 * Attrib map of currentIme, set only by setCurrentIme; stroke edits in the handler write to
	 * it.
	 */
	private CmexImeDictionaryAttribMap currentAttribMap;
	private String fileTitle = FILE_TITLE;
	private Ime currentIme = Ime.NULL;
	private int version = 1;
	private int fileLength;
	/**
	 * Number of UCS lists and of stroke lists per attrib map; 0 until a file is parsed or a word
	 * is added.
	 */
	private int maxUcsLength = 0;
	/**
	 * A 4-byte length plus a 300-byte zero record, written for slots with no attrib map; only byte
	 * 0 is filled, in prompMapToByteArray.
	 */
	private byte[] emptyPrompArea = new byte[PROMP_EACH_DATA_LENGTH + 4];

	public CmexImeDictionary() {
	}

	/**
	 * Registers an IME with its id as slot index and a prompt map built from the given keys and
	 * values. The new map starts with no stroke lists, so IMEs must be set up before words are
	 * added: createUcsList only extends maps already registered.
	 */
	void setupIme(Ime ime, String prompKeys, String prompValues) {
		CmexImeDictionaryAttribMap aMap = new CmexImeDictionaryAttribMap(ime
				.getId());
		aMap.setPrompMap(new CmexImeDictionaryPrompMap(prompKeys, prompValues));
		getAttribMaps().add(aMap);
		imeMap.put(ime, aMap);
	}

	/**
	 * Reads the whole stream to its end. Parsing order follows the file layout: header, prompt
	 * area, UCS lists, stroke areas.
	 */
	void parse(InputStream in) throws IOException, CmexImeDictionaryException {
		// The whole stream is loaded and then closed here, so the caller's stream cannot be reused
		// after loadImeTable.
		byte[] fullData = in.readAllBytes();
		in.close();
		DataManipulator dm = new DataManipulator(fullData);

		// Order matters beyond layout: the header sets maxUcsLength, which the prompt step uses as
		// the empty-slot threshold, and the UCS and stroke steps need the attrib maps the prompt
		// step creates.
		parseHeader(dm);
		parsePrompMap(dm);
		parseUcsLists(dm);
		parseStrokeLists(dm);
	}

	private void parseHeader(DataManipulator dm)
			throws CmexImeDictionaryException {
		// The first 20 bytes must decode, with the platform default charset, to FILE_TITLE
		// exactly; anything else is rejected before other fields are read.
		String title = new String(dm.read(20));
		if (!title.equals(FILE_TITLE)) {
			throw new CmexImeDictionaryException(
					"The stream is not a cmex dictionary");
		}
		this.version = (int) dm.readUnsignedLong(false);
		this.fileLength = (int) dm.readUnsignedLong(false);
		// maxUcsLength comes from a single byte, so it is at most 255.
		maxUcsLength = dm.readByte();
	}

	private void parseStrokeLists(DataManipulator dm)
			throws CmexImeDictionaryException {
		CmexImeDictionaryAttribMap attrMap;
		// Slots are visited in index order 1 to 255 because stroke areas are stored in that order;
		// a used slot consumes the stroke-area length read from its prompt record.
		for (int index = 1; index <= 255; index++) {
			attrMap = null;
			for (CmexImeDictionaryAttribMap tmpAttrMap : getAttribMaps()) {
				if (tmpAttrMap.getIndex() == index) {
					attrMap = tmpAttrMap;
					break;
				}
			}
			if (attrMap != null) {
				byte[] strokesListsData = dm.read(attrMap
						.getStrokeAreaLength());
				attrMap.setStrokeLists(buildStrokesLists(strokesListsData));
			} else {
				// Skip the empty stroke area of an unused IME slot.
				dm.setPointer(dm.getPointer()
						+ EMPTY_STROKE_AREA_LENGTH * maxUcsLength);
			}
		}

	}

	private void parseUcsLists(DataManipulator dm)
			throws CmexImeDictionaryException {
		CmexImeDictionaryUcsList ucsList;

		// Each UCS list is stored as a 4-byte length followed by that many bytes, one list per UCS
		// length 1 to maxUcsLength.
		for (int i = 1; i <= maxUcsLength; i++) {
			ucsList = new CmexImeDictionaryUcsList(i);
			int ucsListLength = (int) dm.readUnsignedLong(false);
			byte[] ucsListData = dm.read(ucsListLength);
			ucsList.parse(ucsListData);
			ucsLists.add(ucsList);
		}

		// Every attrib map gets a reference to the same list, so later changes to ucsLists are
		// seen by all maps.
		for (int i = 0; i < getAttribMaps().size(); i++) {
			getAttribMaps().get(i).setUcsLists(ucsLists);
		}

	}

	private void parsePrompMap(DataManipulator dm)
			throws UnsupportedEncodingException, CmexImeDictionaryException {
		byte[] prompData = dm.read(PROMP_AREA_LENGTH);
		builtPrompMap(prompData);
	}

	private void builtPrompMap(byte[] prompData)
			throws UnsupportedEncodingException, CmexImeDictionaryException {
		DataManipulator dm = new DataManipulator(prompData);
		// A slot counts as used only when its stored length exceeds the empty size 72 *
		// maxUcsLength; e.g. with maxUcsLength 3, a record holding 216 is skipped and no attrib
		// map or imeMap entry is made for it.
		for (int i = 1; i <= 255; i++) {
			byte[] promp = dm.read(PROMP_EACH_DATA_LENGTH + 4);
			DataManipulator prompDm = new DataManipulator(promp);
			int strokeAreaLength = (int) prompDm.readUnsignedLong(false);
			if (strokeAreaLength > EMPTY_STROKE_AREA_LENGTH * maxUcsLength) {
				byte[] prompEachData = prompDm.read(PROMP_EACH_DATA_LENGTH);
				CmexImeDictionaryPrompMap prompMap = new CmexImeDictionaryPrompMap();
				prompMap.parse(prompEachData);
				CmexImeDictionaryAttribMap attribMap = new CmexImeDictionaryAttribMap(
						i);
				Ime ime = Ime.parse(i);
				attribMap.setStrokeAreaLength(strokeAreaLength);
				attribMap.setPrompMap(prompMap);
				getAttribMaps().add(attribMap);
				imeMap.put(ime, attribMap);
			}
		}
	}

	/**
	 * Build the stroke lists.
	 * 
	 * @param map
	 *            Stroke list byte array data.
	 * @return List<CmexImeDictionaryStrokesList> The stroke lists built from the byte array.
	 * @throws CmexImeDictionaryException
	 */
	private List<CmexImeDictionaryStrokesList> buildStrokesLists(byte[] map)
			throws CmexImeDictionaryException {
		ArrayList<CmexImeDictionaryStrokesList> strokesLists = new ArrayList<CmexImeDictionaryStrokesList>();
		DataManipulator dm = new DataManipulator(map);
		// The stroke area of one slot holds maxUcsLength length-prefixed strokes lists, in the
		// same order as the UCS lists.
		for (int i = 0; i < maxUcsLength; i++) {
			int strokeListLength = (int) dm.readUnsignedLong(false);
			byte[] strokeListData = dm.read(strokeListLength);
			CmexImeDictionaryStrokesList strokesList = new CmexImeDictionaryStrokesList();
			strokesList.parse(strokeListData);
			strokesLists.add(strokesList);
		}
		return strokesLists;
	}

	/**
	 * CMEX IME dictionary to byte array.
	 * 
	 * @return byte[] cmex ime dictionary byte array data.
	 * @throws CmexImeDictionaryException
	 * @throws IOException
	 */
	public byte[] toByteArray() throws CmexImeDictionaryException, IOException {
		// prompMapToByteArray regenerates each map's stroke-area length via
		// generateStrokeAreaLength, so the lengths stored in prompt records match the stroke data
		// built next.
		byte[] ucsListData = ucsListsToByteArray();
		byte[] prompMapData = prompMapToByteArray();
		byte[] strokeListData = strokeListsToByteArray();

		// The length is HEADER_LENGTH, plus the prompt area, plus the PROMP_REMAIN_DATA_LENGTH
		// padding, plus the UCS and stroke data.
		fileLength = HEADER_LENGTH + prompMapData.length + ucsListData.length
				+ strokeListData.length + PROMP_REMAIN_DATA_LENGTH;

		// With no attrib maps and maxUcsLength 0, the size is 29 + 77520 + 83 = 77632; the
		// fileLength field is updated as a side effect.
		byte[] outData = new byte[fileLength];
		DataManipulator dm = new DataManipulator(outData);
		// fileTitle is 20 characters, filling the header's title bytes.
		dm.write(fileTitle.getBytes());
		dm.writeUnsignedLong(version, false);
		dm.writeUnsignedLong(fileLength, false);
		// Stored in one byte, so only values 0 to 255 round-trip through parseHeader.
		dm.writeByte((short) maxUcsLength);
		dm.write(prompMapData);
		dm.write(new byte[PROMP_REMAIN_DATA_LENGTH]);
		dm.write(ucsListData);

		dm.write(strokeListData);

		return dm.getData();
	}

	/**
	 * All UCS Lists to byte array data.
	 * 
	 * @return byte[] ucs lists byte array.
	 * @throws CmexImeDictionaryException
	 */
	private byte[] ucsListsToByteArray() throws CmexImeDictionaryException {
		DataManipulator dm = new DataManipulator();
		// Each list is written as a 4-byte length then its bytes, the form parseUcsLists reads.
		for (int i = 0; i < ucsLists.size(); i++) {
			byte[] ucsListData = ucsLists.get(i).toByteArray();
			dm.writeUnsignedLong(ucsListData.length, false);
			dm.write(ucsListData);
		}
		return dm.getData();
	}

	/**
	 * All prompt map to byte array data.
	 * 
	 * @return byte[] promp map byte array data.
	 * @throws CmexImeDictionaryException
	 * @throws IOException
	 */
	private byte[] prompMapToByteArray() throws CmexImeDictionaryException,
			IOException {
		// Byte 0 of each empty record takes the empty stroke-area size cast to byte; with
		// maxUcsLength 3 that is 216, the threshold at which parse treats the slot as empty.
		emptyPrompArea[0] = (byte) (EMPTY_STROKE_AREA_LENGTH * maxUcsLength);
		DataManipulator dm = new DataManipulator();
		for (int index = 1; index <= 255; index++) {
			CmexImeDictionaryAttribMap attrMap = null;
			for (CmexImeDictionaryAttribMap tmpAttrMap : getAttribMaps()) {
				if (tmpAttrMap.getIndex() == index) {
					attrMap = tmpAttrMap;
					break;
				}
			}
			if (attrMap != null) {
				// The length is rebuilt from the current stroke lists, so edits since loading are
				// reflected in the record.
				attrMap.generateStrokeAreaLength();
				dm.writeUnsignedLong(attrMap.getStrokeAreaLength(), false);
				dm.write(attrMap.getPrompMap().toByteArray());
			} else {
				dm.write(emptyPrompArea);
			}
		}
		return dm.getData();
	}

	/**
	 * All stroke map byte array data.
	 * 
	 * @return byte[] stroke map byte array data.
	 * @throws IOException
	 */
	private byte[] strokeListsToByteArray() throws IOException {
		DataManipulator dm = new DataManipulator();
		for (int index = 1; index <= 255; index++) {
			CmexImeDictionaryAttribMap attrMap = null;
			for (CmexImeDictionaryAttribMap tmpAttrMap : getAttribMaps()) {
				if (tmpAttrMap.getIndex() == index) {
					attrMap = tmpAttrMap;
					break;
				}
			}
			if (attrMap != null) {
				// getStrokeLists must hold at least maxUcsLength lists here, which createUcsList
				// and setUcsLists keep in step.
				for (int j = 0; j < maxUcsLength; j++) {
					byte[] strokeListData = attrMap.getStrokeLists().get(j)
							.toByteArray();
					dm.writeUnsignedLong(strokeListData.length, false);
					dm.write(strokeListData);
				}
			} else {
				// Slots with no attrib map get one EMPTY_STROKE_AREA block per UCS length,
				// matching the skip in parseStrokeLists.
				for (int j = 0; j < maxUcsLength; j++) {
					dm.write(EMPTY_STROKE_AREA);
				}
			}
		}
		return dm.getData();
	}

	/**
	 * Get the word UCS length.
	 * 
	 * @param word
	 *            utf-8 format word.
	 * @return int UCS length.
	 */
	int getUcsLength(String word) {
		// The result depends only on the UTF-8 byte count of the whole string: 1 byte gives 1, 3
		// bytes give 2, 4 bytes give 3, anything else -1. For example, one BMP CJK character
		// encodes to 3 bytes and gives 2; a character outside the BMP encodes to 4 bytes and gives
		// 3.
		int ucsLength = -1;
		try {
			byte[] wordData = word.getBytes("UTF-8");
			switch (wordData.length) {
			case 1:
				ucsLength = 1;
				break;
			case 3:
				ucsLength = 2;
				break;
			case 4:
				ucsLength = 3;
				break;
			default:
				// By default the word should not have 5 or 6 bytes
				// So we will ignore it here.
				// 5,6 byte = Not sure it is CJK
				break;
			}
		} catch (UnsupportedEncodingException e) {
		}
		return ucsLength;
	}

	/**
	 * Create/setup the UCS list and stroke list with the UCS length.
	 * 
	 * @param ucsLength
	 *            The UCS list length
	 */
	private void createUcsList(int ucsLength) {
		// Grows from the current maxUcsLength up to ucsLength, adding one UCS list and, for each
		// registered attrib map, one empty strokes list, so index k stays aligned; e.g. max 1 and
		// ucsLength 3 adds lists for lengths 2 and 3. Callers pass a length larger than
		// maxUcsLength.
		for (int i = maxUcsLength; i < ucsLength; i++) {
			getUcsLists().add(new CmexImeDictionaryUcsList(i + 1));
			for (int j = 0; j < getAttribMaps().size(); j++) {
				getAttribMaps().get(j).getStrokeLists().add(
						new CmexImeDictionaryStrokesList());
			}
		}
		maxUcsLength = ucsLength;
	}

	/**
	 * Equals ime transfer table data.
	 * 
	 * @param o
	 *            Target object.
	 * @return boolean True if they are the same one.
	 */
	@Override
	public boolean equals(Object o) {
		// Equality looks at maxUcsLength, UCS lists and attrib maps only; title, version, file
		// length and current IME are ignored.
		if (o instanceof CmexImeDictionary) {
			CmexImeDictionary other = (CmexImeDictionary) o;
			if (this.maxUcsLength == other.maxUcsLength
					&& this.ucsLists.equals(other.ucsLists)
					&& this.attribMaps.equals(other.attribMaps)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	CmexImeDictionaryAttribMap getAttribMap(Ime ime) {
		return imeMap.get(ime);
	}

	List<CmexImeDictionaryAttribMap> getAttribMaps() {
		return attribMaps;
	}

	int getMaxUcsLength() {
		return maxUcsLength;
	}

	List<CmexImeDictionaryUcsList> getUcsLists() {
		return ucsLists;
	}

	void setUcsLists(List<CmexImeDictionaryUcsList> ucsLists) {
		// maxUcsLength is taken from the list size, and every attrib map's stroke lists are
		// replaced by one empty list per length, discarding existing strokes; the given list is
		// then shared by the dictionary and every map.
		this.maxUcsLength = ucsLists.size();

		for (int i = 0; i < attribMaps.size(); i++) {
			attribMaps.get(i).setUcsLists(ucsLists);
			attribMaps.get(i).getStrokeLists().clear();
			for (int j = 0; j < maxUcsLength; j++) {
				attribMaps.get(i).getStrokeLists().add(
						new CmexImeDictionaryStrokesList());
			}
		}
		this.ucsLists = ucsLists;
	}

	public ImeDictionaryHandler getHandler() {
		// The handler is an anonymous inner class, so all its edits act on this dictionary's
		// fields.
		ImeDictionaryHandler handler = new ImeDictionaryHandler() {

			@Override
			public boolean setupHeader(Map<String, String> headerMap) {
				// Registration follows the map's iteration order, which sets the order of
				// attribMaps; a LinkedHashMap keeps insertion order.
				if (!LinkedHashMap.class.isInstance(headerMap)) {
					logger
							.warn("headerMap parameter was not using Class:LinkedHashMap, the attrMap index could different with you're setting. ");
				}
				for (String imeName : headerMap.keySet()) {
					Ime ime = Ime.parse(imeName);
					// Stops at the first unknown name and returns false; IMEs registered before it
					// stay registered.
					if (ime == Ime.NULL) {
						logger.error(imeName
								+ " is not definded in ime names.");
						return false;
					}
					String promps = headerMap.get(imeName);
					// Each value is split on a tab: the part before it holds prompt keys, the part
					// after it prompt values; a value with no tab throws
					// ArrayIndexOutOfBoundsException on the [1] access.
					String prompKeys = promps.split("\t")[0];
					String prompValues = promps.split("\t")[1];
					setupIme(ime, prompKeys, prompValues);
				}
				return true;
			}

			@Override
			public int saveToStream(OutputStream out) throws IOException,
					CmexImeDictionaryException {
				// Returns the number of bytes written; the stream is flushed but left open.
				byte[] data = toByteArray();
				out.write(data);
				out.flush();
				return data.length;
			}

			@Override
			public void loadImeTable(InputStream in) throws IOException,
					CmexImeDictionaryException {
				parse(in);
			}

			@Override
			public boolean addStroke(String word, String stroke)
					throws CmexImeDictionaryException {
				// setCurrentIme must have succeeded first, since it also sets currentAttribMap,
				// which this method writes to.
				if (currentIme == Ime.NULL) {
					throw new CmexImeDictionaryException(
							"Current ime is null, you must to set current ime before add stroke.");
				}
				int ucsLength = getUcsLength(word);
				if (ucsLength == -1) {
					logger.error("The word:" + word + " has no ucs length.");
					return false;
				}
				// If the ucs length is over than max ucs length
				// We will regenerate the entry length for our
				// dictionary structure.
				if (ucsLength > maxUcsLength) {
					createUcsList(ucsLength);
				}

				CmexImeDictionaryUcsList ucsList = getUcsLists().get(
						ucsLength - 1);
				logger.debug(currentIme.getName() + "  ," + stroke);
				// If this is phonetic ime and a stroke longer than one char contains '7',
				// we move the '7' chars to a single leading '7'.
				if (currentIme.getName().equals("phonetic") && stroke.length()>1 &&  stroke.toLowerCase().indexOf("7")>-1){
					logger.warn("The word:" + word +"'s stroke do modify pinyin ," 
							+ stroke + " > " + "7" + stroke.replace("7",""));
					stroke = "7"+stroke.replace("7","");
				}
				
				String code = UcsUtil.wordToCode(word);
				// A new word is appended to the UCS list and every attrib map gets an empty
				// strokes entry at the same position, so wordIndex is valid for all IMEs.
				if (!ucsList.contains(code)) {
					ucsList.add(code);
					for (int i = 0; i < getAttribMaps().size(); i++) {
						getAttribMaps().get(i).getStrokeLists().get(
								ucsLength - 1).add(new ArrayList<String>());
					}
				}
				int wordIndex = ucsList.indexOf(code);
				CmexImeDictionaryStrokesList strokesList = currentAttribMap
						.getStrokeLists().get(ucsLength - 1);
				// A duplicate stroke for the same word and IME is refused with false.
				if (strokesList.get(wordIndex).contains(stroke)) {
					logger.warn("Word:" + code + " had Stroke:" + stroke
							+ " in IME:" + currentIme.getName());
					return false;
				}
				strokesList.get(wordIndex).add(stroke);
				return true;
			}

			@Override
			public boolean deleteStroke(String word, String stroke)
					throws CmexImeDictionaryException {
				if (currentIme == Ime.NULL) {
					throw new CmexImeDictionaryException(
							"Current ime is null, you must to set current ime before delete stroke.");
				}
				int ucsLength = getUcsLength(word);
				// Unlike addStroke, this never grows the lists; a word longer than maxUcsLength or
				// with no UCS length cannot be present.
				if (ucsLength == -1 || ucsLength > maxUcsLength) {
					logger.error("The ucs length:" + ucsLength
							+ " is over the max ucs length:" + maxUcsLength);
					return false;
				}
				CmexImeDictionaryUcsList ucsList = getUcsLists().get(
						ucsLength - 1);
				// The '7' chars are moved as addStroke stored them.
				if (currentIme.getName().equals("phonetic") && stroke.length()>1 &&  stroke.toLowerCase().indexOf("7")>-1){
					stroke = "7"+stroke.replace("7","");
				}

				String code = UcsUtil.wordToCode(word);
				if (!ucsList.contains(code)) {
					logger.error("The word:" + code
							+ " is not in the ucs list.");
					return false;
				}
				int wordIndex = ucsList.indexOf(code);
				CmexImeDictionaryStrokesList strokesList = currentAttribMap
						.getStrokeLists().get(ucsLength - 1);
				if (strokesList.get(wordIndex).contains(stroke)) {
					strokesList.get(wordIndex).remove(stroke);
					// Runs after removal so the word is dropped from every list once no IME has
					// strokes for it.
					resumeList(word);
				} else {
					logger.warn("Word:" + code + " had not had Stroke:"
							+ stroke + " in IME:" + currentIme.getName());
					return false;
				}
				return true;
			}

			/**
			 * If we delete all the stroke that of the word, we delete the word
			 * in ucs list.
			 * 
			 * @param word
			 *            The word be resume
			 */
			private void resumeList(String word) {
				// Relies on the word still being in the UCS list; callers invoke it right after
				// removing strokes.
				int ucsLength = getUcsLength(word);
				CmexImeDictionaryUcsList ucsList = getUcsLists().get(
						ucsLength - 1);

				String code = UcsUtil.wordToCode(word);
				int wordIndex = ucsList.indexOf(code);
				boolean allStrokeListEmpty = true;
				// The word is removed only when no IME has strokes left, from the UCS list and
				// from every map's strokes list at the same index, keeping the alignment.
				for (int i = 0; i < getAttribMaps().size(); i++) {
					if (getAttribMaps().get(i).getStrokeLists().get(
							ucsLength - 1).get(wordIndex).size() != 0) {
						allStrokeListEmpty = false;
						break;
					}
				}
				if (allStrokeListEmpty) {
					ucsList.remove(wordIndex);
					for (int i = 0; i < getAttribMaps().size(); i++) {
						getAttribMaps().get(i).getStrokeLists().get(
								ucsLength - 1).remove(wordIndex);
					}
				}
			}

			@Override
			public boolean setCurrentIme(Ime ime) {
				// Only IMEs registered by setupHeader or by parsing a file can be selected; on
				// failure currentIme and currentAttribMap keep their previous values.
				if (imeMap.keySet().contains(ime)) {
					currentIme = ime;
					currentAttribMap = imeMap.get(ime);
					return true;
				} else {
					logger.error(ime.getName() + " ");
					return false;
				}
			}

			@Override
			public Ime getCurrentIme() {
				return currentIme;
			}

			@Override
			public CmexImePrompMap getPrompMap() {
				return getAttribMap(currentIme).getPrompMap();
			}

			@Override
			public boolean resetStroke(String word) throws ImeException {
				// CmexImeDictionaryException extends ImeException, matching the declared throws
				// clause.
				if (currentIme == Ime.NULL) {
					throw new CmexImeDictionaryException(
							"Current ime is null, you must to set current ime before delete stroke.");
				}
				int ucsLength = getUcsLength(word);
				if (ucsLength == -1 || ucsLength > maxUcsLength) {
					logger.error("The ucs length:" + ucsLength
							+ " is over the max ucs length:" + maxUcsLength);
					return false;
				}
				CmexImeDictionaryUcsList ucsList = getUcsLists().get(
						ucsLength - 1);

				String code = UcsUtil.wordToCode(word);
				if (!ucsList.contains(code)) {
					logger.error("The word:" + code
							+ " is not in the ucs list.");
					return false;
				}
				int wordIndex = ucsList.indexOf(code);
				CmexImeDictionaryStrokesList strokesList = currentAttribMap
						.getStrokeLists().get(ucsLength - 1);
				// Removes every stroke of the word for the current IME only; resumeList then drops
				// the word if the other IMEs have none either.
				strokesList.get(wordIndex).clear();
				resumeList(word);
				return true;
			}
		};
		return handler;
	}
}
