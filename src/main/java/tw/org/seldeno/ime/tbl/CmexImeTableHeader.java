/*
 * Holds the fixed-size header of a CMEX table file and converts it between raw bytes, an object
 * and a string map. parse walks a byte array field by field in the documented order. toByteArray
 * writes the same fields back, in the same order, into a zero-filled buffer of HEADER_LENGTH
 * bytes, and writeString pads each text field to its fixed width. toStringMap and parseStringMap
 * exchange the user-editable settings as text, using the marker (NUL) for a zero padding byte.
 * newInstence gives a header whose arrays, text fields and commit key are all set, so both export
 * methods can run on it directly.
 */
package tw.org.seldeno.ime.tbl;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

import tw.org.seldeno.util.DataManipulator;

/**
 * 這是 CMEX 輸入法動態資料庫檔案標頭內容。
 * 
 * 
 * 1 W012 * FILE_TITLE 資料庫註解： 長度20
 * 
 * 2 N004 * ulVersion 資料庫版本
 * 
 * 3 N004 * ulFileLength 檔案大小
 * 
 * 4 N004 * ulStrokeAreaLength 筆劃區域長度
 * 
 * 5 N004 * ulAssociationAreaLength 資料區域長度
 * 
 * 6 N004 * ulSerialNo 序號
 * 
 * 7 A060 * szName 表格名稱
 * 
 * 8 A060 * szAuthor 作者
 * 
 * 10 B01 * bAutoSelect 是否自動選字。
 * 
 * 10 B01 * bFullPun 是否將預設標點符號設為全型
 * 
 * 11 B01 * bFullLetter 是否將預設英文字設為全型
 * 
 * 12 W01 * wPaddingChar 需要補碼的鍵
 * 
 * 13 W01 * nMaxKey 最大碼長
 * 
 * 14 B04 * bAutoCompose 是否自動鍵碼組字
 * 
 * 15 A100 * szValidInputChar 有效輸入按鍵
 * 
 * 16 A200 * szPromptChar 編碼提示字
 * 
 * 17 N004 * dwCommitKey 送字鍵
 * 
 * 19 A100 * szEndChar 資料庫結束字元
 * 
 * 21 B05 * AttributeIndex 表格屬性
 * 
 * 22 B01 * bSkipVkNumInput 是否忽略數字鍵組字
 * 
 * 23 B096 * Reserve1 保留
 *
 */
public class CmexImeTableHeader {

	public static final String FILE_TITLE = "Table_Phrase_Library";
	/**
	 * Size in bytes of the whole header; parse rejects an array of any other length.
	 */
	public static final int HEADER_LENGTH = 768;
	public static final int NAME_LENGTH = 60;
	public static final int AUTHOR_LENGTH = 60;
	public static final int VALID_INPUT_CHAR_LENGTH = 100;
	public static final int PROMPT_CHAR_LENGTH = 200;
	/**
	 * Width of the commit key field in the file; only its first 4 bytes carry the key value and
	 * the rest is zero padding.
	 */
	public static final int COMMIT_KEY_LENGTH = 100;
	public static final int END_CHAR_LENGTH = 100;
	public static final int ATTR_INDEX_ARRAY_LENGTH = 5;
	/**
	 * Width of the reserved trailing block; parse and newInstence both supply an array of exactly
	 * this length.
	 */
	public static final int EXTEND_AREA_LENGTH = 96;

	static Logger logger = Logger.getLogger(CmexImeTableHeader.class);

