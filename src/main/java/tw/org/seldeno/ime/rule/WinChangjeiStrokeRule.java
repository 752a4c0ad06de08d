/*
 * Converts letter strokes to a byte array of prompt-map indexes and back, one byte per typed
 * letter. The prompt map is built on first use from the 26 lowercase letters and their radical
 * characters.
 */
package tw.org.seldeno.ime.rule;

import tw.org.seldeno.ime.WinImePrompMap;

public class WinChangjeiStrokeRule implements WinImeStrokeRule {

	private WinImePrompMap prompMap;

	@Override
	public byte[] toByteArray(String stroke) {
		// The array is as long as the stroke, and each index is narrowed to a byte.
		byte[] sb = new byte[stroke.length()];
		for (int i = 0; i < stroke.length(); i++) {
			sb[i] = (byte) this.getImePrompMap().convertToIndex(stroke.substring(i, i + 1));
		}
		return sb;
	}

	@Override
	public String parseStroke(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// A zero byte counts as an empty slot and adds no character; the joined result is then
			// trimmed.
			if (bytes[i] != 0) {
				sb.append(this.getImePrompMap().convertToValidInputChar(bytes[i]));
			}
		}
		return sb.toString().trim();
	}

	@Override
	public WinImePrompMap getImePrompMap() {
		// Built once per instance and reused by both conversion directions.
		if (prompMap == null) {
			prompMap = new WinImePrompMap("abcdefghijklmnopqrstuvwxyz", "日月金木水火土竹戈十大中一弓人心手口尸廿山女田難卜重");
		}
		return prompMap;
	}
}
