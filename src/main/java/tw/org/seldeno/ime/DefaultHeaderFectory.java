/*
 * Builds the default header values for each supported input method once, in the constructor, and
 * hands them out by Ime. Each private create method fills one string-keyed map and stores it under
 * its Ime constant. The CMEX tables share one key set (name, valid input and prompt characters,
 * commit key, flags), and the Windows tables share another set of numeric and reserved fields.
 * getTableHeaderMap returns the stored map itself, so a caller's changes are seen by later
 * callers. The dictionary header map is instead built fresh on every call.
 */
package tw.org.seldeno.ime;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * IME資訊表的預設值
 */
public class DefaultHeaderFectory implements HeaderFectory {

	/**
	 * Filled only by the constructor, so CMEX_EUC and NULL, which have no create method, get null
	 * from getTableHeaderMap.
	 */
	private Map<Ime, Map<String, String>> tableHeaderMaps = new HashMap<Ime, Map<String, String>>();
	
	public DefaultHeaderFectory() {
		createCmexPhoneticHeader();
		createCmexChangjieHeader();
		createCmexTccHeader();
		createWinChangjieHeader();
		createWinPhoneticHeader();
		createWinNewChangjieHeader();
		createWinNewPhoneticHeader();
		createCmexLiuHeader();
	}
	
	public Map<String, String> getTableHeaderMap(Ime ime) {
		return tableHeaderMaps.get(ime);
	}
	
	/**
	 * @return 回傳dictionary預設的header
	 */
	public Map<String, String> getDictionaryHeaderMap() {
		// The LinkedHashMap keeps the phonetic, Changjie, TCC order. Each value is the valid input
		// characters, a tab, then the prompt characters in the same order as the matching table
		// header. For TCC, for example, the tab splits 0123456789 from ０１２３４５６７８９.
		LinkedHashMap<String, String> headerMap = new LinkedHashMap<String, String>();
		headerMap.put(Ime.CMEX_PHONETIC.getName(),
				"1qaz2wsx3edc4rfv5tgb6yhn7ujm8ik,9ol.0p;/-\t"
						+ "ㄅㄆㄇㄈㄉㄊㄋㄌˇㄍㄎㄏˋㄐㄑㄒㄓㄔㄕㄖˊㄗㄘㄙ˙ㄧㄨㄩㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦ");
		headerMap.put(Ime.CMEX_CHANGJIE.getName(),
				"abcdefghijklmnopqrstuvwxyz\t日月金木水火土竹戈十大中一弓人心手口尸廿山女田難卜重");
		headerMap.put(Ime.CMEX_TCC.getName(),
				"0123456789\t０１２３４５６７８９");
		return headerMap;
	}