	/**
	 * Creates a header ready for writing: version 1, zeroed attribute and reserved arrays of their
	 * file lengths, and commit key VK_NULL. With these set, toByteArray and toStringMap meet no
	 * null array or commit key.
	 */
	public static CmexImeTableHeader newInstence() {
		CmexImeTableHeader cmexTableHeader = new CmexImeTableHeader();
		cmexTableHeader.setVersion(1);
		cmexTableHeader.setAttributeIndexs(new int[ATTR_INDEX_ARRAY_LENGTH]);
		cmexTableHeader.setExtendArea(new byte[EXTEND_AREA_LENGTH]);
		// Text settings start as a loaded header with empty fields has them.
		cmexTableHeader.setName("");
		cmexTableHeader.setAuthor("");
		cmexTableHeader.setValidInputChar("");
		cmexTableHeader.setPromptChar("");
		cmexTableHeader.setEndChar("");
		cmexTableHeader.setCommitKey(CommitKey.VK_NULL);
		return cmexTableHeader;
	}

	/**
	 * Decodes a header from exactly HEADER_LENGTH bytes and throws CmexImeTableException when the
	 * length differs or the first 20 bytes do not spell FILE_TITLE. Fields must be read strictly
	 * in file order because the DataManipulator pointer advances with each read.
	 */
	public static CmexImeTableHeader parse(byte[] headerData)
			throws CmexImeTableException {

		CmexImeTableHeader header = new CmexImeTableHeader();

		DataManipulator dm = new DataManipulator(headerData);

		dm.setPointer(0);
		// The title is decoded with the platform charset and is not trimmed; FILE_TITLE is exactly
		// 20 characters, so a valid title fills the whole field with no padding.
		String tmpTitle = new String(dm.read(20));
		if (headerData.length == HEADER_LENGTH
				&& tmpTitle.equals(FILE_TITLE)) {
			/* version */
			header.setVersion((int) dm.readUnsignedLong(false));
			/* file length */
			header.setFileLength((int) dm.readUnsignedLong(false));
			/* stroke area length */
			header.setStrokeAreaLength((int) dm.readUnsignedLong(false));
			/* data area length */
			header.setDataAreaLength((int) dm.readUnsignedLong(false));
			/* serial no */
			header.setSerialNo((int) dm.readUnsignedLong(false));
			/* name */
			try {
				// Name and author are UTF-16LE, two bytes per character within their 60 bytes;
				// trim drops the zero padding that toByteArray leaves, since it removes every char
				// up to U+0020.
				header.setName(new String(dm.read(NAME_LENGTH), "UTF-16LE")
						.trim());
				/* author */
				header.setAuthor(new String(dm.read(AUTHOR_LENGTH), "UTF-16LE")
						.trim());
			} catch (UnsupportedEncodingException e) {
				// UTF-16LE is a charset every Java platform must support, so this handler is not
				// expected to run.
				e.printStackTrace();
			}
			/* auto select */
			header.setAutoSelect(dm.readByte() == 0x01);
			/* full punct */
			header.setFullPunct(dm.readByte() == 0x01);
			/* full leter */
			header.setFullLeter(dm.readByte() == 0x01);
			/* padding char */
			header.setPaddingChar(dm.readChar());
			/* max key length */
			header.setMaxKeyLength(dm.readByte());
			/* auto composite */
			header.setAutoComposite(dm.readByte() == 0x01);
			/* valid input chars */
			try {
				// Valid input and end characters use the platform charset, while the prompt
				// characters between them are UTF-16LE; toByteArray makes the same choice for each
				// field.
				header
						.setValidInputChar(new String(
								dm.read(VALID_INPUT_CHAR_LENGTH)).trim());
				/* prompt char */
				header.setPromptChar(new String(dm.read(PROMPT_CHAR_LENGTH),
						"UTF-16LE").trim());

				/* commit key */
				byte[] commitKeyData = dm.read(COMMIT_KEY_LENGTH);
				// Only bytes 0 to 3 of the 100-byte field form the key value; an unknown value
				// such as 0x41 becomes VK_NULL through CommitKey.parse.
				int commitKeyValue = (int) DataManipulator.value(commitKeyData,
						0, 4, false);

				header
						.setCommitKey(CommitKey.parse(commitKeyValue));

				/* end char */
				header.setEndChar(new String(dm.read(END_CHAR_LENGTH)).trim());
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			/* attribute indexs */
			int[] attIndexData = new int[ATTR_INDEX_ARRAY_LENGTH];
			// Each of the five attribute bytes becomes one int, kept in file order.
			for (int i = 0; i < attIndexData.length; i++)
				attIndexData[i] = dm.readByte();
			header.setAttributeIndexs(attIndexData);
			/* skip vk number input */
			header.setSkipVkNumberInput(dm.readByte() == 0x01);
			/* extend area */
			header.setExtendArea(dm.read(EXTEND_AREA_LENGTH));

		} else {
			logger.error("The date isn't tbl data.");
			throw new CmexImeTableException("The date isn't tbl data.");
		}

		return header;
	}

	/**
	 * Applies text settings, such as those from toStringMap, to this header. Any key not listed
	 * here, including version and length fields, is logged and ignored, and fields without a key
	 * keep their values. Boolean values are true only for the text true, in any letter case.
	 */
	public void parseStringMap(Map<String, String> map) {
		Iterator<String> itr = map.keySet().iterator();
		while (itr.hasNext()) {
			String mapKey = itr.next();
			String value = map.get(mapKey);
			// Each (NUL) marker is replaced by a string decoded from a single zero byte, so the
			// PADDING_CHAR value (NUL) from toStringMap turns back into padding byte 0.
			String nul = new String(new byte[1]);
			value = value.replaceAll("\\(NUL\\)", nul);

			if (mapKey.equals("SERIAL_NO")) {
				// A non-numeric value throws NumberFormatException and leaves the remaining keys
				// unapplied.
				setSerialNo(Integer.parseInt(value));
			} else if (mapKey.equals("NAME")) {
				setName(value);
			} else if (mapKey.equals("AUTHOR")) {
				setAuthor(value);
			} else if (mapKey.equals("AUTO_SELECT")) {
				setAutoSelect(Boolean.parseBoolean(value));
			} else if (mapKey.equals("FULL_PUNCT")) {
				setFullPunct(Boolean.parseBoolean(value));
			} else if (mapKey.equals("FULL_LETER")) {
				setFullLeter(Boolean.parseBoolean(value));
			} else if (mapKey.equals("PADDING_CHAR")) {
				// Only the first byte of the value counts, so "ab" stores the byte of 'a'; an
				// empty value throws ArrayIndexOutOfBoundsException.
				setPaddingChar(value.getBytes()[0]);
			} else if (mapKey.equals("AUTO_COMPOSITE")) {
				setAutoComposite(Boolean.parseBoolean(value));
			} else if (mapKey.equals("VALID_INPUT_CHAR")) {
				setValidInputChar(value);
			} else if (mapKey.equals("PROMPT_CHAR")) {
				setPromptChar(value);
			} else if (mapKey.equals("COMMIT_KEY")) {
				setCommitKey(CommitKey.parse(value));
			} else if (mapKey.equals("END_CHAR")) {
				setEndChar(value);
			} else if (mapKey.equals("ATTRIBUTE_INDEXS")) {
				// Missing positions stay 0, so "1,2" gives [1, 2, 0, 0, 0]; more than five numbers
				// throw ArrayIndexOutOfBoundsException.
				int[] indexs = new int[ATTR_INDEX_ARRAY_LENGTH];
				String[] indexStrings = value.split(",");

				for (int i = 0; i < indexStrings.length; i++) {
					indexs[i] = Integer.parseInt(indexStrings[i]);
				}

				setAttributeIndexs(indexs);
			} else if (mapKey.equals("SKIP_VK_NUMBER_INPUT")) {
				// This reads the raw map value from before the (NUL) replacement; parseBoolean
				// gives the same result either way.
				setSkipVkNumberInput(Boolean.parseBoolean(map.get(mapKey)));
			} else {
				logger.warn("Key name: " + mapKey
						+ " can't set to table header.");
			}
		}
	}

	/**
	 * Exports the user-editable settings as text under the key names parseStringMap accepts.
	 * Appending "" turns a null string field into the text null. The attribute indexes are joined
	 * by commas, so [1, 0, 0, 0, 2] gives "1,0,0,0,2".
	 */
	public Map<String, String> toStringMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("SERIAL_NO", getSerialNo() + "");
		map.put("NAME", getName() + "");
		map.put("AUTHOR", getAuthor() + "");
		map.put("AUTO_SELECT", isAutoSelect() + "");
		map.put("FULL_PUNCT", isFullPunct() + "");
		map.put("FULL_LETER", isFullLeter() + "");
		// A zero padding byte would become an invisible NUL character, so it is written as the
		// marker (NUL), which parseStringMap converts back.
		if (getPaddingChar() != 0) {
			byte[] paddingChars = { getPaddingChar() };
			map.put("PADDING_CHAR", new String(paddingChars));
		} else
			map.put("PADDING_CHAR", "(NUL)");
		map.put("AUTO_COMPOSITE", isAutoComposite() + "");
		map.put("VALID_INPUT_CHAR", getValidInputChar() + "");
		map.put("PROMPT_CHAR", getPromptChar() + "");
		// Throws NullPointerException when the commit key was set to null.
		map.put("COMMIT_KEY", getCommitKey().getName() + "");
		map.put("END_CHAR", getEndChar() + "");
		StringBuffer attribIndexStringBuffer = new StringBuffer();
		for (int i = 0; i < getAttributeIndexs().length; i++) {
			attribIndexStringBuffer.append(getAttributeIndexs()[i]);
			if (i != (getAttributeIndexs().length - 1))
				attribIndexStringBuffer.append(",");
		}
		map.put("ATTRIBUTE_INDEXS", attribIndexStringBuffer + "");
		map.put("SKIP_VK_NUMBER_INPUT", isSkipVkNumberInput() + "");
		return map;
	}

