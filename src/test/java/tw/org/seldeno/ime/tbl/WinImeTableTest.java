/*
 * Runs one edit, save and load cycle over four Windows table kinds. Each case row gives the two
 * strokes, the byte size of one saved entry and the prompt expected for the first stroke. A second
 * save then checks that a stroke list changed directly in the map still reaches the output.
 */
package tw.org.seldeno.ime.tbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.junit.Test;

import tw.org.seldeno.ime.DefaultHeaderFectory;
import tw.org.seldeno.ime.Ime;
import tw.org.seldeno.ime.handler.ImeTableHandler;

public class WinImeTableTest {

	@Test
	public void editSaveAndLoadGiveTheSameTable() throws Exception {
		// ime, strokes for 日 and 明, bytes per entry: marker, word, then the stroke field
		Object[][] cases = {
				{ Ime.WIN_PHONETIC, "u4", "ji3", 2 + 2 + 4, "ㄧˋ" },
				{ Ime.WIN_CHANGJIE, "a", "ab", 2 + 2 + 5, "日" },
				{ Ime.WIN_NEW_PHONETIC, "u4", "ji3", 2 + 2 + 16, "ㄧˋ" },
				{ Ime.WIN_NEW_CHANGJIE, "a", "ab", 2 + 2 + 16, "日" } };
		for (Object[] c : cases) {
			Ime ime = (Ime) c[0];
			WinImeTable table = new WinImeTable();
			ImeTableHandler handler = table.getHandler();
			handler.setupHeader(new DefaultHeaderFectory().getTableHeaderMap(ime));
			assertTrue(handler.addStroke("日", (String) c[1]));
			assertTrue(handler.addStroke("明", (String) c[2]));
			assertTrue(handler.addStroke("明", (String) c[1]));
			assertTrue(handler.addStroke("易", (String) c[2]));
			assertTrue(handler.deleteStroke("明", (String) c[1]));
			assertFalse(handler.deleteStroke("明", (String) c[1]));
			assertTrue(handler.resetStroke("易"));
			// The reset fails the second time because 易 has no strokes left.
			assertFalse(handler.resetStroke("易"));

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The edits leave two entries, 日 with c[1] and 明 with c[2], after a 256-byte header.
			// For WIN_CHANGJIE that is 256 + 2 × 9 = 274 bytes.
			assertEquals(256 + 2 * (Integer) c[3], handler.saveToStream(out));
			WinImeTable loaded = new WinImeTable();
			loaded.getHandler().loadImeTable(new ByteArrayInputStream(out.toByteArray()));
			assertEquals(ime.name(), table, loaded);
			assertEquals(ime, loaded.getIme());
			assertEquals(Arrays.asList(c[2]), loaded.getStrokeMap().get("明"));
			// The prompt for "u4" is ㄧˋ and for "a" is 日.
			assertEquals(c[4], loaded.getHandler().getPrompMap().converToPromptChar((String) c[1]));

			// a list edit that goes around add and remove still reaches the next save
			handler.addStroke("日", (String) c[2]);
			// This save runs before the list is changed, so the next save must not reuse any state
			// left over from it.
			handler.saveToStream(new ByteArrayOutputStream());
			// This edits the stored list directly and leaves 日 with c[2] only.
			table.getStrokeMap().get("日").retainAll(Arrays.asList(c[2]));
			out.reset();
			handler.saveToStream(out);
			byte[] saved = out.toByteArray();
			loaded = new WinImeTable();
			// The stream is split at 100 bytes, so loading has to read across both parts.
			loaded.getHandler().loadImeTable(new SequenceInputStream(new ByteArrayInputStream(saved, 0, 100),
					new ByteArrayInputStream(saved, 100, saved.length - 100)));
			assertEquals(Arrays.asList(c[2]), loaded.getStrokeMap().get("日"));
			assertEquals(table, loaded);
		}
	}
}