	private void createCmexPhoneticHeader() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("SERIAL_NO", "201301230");
		map.put("NAME", "注音輸入法");
		map.put("AUTHOR", "CMEX");
		map.put("AUTO_SELECT", "false");
		map.put("FULL_PUNCT", "false");
		map.put("FULL_LETER", "false");
		map.put("PADDING_CHAR", "(NUL)");
		map.put("AUTO_COMPOSITE", "false");
		// VALID_INPUT_CHAR and PROMPT_CHAR line up by position, 41 characters each, so "1" goes
		// with ㄅ and "q" with ㄆ. Changing one string without the other shifts every pair after the
		// change.
		map.put("VALID_INPUT_CHAR", "1qaz2wsx3edc4rfv5tgb6yhn7ujm8ik,9ol.0p;/-");
		map.put(
				"PROMPT_CHAR",
				"ㄅㄆㄇㄈㄉㄊㄋㄌˇㄍㄎㄏˋㄐㄑㄒㄓㄔㄕㄖˊㄗㄘㄙ˙ㄧㄨㄩㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦ");
		map.put("COMMIT_KEY", "VK_SPACE");
		// Under the pairing above, the keys 3, 4, 6 and 7 are the ones that map to ˇ, ˋ, ˊ and ˙.
		map.put("END_CHAR", "3467");
		map.put("ATTRIBUTE_INDEXS", "2,3,0,0,0");
		map.put("SKIP_VK_NUMBER_INPUT", "false");
		tableHeaderMaps.put(Ime.CMEX_PHONETIC, map);
	}

	private void createCmexChangjieHeader() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("SERIAL_NO", "201301230");
		map.put("NAME", "倉頡輸入法");
		map.put("AUTHOR", "CMEX");
		map.put("AUTO_SELECT", "false");
		map.put("FULL_PUNCT", "false");
		map.put("FULL_LETER", "false");
		map.put("PADDING_CHAR", "(NUL)");
		map.put("AUTO_COMPOSITE", "true");
		// The 26 letters pair in order with the 26 prompt characters, a with 日 through z with 重.
		// END_CHAR is empty here, unlike phonetic.
		map.put("VALID_INPUT_CHAR", "abcdefghijklmnopqrstuvwxyz");
		map.put(
				"PROMPT_CHAR",
				"日月金木水火土竹戈十大中一弓人心手口尸廿山女田難卜重");
		map.put("COMMIT_KEY", "VK_SPACE");
		map.put("END_CHAR", "");
		map.put("ATTRIBUTE_INDEXS", "1,3,0,0,0");
		map.put("SKIP_VK_NUMBER_INPUT", "false");
		tableHeaderMaps.put(Ime.CMEX_CHANGJIE, map);
	}

	private void createCmexLiuHeader() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("SERIAL_NO", "20140521");
		map.put("NAME", "嘸蝦米入法");
		map.put("AUTHOR", "CMEX");
		map.put("AUTO_SELECT", "false");
		map.put("FULL_PUNCT", "false");
		map.put("FULL_LETER", "false");
		map.put("PADDING_CHAR", "(NUL)");
		map.put("AUTO_COMPOSITE", "true");
		// There are 31 input characters, the 26 letters plus [ ] , . ', and they pair with 31
		// full-width prompt characters, e.g. [ with 〔 and ' with 、.
		map.put("VALID_INPUT_CHAR", "abcdefghijklmnopqrstuvwxyz[],.'");
		map.put(
				"PROMPT_CHAR",
				"ＡＢＣＤＥＦＧＨＩＪＫＬＭＮＯＰＱＲＳＴＵＶＷＸＹＺ〔〕，．、");
		map.put("COMMIT_KEY", "VK_SPACE");
		map.put("END_CHAR", "");
		map.put("ATTRIBUTE_INDEXS", "1,3,0,0,0");
		map.put("SKIP_VK_NUMBER_INPUT", "false");
		tableHeaderMaps.put(Ime.CMEX_LIU, map);
	}

	
	private void createCmexTccHeader() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("SERIAL_NO", "201301230");
		map.put("NAME", "三角輸入法");
		map.put("AUTHOR", "CMEX");
		map.put("AUTO_SELECT", "false");
		map.put("FULL_PUNCT", "false");
		map.put("FULL_LETER", "false");
		// TCC differs from the other CMEX headers in padding with "0" instead of "(NUL)",
		// committing with VK_RETURN, and setting SKIP_VK_NUMBER_INPUT to true.
		map.put("PADDING_CHAR", "0");
		map.put("AUTO_COMPOSITE", "true");
		map.put("VALID_INPUT_CHAR", "0123456789");
		map.put("PROMPT_CHAR", "０１２３４５６７８９");
		map.put("COMMIT_KEY", "VK_RETURN");
		map.put("END_CHAR", "");
		map.put("ATTRIBUTE_INDEXS", "1,2,0,0,0");
		map.put("SKIP_VK_NUMBER_INPUT", "true");
		tableHeaderMaps.put(Ime.CMEX_TCC, map);
	}

	/**
	 * The four Windows headers differ only in three values. ID_MAJOR is 1 for the plain tables and
	 * 2 for the New ones. C_METHOD_KEY_SIZE is 4 for phonetic and 5 for Changjie. The
	 * WinImeTable_ID number in ACH_CMEX_RESERVED1 equals the Ime id, 5 through 8.
	 */
	private void createWinPhoneticHeader() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ID_MAJOR", "1");
		map.put("ID_MINOR", "0");
		map.put("UL_TABLE_COUNT", "0");
		map.put("C_METHOD_KEY_SIZE", "4");
		map.put("UCH_BANK_ID", "0");
		map.put("ID_INTERNAL_BANK_ID", "0");
		map.put("ACH_CMEX_RESERVED1", "WinImeTable_ID:5;BY CMEX");
		map.put("U_INFO_SIZE", "13");
		map.put("CH_CMD_KEY", "0");
		map.put("ID_STLN_UDP", "0");
		map.put("CB_FIELD", "0");
		map.put("ID_CP", "950");
		map.put("ACH_METHOD_NAME", "");
		map.put("ACH_CSI_RESERVED2", "");
		map.put("ACH_COPY_RIGHT_MSG", "");
		tableHeaderMaps.put(Ime.WIN_PHONETIC, map);
	}
	private void createWinNewPhoneticHeader() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ID_MAJOR", "2");
		map.put("ID_MINOR", "0");
		map.put("UL_TABLE_COUNT", "0");
		map.put("C_METHOD_KEY_SIZE", "4");
		map.put("UCH_BANK_ID", "0");
		map.put("ID_INTERNAL_BANK_ID", "0");
		map.put("ACH_CMEX_RESERVED1", "WinImeTable_ID:7;BY CMEX");
		map.put("U_INFO_SIZE", "13");
		map.put("CH_CMD_KEY", "0");
		map.put("ID_STLN_UDP", "0");
		map.put("CB_FIELD", "0");
		map.put("ID_CP", "950");
		map.put("ACH_METHOD_NAME", "");
		map.put("ACH_CSI_RESERVED2", "");
		map.put("ACH_COPY_RIGHT_MSG", "");
		tableHeaderMaps.put(Ime.WIN_NEW_PHONETIC, map);

	}

	private void createWinChangjieHeader() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ID_MAJOR", "1");
		map.put("ID_MINOR", "0");
		map.put("UL_TABLE_COUNT", "0");
		map.put("C_METHOD_KEY_SIZE", "5");
		map.put("UCH_BANK_ID", "0");
		map.put("ID_INTERNAL_BANK_ID", "0");
		map.put("ACH_CMEX_RESERVED1", "WinImeTable_ID:6;BY CMEX");
		map.put("U_INFO_SIZE", "13");
		map.put("CH_CMD_KEY", "0");
		map.put("ID_STLN_UDP", "0");
		map.put("CB_FIELD", "0");
		map.put("ID_CP", "950");
		map.put("ACH_METHOD_NAME", "");
		map.put("ACH_CSI_RESERVED2", "");
		map.put("ACH_COPY_RIGHT_MSG", "");
		tableHeaderMaps.put(Ime.WIN_CHANGJIE, map);
	}
	private void createWinNewChangjieHeader() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ID_MAJOR", "2");
		map.put("ID_MINOR", "0");
		map.put("UL_TABLE_COUNT", "0");
		map.put("C_METHOD_KEY_SIZE", "5");
		map.put("UCH_BANK_ID", "0");
		map.put("ID_INTERNAL_BANK_ID", "0");
		map.put("ACH_CMEX_RESERVED1", "WinImeTable_ID:8;BY CMEX");
		map.put("U_INFO_SIZE", "13");
		map.put("CH_CMD_KEY", "0");
		map.put("ID_STLN_UDP", "0");
		map.put("CB_FIELD", "0");
		map.put("ID_CP", "950");
		map.put("ACH_METHOD_NAME", "");
		map.put("ACH_CSI_RESERVED2", "");
		map.put("ACH_COPY_RIGHT_MSG", "");
		tableHeaderMaps.put(Ime.WIN_NEW_CHANGJIE, map);

	}
}
