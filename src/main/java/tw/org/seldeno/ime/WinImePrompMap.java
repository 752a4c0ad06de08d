/*
 * Extends the two-way input/prompt table with a 1-based position for each input character, kept in
 * both directions.
 */
package tw.org.seldeno.ime;

import java.util.LinkedHashMap;

/**
 * 此類別定義ValidInputChar與Index之間的關係
 * 可以用來將ValidInputChar與Index做轉換
 *
 */
public class WinImePrompMap extends CmexImePrompMap{

	private static final long serialVersionUID = -1808371329464825394L;
	private LinkedHashMap<String, Integer> indexMap = new LinkedHashMap<String, Integer>();
	private LinkedHashMap<Integer, String> oppositeIndexMap = new LinkedHashMap<Integer, String>();
	
	/**
	 * @param validInputChar 可用以輸入的字元
	 * @param promptChar 可用以於介面上表示的字元
	 */
	public WinImePrompMap(String validInputChar, String promptChar) {
		// The implicit super() builds an empty table, so this loop fills the inherited maps
		// itself. Positions start at 1, e.g. for "ab", a is 1 and b is 2.
		for (int i = 0; i < validInputChar.length(); i++) {
			String prompKey = validInputChar.substring(i, i + 1);
			String prompValue = promptChar.substring(i, i + 1);
			put(prompKey, prompValue);
			indexMap.put(prompKey, i + 1);
			oppositeIndexMap.put(i + 1, prompKey);
			oppositePrompMap.put(prompValue, prompKey);
		}
	}

	/**
	 * 由ValidInputChar與Index做轉換
	 * @param validInputChar
	 * @return　對應Index
	 */
	public int convertToIndex(String validInputChar) {
		// An input character with no position throws NullPointerException when the null lookup is
		// unboxed. convertToValidInputChar returns null for an unknown index instead.
		return indexMap.get(validInputChar);
	}

	/**
	 * 由Index與VliadInputChar做轉換
	 * @param index
	 * @return 對應VliadInputChar
	 */
	public String convertToValidInputChar(int index) {
		return oppositeIndexMap.get(index);
	}
}
