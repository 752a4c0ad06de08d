/*
 * Encodes phonetic keystrokes into a fixed four-byte syllable and decodes such bytes back to keys.
 * Each byte slot holds one class of key. The prompt map is built on first use and pairs keyboard
 * keys with phonetic symbols and tone marks.
 */
package tw.org.seldeno.ime.rule;

import tw.org.seldeno.ime.WinImePrompMap;

public class WinPhoneticStrokeRule implements WinImeStrokeRule {
	private WinImePrompMap prompMap;
	/**
	 * Slot classes in order, matching the symbol groups in the prompt map: the first group of
	 * symbols, the three middle symbols, the later group, then the space and tone keys.
	 */
	private static final String[] STORKE_PATTERN = { "[1qaz2wsxedcrfv5tgbyhn]", "[ujm]", "[8ik,9ol.0p;/-]",
			"[ 6347]", };

	@Override
	public byte[] toByteArray(String stroke) {
		// Always four slots whatever the input length; an unset slot stays 0, which parseStroke
		// skips.
		byte[] sb = new byte[4];
		for (int i = 0; i < stroke.length(); i++) {
			for (int j = 0; j < STORKE_PATTERN.length; j++) {
				// A later key of the same class overwrites the earlier one, and a key matching no
				// pattern is dropped.
				if (stroke.substring(i, i + 1).matches(STORKE_PATTERN[j])) {
					sb[j] = (byte) this.getImePrompMap().convertToIndex(stroke.substring(i, i + 1));
				}
			}
		}
		// A syllable typed without a tone key gets the fixed value 38 in the tone slot.
		if (sb[3] == 0) {
			sb[3] = 38;
		}
		return sb;
	}

	@Override
	public String parseStroke(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] != 0) {
				sb.append(this.getImePrompMap().convertToValidInputChar(bytes[i]));
			}
		}
		return sb.toString().trim();
	}

	@Override
	public WinImePrompMap getImePrompMap() {
		if (prompMap == null) {
			prompMap = new WinImePrompMap("1qaz2wsxedcrfv5tgbyhnujm8ik,9ol.0p;/- 6347",
					"ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙㄧㄨㄩㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦ ˊˇˋ˙");
		}

		return prompMap;
	}

}