	/**
	 * Serializes into a fresh zero-filled buffer of HEADER_LENGTH bytes, writing fields in the
	 * order parse reads them. The title is written without padding, so it must encode to exactly
	 * 20 bytes for the later fields to sit where parse expects them.
	 */
	public byte[] toByteArray() {
		byte[] headerData = new byte[HEADER_LENGTH];
		DataManipulator dm = new DataManipulator(headerData);
		dm.setPointer(0);
		dm.write(getFileTitle().getBytes());
		dm.writeUnsignedLong(getVersion(), false);
		dm.writeUnsignedLong(getFileLength(), false);
		dm.writeUnsignedLong(getStrokeAreaLength(), false);
		dm.writeUnsignedLong(getDataAreaLength(), false);
		dm.writeUnsignedLong(getSerialNo(), false);
		try {
			writeString(dm, getName(), NAME_LENGTH, true);
			writeString(dm, getAuthor(), AUTHOR_LENGTH, true);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Each flag becomes one byte, 1 for true and 0 for false, which parse reads back by
		// comparing with 0x01.
		dm.writeByte(isAutoSelect() ? (short) 0x01 : (short) 0x00);
		dm.writeByte(isFullPunct() ? (short) 0x01 : (short) 0x00);
		dm.writeByte(isFullLeter() ? (short) 0x01 : (short) 0x00);
		dm.writeChar(getPaddingChar());
		dm.writeByte((short) getMaxKeyLength());
		dm.writeByte(isAutoComposite() ? (short) 0x01 : (short) 0x00);
		try {
			writeString(dm, getValidInputChar(), VALID_INPUT_CHAR_LENGTH, false);
			writeString(dm, getPromptChar(), PROMPT_CHAR_LENGTH, true);
			// The key value fills the first 4 bytes and 96 zero bytes complete the 100-byte field;
			// a null commit key throws NullPointerException here.
			dm.writeUnsignedLong(getCommitKey().getValue(), false);
			dm.write(new byte[COMMIT_KEY_LENGTH - 4]);
			writeString(dm, getEndChar(), END_CHAR_LENGTH, false);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Writes one byte per element, so an array of other than five elements moves every field
		// that follows.
		for (int i = 0; i < getAttributeIndexs().length; i++)
			dm.writeByte((short) getAttributeIndexs()[i]);
		dm.writeByte(isSkipVkNumberInput() ? (short) 0x01 : (short) 0x00);
		dm.write(getExtendArea());

		return dm.getData();
	}

	/**
	 * Writes value at the current position, then sets the pointer to exactly length bytes past
	 * where it started. Shorter text therefore leaves zero bytes behind it, and each field keeps
	 * its fixed width. For example, the name "abc" takes 6 bytes in UTF-16LE and the other 54 of
	 * its 60 stay zero.
	 */
	private void writeString(DataManipulator dm, String value, int length,
			boolean isUtf16le) throws UnsupportedEncodingException {
		int endPointer = dm.getPointer() + length;
		if (isUtf16le)
			dm.write(value.getBytes("UTF-16LE"));
		else
			dm.write(value.getBytes());
		dm.setPointer(endPointer);
	}

	/**
	 * super.equals is true for the same instance. Otherwise every stored field is compared,
	 * including title, version and reserved bytes, and EqualsBuilder compares the arrays element
	 * by element.
	 */
	public boolean equals(Object obj) {
		if (super.equals(obj))
			return true;
		else if (obj instanceof CmexImeTableHeader) {
			CmexImeTableHeader other = (CmexImeTableHeader) obj;
			return new EqualsBuilder().append(fileLength, other.fileLength)
					.append(strokeAreaLength, other.strokeAreaLength).append(
							dataAreaLength, other.dataAreaLength).append(
							serialNo, other.serialNo).append(name, other.name)
					.append(author, other.author).append(autoSelect,
							other.autoSelect).append(fullLeter,
							other.fullLeter).append(fullPunct, other.fullPunct)
					.append(paddingChar, other.paddingChar).append(maxKeyLength,
							other.maxKeyLength).append(autoComposite,
							other.autoComposite).append(validInputChar,
							other.validInputChar).append(promptChar,
							other.promptChar).append(commitKey, other.commitKey)
					.append(endChar, other.endChar).append(attributeIndexs,
							other.attributeIndexs).append(skipVkNumberInput,
							other.skipVkNumberInput).append(fileTitle,
							other.fileTitle).append(version, other.version)
					.append(extendArea, other.extendArea).isEquals();
		} else
			return false;
	}

	/**
	 * Built from fields that equals compares, so equal headers give equal hash codes.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(name).append(serialNo).append(
				maxKeyLength).append(fileLength).toHashCode();
	}

	/**
	 * W012 * FILE_TITLE 資料庫註解： 長度20
	 */
	private String fileTitle = FILE_TITLE;

	/**
	 * N004 * ulVersion 資料庫版本
	 */
	private int version;

	/**
	 * N004 * ulFileLength 檔案大小
	 */
	private int fileLength;

	/**
	 * N004 * ulStrokeAreaLength 筆劃區域長度
	 */
	private int strokeAreaLength;

	/**
	 * N004 * ulAssociationAreaLength 資料區域長度
	 */
	private int dataAreaLength;

	/**
	 * N004 * ulSerialNo 序號
	 */
	private int serialNo;

	/**
	 * A060 * szName 表格名稱
	 */
	private String name;

	/**
	 * A060 * szAuthor 作者
	 */
	private String author;

	/**
	 * B01 * bAutoSelect 是否自動選字。
	 */
	private boolean autoSelect;

	/**
	 * B01 * bFullPun 是否將預設標點符號設為全型
	 */
	private boolean fullPunct;

	/**
	 * B01 * bFullLetter 是否將預設英文字設為全型
	 */
	private boolean fullLeter;

	/**
	 * W01 * wPaddingChar 需要補碼的鍵
	 */
	private byte paddingChar;

	/**
	 * W01 * nMaxKey 最大碼長
	 */
	private int maxKeyLength;

	/**
	 * B04 * bAutoCompose 是否自動鍵碼組字
	 */
	private boolean autoComposite;

	/**
	 * A100 * szValidInputChar 有效輸入按鍵
	 */
	private String validInputChar;

	/**
	 * A200 * szPromptChar 編碼提示字
	 */
	private String promptChar;

	/**
	 * N004 * dwCommitKey 送字鍵
	 */
	private CommitKey commitKey;

	/**
	 * A100 * szEndChar 資料庫結束字元
	 */
	private String endChar;

	/**
	 * B05 * AttributeIndex 表格屬性
	 */
	private int[] attributeIndexs;

	/**
	 * B01 * bSkipVkNumInput 是否忽略數字鍵組字
	 */
	private boolean skipVkNumberInput;

	/**
	 * B096 * Reserve1 保留
	 */
	private byte[] extendArea;

	public String getFileTitle() {
		return fileTitle;
	}

	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getFileLength() {
		return fileLength;
	}

	public void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}

	public int getStrokeAreaLength() {
		return strokeAreaLength;
	}

	public void setStrokeAreaLength(int strokeAreaLength) {
		this.strokeAreaLength = strokeAreaLength;
	}

	public int getDataAreaLength() {
		return dataAreaLength;
	}

	public void setDataAreaLength(int dataAreaLength) {
		this.dataAreaLength = dataAreaLength;
	}

	public int getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(int serialNo) {
		this.serialNo = serialNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public boolean isAutoSelect() {
		return autoSelect;
	}

	public void setAutoSelect(boolean autoSelect) {
		this.autoSelect = autoSelect;
	}

	public boolean isFullPunct() {
		return fullPunct;
	}

	public void setFullPunct(boolean fullPunct) {
		this.fullPunct = fullPunct;
	}

	public boolean isFullLeter() {
		return fullLeter;
	}

	public void setFullLeter(boolean fullLeter) {
		this.fullLeter = fullLeter;
	}

	public byte getPaddingChar() {
		return paddingChar;
	}

	public void setPaddingChar(byte paddingChar) {
		this.paddingChar = paddingChar;
	}

	public int getMaxKeyLength() {
		return maxKeyLength;
	}

	public void setMaxKeyLength(int maxKeyLength) {
		this.maxKeyLength = maxKeyLength;
	}

	public boolean isAutoComposite() {
		return autoComposite;
	}

	public void setAutoComposite(boolean autoComposite) {
		this.autoComposite = autoComposite;
	}

	public String getValidInputChar() {
		return validInputChar;
	}

	public void setValidInputChar(String validInputChar) {
		this.validInputChar = validInputChar;
	}

	public String getPromptChar() {
		return promptChar;
	}

	public void setPromptChar(String promptChar) {
		this.promptChar = promptChar;
	}

	public CommitKey getCommitKey() {
		return commitKey;
	}

	public void setCommitKey(CommitKey commitKey) {
		this.commitKey = commitKey;
	}

	public String getEndChar() {
		return endChar;
	}

	public void setEndChar(String endChar) {
		this.endChar = endChar;
	}

	public int[] getAttributeIndexs() {
		// Returns the stored array itself, so changing its elements changes this header.
		return attributeIndexs;
	}

	public void setAttributeIndexs(int[] attributeIndexs) {
		this.attributeIndexs = attributeIndexs;
	}

	public boolean isSkipVkNumberInput() {
		return skipVkNumberInput;
	}

	public void setSkipVkNumberInput(boolean skipVkNumberInput) {
		this.skipVkNumberInput = skipVkNumberInput;
	}

	public byte[] getExtendArea() {
		return extendArea;
	}

	public void setExtendArea(byte[] extendArea) {
		this.extendArea = extendArea;
	}
}
