/*
 * Each of the three table handlers must throw ImeException when loading bytes that are no table:
 * empty input, one zero byte, and 1000 bytes of 'x'.
 */
package tw.org.seldeno.ime;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

import tw.org.seldeno.ime.dic.CmexImeDictionary;
import tw.org.seldeno.ime.handler.ImeTableHandler;
import tw.org.seldeno.ime.tbl.CmexImeTable;
import tw.org.seldeno.ime.tbl.WinImeTable;

public class NotATableTest {

	static void assertRefused(ImeTableHandler handler, byte[] data) throws Exception {
		try {
			handler.loadImeTable(new ByteArrayInputStream(data));
			// fail throws AssertionError, which the ImeException catch does not take, so a load
			// that succeeds fails the test.
			fail("loaded " + data.length + " bytes");
		} catch (ImeException expected) {
		}
	}

	@Test
	public void bytesThatAreNoTableAreRefused() throws Exception {
		byte[] text = new byte[1000];
		Arrays.fill(text, (byte) 'x');
		for (byte[] data : new byte[][] { new byte[0], new byte[1], text }) {
			assertRefused(new CmexImeTable().getHandler(), data);
			assertRefused(new WinImeTable().getHandler(), data);
			assertRefused(new CmexImeDictionary().getHandler(), data);
		}
	}
}
