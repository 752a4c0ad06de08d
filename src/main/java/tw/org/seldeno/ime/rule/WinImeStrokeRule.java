/*
 * Converts between typed stroke strings and their byte form in a table, using the prompt map each
 * rule supplies.
 */
package tw.org.seldeno.ime.rule;

import tw.org.seldeno.ime.WinImePrompMap;

public interface WinImeStrokeRule {
	public byte[] toByteArray(String stroke);

	public String parseStroke(byte[] bytes);

	public WinImePrompMap getImePrompMap();
}
