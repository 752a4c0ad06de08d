/*
 * Keeps a two-way, character-by-character table between typed input characters and the characters
 * shown for them. The map itself goes from input to prompt, and oppositePrompMap goes back. The
 * constructor fills both maps together by position. Each convert method walks its string one
 * character at a time and looks each one up in the matching direction. A character with no entry
 * is logged as a warning and left out of the result.
 */
package tw.org.seldeno.ime;

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * 此類別定義ValidInputChar與PromptChar之間的關係
 * 可以用來將ValidInputChar與PromptChar做轉換
 *
 */
public class CmexImePrompMap extends LinkedHashMap<String, String> {

	static Logger logger = Logger.getLogger(CmexImePrompMap.class);

	private static final long serialVersionUID = -649698559250121149L;

	/**
	 * PromptChar為Key　ValidInputChar為Value
	 */
	protected LinkedHashMap<String, String> oppositePrompMap = new LinkedHashMap<String, String>();
	
	public CmexImePrompMap(){
	}

	/**
	 * @param validInputChar 可用以輸入的字元
	 * @param promptChar 可用以於介面上表示的字元
	 */
	public CmexImePrompMap(String validInputChar, String promptChar) {
		this();
		// The i-th input character pairs with the i-th prompt character, so promptChar must be at
		// least as long as validInputChar or substring throws. A repeated input character keeps
		// its last prompt, and a repeated prompt character maps back to its last input character.
		for (int i = 0; i < validInputChar.length(); i++) {
			String prompKey = validInputChar.substring(i, i + 1);
			String prompValue = promptChar.substring(i, i + 1);
			put(prompKey, prompValue);
			oppositePrompMap.put(prompValue, prompKey);
		}
	}

	/**
	 * 由PromptChar與ValidInputChar做轉換
	 * @param promptChar
	 * @return　對應ValidInputChar
	 */
	public String getKey(String promptChar) {
		return oppositePrompMap.get(promptChar);
	}

	/**
	 * 由ValidInputChar與PromptChar做轉換
	 * @param validInputChar
	 * @return 對應PromptChar
	 */
	public String converToPromptChar(String validInputChar) {
		StringBuffer buffer = new StringBuffer();
		validInputChar = validInputChar.trim();
		for (int i = 0; i < validInputChar.length(); i++) {
			String validChar = validInputChar.substring(i, i + 1);
			String prompt = get(validChar);
			if (prompt == null) {
				logger.warn("Valid char :" + validChar 
						+ " couldn't conver to prompt char in " + validInputChar);
			} else {
				buffer.append(prompt);
			}
		}
		return buffer.toString();
	}

	/**
	 * 由PromptChar與VliadInputChar做轉換
	 * @param promptChar
	 * @return　對應VliadInputChar
	 */
	public String converToValidInputChar(String promptChar) {
		promptChar = promptChar.trim();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < promptChar.length(); i++) {
			String tmp = promptChar.substring(i, i + 1);
			String valid = getKey(tmp);
			if (valid == null) {
				logger.warn("Prompt char :" + tmp 
						+ " couldn't conver to valid char in " + promptChar);
			} else {
				buffer.append(valid);
			}
		}
		return buffer.toString();
	}
}
