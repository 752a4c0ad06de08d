/*
 * Converts between a string's Unicode code point and an uppercase hex code via UTF-32BE bytes,
 * with wordToCode and codeToWord forming a round trip for single characters.
 */
package tw.org.seldeno.util;

import java.io.UnsupportedEncodingException;

public class UcsUtil {

	public static String wordToCode(String word) {
		try {
			byte[] codeBytes = word.getBytes("UTF-32BE");
			StringBuffer buffer = new StringBuffer();
			boolean isHeadZero = true;
			// hex-encode the code point bytes, skipping leading zero bytes
			for (int i = 0; i < codeBytes.length; i++) {
				// Once a nonzero byte is seen, later zero bytes are kept, so interior zeros
				// survive.
				if (codeBytes[i] != 0 || !isHeadZero) {
					String tmp = String.format("%02x", codeBytes[i]);
					buffer.append(tmp);
					isHeadZero = false;
				}
			}
			String result = buffer.toString().toUpperCase();
			// An empty input gives no bytes and returns null.
			if (result.length() == 0) {
				return null;
			}

			// drop a single leading '0' nibble
			if ((result.length() % 2 == 0) && (result.charAt(0) == '0')) {
				return result.substring(1, result.length());
			} else {
				return result;
			}
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static String codeToWord(String code) {
		byte[] codeBytes = new byte[4];
		StringBuffer codeBuffer = new StringBuffer();
		// left-pad the hex code to 8 digits
		for (int i = code.length(); i < 8; i++) {
			codeBuffer.append("0");
		}
		codeBuffer.append(code);
		// Only the first 8 digits are read, so any longer code is cut to them.
		for (int i = 0; i < codeBytes.length; i++) {
			String tmp = codeBuffer.substring(i * 2, i * 2 + 2);
			codeBytes[i] = (byte) (Integer.parseInt(tmp, 16) & 0xff);
		}
		try {
			return new String(codeBytes, "UTF-32BE");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
