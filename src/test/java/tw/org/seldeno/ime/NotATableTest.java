package tw.org.seldeno.ime;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import tw.org.seldeno.ime.dic.CmexImeDictionary;
import tw.org.seldeno.ime.handler.ImeTableHandler;
import tw.org.seldeno.ime.tbl.CmexImeTable;
import tw.org.seldeno.ime.tbl.CmexImeTableException;
import tw.org.seldeno.ime.tbl.WinImeTable;

public class NotATableTest {

	static void assertRefused(ImeTableHandler handler, byte[] data, Class<? extends ImeException> type) {
		try {
			handler.loadImeTable(new ByteArrayInputStream(data));
			fail("loaded " + data.length + " bytes");
		} catch (Exception e) {
			if (!type.isInstance(e)) {
				throw new AssertionError("threw " + e, e);
			}
		}
	}

	@Test
	public void bytesThatAreNoTableAreRefused() throws Exception {
		byte[] text = new byte[1000];
		Arrays.fill(text, (byte) 'x');
		for (byte[] data : new byte[][] { new byte[0], new byte[1], text }) {
			assertRefused(new CmexImeTable().getHandler(), data, ImeException.class);
			assertRefused(new WinImeTable().getHandler(), data, ImeException.class);
			assertRefused(new CmexImeDictionary().getHandler(), data, ImeException.class);
		}
	}

	@Test
	public void cutCmexTableIsRefused() throws Exception {
		CmexImeTable table = new CmexImeTable();
		table.getHandler().setupHeader(new DefaultHeaderFectory().getTableHeaderMap(Ime.CMEX_CHANGJIE));
		table.getHandler().addStroke("日", "a");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		table.getHandler().saveToStream(out);
		byte[] data = out.toByteArray();
		assertRefused(new CmexImeTable().getHandler(), Arrays.copyOf(data, data.length - 10),
				CmexImeTableException.class);
	}
}
