/*
 * Supplies default header maps: one per input method, plus one for dictionaries.
 */
package tw.org.seldeno.ime;

import java.util.Map;

/**
 * 用於建立一個新的IME資訊表時所使用的預設值
 */
public interface HeaderFectory {
	Map<String, String> getTableHeaderMap(Ime ime);
	/**
	 * @return 回傳dictionary預設的header
	 */
	public Map<String, String> getDictionaryHeaderMap();
}
