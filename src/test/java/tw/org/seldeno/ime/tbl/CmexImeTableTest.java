/*
 * Checks that CMEX tables edited through their handler come back unchanged after a byte round trip
 * through the newTable, save and load helpers. Most tests start from the default header for one
 * input method, add or remove strokes, then compare either the saved bytes or the reloaded table.
 * The rest check refused input, reordering of phonetic keys, the shrinking of the longest key
 * length, supplementary characters and the prompt map.
 */
package tw.org.seldeno.ime.tbl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import tw.org.seldeno.ime.CmexImePrompMap;
import tw.org.seldeno.ime.DefaultHeaderFectory;
import tw.org.seldeno.ime.Ime;
import tw.org.seldeno.ime.handler.ImeTableHandler;

public class CmexImeTableTest {

	/**
	 * Gives the new table the default header map of the given input method before any stroke is
	 * added, so each test starts from a known header.
	 */
	static CmexImeTable newTable(Ime ime) {
		CmexImeTable table = new CmexImeTable();
		table.getHandler().setupHeader(new DefaultHeaderFectory().getTableHeaderMap(ime));
		return table;
	}

	static byte[] save(CmexImeTable table) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		table.getHandler().saveToStream(out);
		return out.toByteArray();
	}

	/**
	 * Loads into a fresh table, so an equality check against the source compares only what passed
	 * through the bytes.
	 */
	static CmexImeTable load(byte[] data) throws Exception {
		CmexImeTable table = new CmexImeTable();
		table.getHandler().loadImeTable(new ByteArrayInputStream(data));
		return table;
	}

	@Test
	public void editSaveAndLoadGiveTheSameTable() throws Exception {
		for (Ime ime : new Ime[] { Ime.CMEX_PHONETIC, Ime.CMEX_CHANGJIE, Ime.CMEX_TCC, Ime.CMEX_LIU }) {
			CmexImeTable table = newTable(ime);
			ImeTableHandler handler = table.getHandler();
			assertTrue(handler.addStroke("日", "a"));
			assertTrue(handler.addStroke("曰", "a"));
			assertTrue(handler.addStroke("明", "ab"));
			assertTrue(handler.addStroke("易", "ab"));
			// The second delete of the same pair returns false because the pair is already gone.
			// The reset then drops every stroke of 易, which leaves only 日 under "a" and 明 under
			// "ab".
			assertTrue(handler.deleteStroke("曰", "a"));
			assertFalse(handler.deleteStroke("曰", "a"));
			assertTrue(handler.resetStroke("易"));

			CmexImeTable loaded = load(save(table));
			assertEquals(ime.name(), table, loaded);
			// The stroke maps are indexed by key length minus one, and words are stored as hex
			// code points, so 日 is "65E5" and 明 is "660E".
			assertEquals(Arrays.asList("65E5"), loaded.getStrokeMaps().get(0).get("a"));
			assertEquals(Arrays.asList("660E"), loaded.getStrokeMaps().get(1).get("ab"));
		}
	}

	@Test
	public void savedTwiceLoadsTheSame() throws Exception {
		CmexImeTable table = newTable(Ime.CMEX_CHANGJIE);
		table.getHandler().addStroke("日", "a");
		table.getHandler().addStroke("明", "ab");
		byte[] first = save(table);
		// Saving must be repeatable: a second save and a save of the reloaded table both give
		// identical bytes.
		assertArrayEquals(first, save(table));
		CmexImeTable loaded = load(first);
		assertArrayEquals(first, save(loaded));
		assertEquals(table, load(save(loaded)));

		// a stream that reports only part of its length as available
		table = new CmexImeTable();
		table.getHandler().loadImeTable(new SequenceInputStream(new ByteArrayInputStream(first, 0, 100),
				new ByteArrayInputStream(first, 100, first.length - 100)));
		// This passes only if loading keeps reading past the first 100 bytes instead of stopping
		// at what the first stream reports.
		assertArrayEquals(first, save(table));
	}

	@Test
	public void headerWithoutTextSettingsIsSaved() throws Exception {
		Map<String, String> headerMap = new DefaultHeaderFectory().getTableHeaderMap(Ime.CMEX_CHANGJIE);
		headerMap.remove("AUTHOR");
		headerMap.remove("COMMIT_KEY");
		CmexImeTable table = new CmexImeTable();
		table.getHandler().setupHeader(headerMap);
		table.getHandler().addStroke("日", "a");
		CmexImeTable loaded = load(save(table));
		assertEquals(table, loaded);
		// With AUTHOR and COMMIT_KEY missing, the reloaded header reports an empty author and
		// VK_NULL.
		assertEquals("", loaded.getHeader().getAuthor());
		assertEquals(CommitKey.VK_NULL, loaded.getHeader().getCommitKey());
	}

	@Test(expected = CmexImeTableException.class)
	public void cutTableIsRefused() throws Exception {
		CmexImeTable table = newTable(Ime.CMEX_CHANGJIE);
		table.getHandler().addStroke("日", "a");
		byte[] data = save(table);
		// Dropping the last 10 bytes must make loading throw CmexImeTableException.
		load(Arrays.copyOf(data, data.length - 10));
	}

	@Test
	public void emptyOrRepeatedStrokeIsRefused() throws Exception {
		ImeTableHandler handler = newTable(Ime.CMEX_CHANGJIE).getHandler();
		// An empty stroke and an exact repeat are refused, while a second, different stroke for
		// the same word is accepted.
		assertFalse(handler.addStroke("日", ""));
		assertTrue(handler.addStroke("日", "a"));
		assertFalse(handler.addStroke("日", "a"));
		assertTrue(handler.addStroke("日", "aa"));
	}

	@Test
	public void phoneticLeadingSevenMovesToTheEnd() throws Exception {
		CmexImeTable table = newTable(Ime.CMEX_PHONETIC);
		table.getHandler().addStroke("的", "72k");
		table.getHandler().addStroke("ㄉ", "7");
		// "72k" is stored as "2k7" in the three-key map at index 2, while a lone "7" stays as it
		// is. 的 is "7684" and ㄉ is "3109".
		assertEquals(Arrays.asList("7684"), table.getStrokeMaps().get(2).get("2k7"));
		assertNull(table.getStrokeMaps().get(2).get("72k"));
		assertEquals(Arrays.asList("3109"), table.getStrokeMaps().get(0).get("7"));
		// Deleting works with the key as typed. Once the only three-key entry is gone, just the
		// one-key map remains.
		assertTrue(table.getHandler().deleteStroke("的", "72k"));
		assertEquals(1, table.getStrokeMaps().size());
	}

	@Test
	public void removingTheLastLongestWordShrinksMaxKeyLength() throws Exception {
		CmexImeTable table = newTable(Ime.CMEX_CHANGJIE);
		ImeTableHandler handler = table.getHandler();
		handler.addStroke("日", "a");
		handler.addStroke("明", "abc");
		handler.deleteStroke("明", "abc");
		// With the only three-key stroke removed, the longest key length falls back to 1.
		// Resetting the word below must have the same effect.
		assertEquals(1, table.getHeader().getMaxKeyLength());
		assertEquals(1, table.getStrokeMaps().size());

		handler.addStroke("明", "abc");
		handler.resetStroke("明");
		assertEquals(1, table.getHeader().getMaxKeyLength());
		assertEquals(table, load(save(table)));
	}

	@Test
	public void supplementaryWordSurvivesTheRoundTrip() throws Exception {
		CmexImeTable table = newTable(Ime.CMEX_CHANGJIE);
		// U+20000 lies outside the BMP, so the word is a surrogate pair. It is stored as "20000",
		// ahead of "65E5" in insertion order.
		String word = new String(Character.toChars(0x20000));
		table.getHandler().addStroke(word, "a");
		table.getHandler().addStroke("日", "a");
		CmexImeTable loaded = load(save(table));
		assertEquals(Arrays.asList("20000", "65E5"), loaded.getStrokeMaps().get(0).get("a"));
		assertEquals(table, loaded);
	}

	@Test
	public void prompMapConvertsBothWays() throws Exception {
		CmexImePrompMap prompMap = newTable(Ime.CMEX_PHONETIC).getHandler().getPrompMap();
		assertEquals("ㄉㄜˊ", prompMap.converToPromptChar("2k6"));
		assertEquals("2k6", prompMap.converToValidInputChar("ㄉㄜˊ"));
		// In "1!", the "1" maps to ㄅ and the "!" adds nothing to the prompt.
		assertEquals("ㄅ", prompMap.converToPromptChar("1!"));
	}
}
