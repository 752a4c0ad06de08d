/*
 * Lists the keys a table can name as its commit key, each with a numeric key value and the text
 * name used in header maps.
 */
package tw.org.seldeno.ime.tbl;

public enum CommitKey {

	VK_SPACE(0x20, "VK_SPACE"), VK_RETURN(0x0d, "VK_RETURN"), VK_PRIOR(0x21,
			"VK_PRIOR"), VK_NEXT(0x22, "VK_NEXT"), VK_END(0x23, "VK_END"), VK_HOME(
			0x24, "VK_HOME"), VK_INSERT(0x2d, "VK_INSERT"), VK_DELETE(0x2e,
			"VK_DELETE"), VK_NULL(0x00, "NULL");

	private int value;
	private String name;

	private CommitKey(int code, String keyName) {
		this.value = code;
		this.name = keyName;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	/**
	 * Scans all constants by value; no match, as for 0x41, gives VK_NULL.
	 */
	public static CommitKey parse(int value) {
		CommitKey commitKey = null;

		for (CommitKey tmp : CommitKey.values()) {
			if (value == tmp.getValue())
				commitKey = tmp;
		}

		if (commitKey == null)
			commitKey = VK_NULL;

		return commitKey;
	}
	
	/**
	 * Matches by name; unknown text falls back to VK_NULL, and null throws NullPointerException.
	 */
	public static CommitKey parse(String value) {
		CommitKey commitKey = null;

		for (CommitKey tmp : CommitKey.values()) {
			if (value.equals(tmp.getName()))
				commitKey = tmp;
		}

		if (commitKey == null)
			commitKey = VK_NULL;

		return commitKey;
	}

}
