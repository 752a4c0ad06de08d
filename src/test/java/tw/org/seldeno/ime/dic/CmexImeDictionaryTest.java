/*
 * Tests CmexImeDictionary through its handler, starting with edits made under a current IME and a
 * save and load that give an equal dictionary. It also covers a resave after editing the loaded
 * stroke lists, and phonetic strokes that differ only in where 7 stands. The last tests check
 * refused words and IME names, and edits made before any IME is chosen.
 */
package tw.org.seldeno.ime.dic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import tw.org.seldeno.ime.DefaultHeaderFectory;
import tw.org.seldeno.ime.Ime;
import tw.org.seldeno.ime.handler.ImeDictionaryHandler;
import tw.org.seldeno.util.DataManipulator;

public class CmexImeDictionaryTest {

	static CmexImeDictionary newDictionary() {
		CmexImeDictionary dictionary = new CmexImeDictionary();
		assertTrue(dictionary.getHandler().setupHeader(new DefaultHeaderFectory().getDictionaryHeaderMap()));
		return dictionary;
	}

	@Test
	public void editSaveAndLoadGiveTheSameDictionary() throws Exception {
		CmexImeDictionary dictionary = newDictionary();
		ImeDictionaryHandler handler = dictionary.getHandler();
		assertTrue(handler.setCurrentIme(Ime.CMEX_CHANGJIE));
		assertTrue(handler.addStroke("日", "a"));
		assertTrue(handler.addStroke("明", "ab"));
		assertTrue(handler.addStroke("明", "bb"));
		// Repeating a pair gives false, as does deleting one that is already gone. resetStroke
		// then drops the stroke of 易.
		assertFalse(handler.addStroke("明", "bb"));
		assertTrue(handler.addStroke("易", "c"));
		assertTrue(handler.deleteStroke("明", "bb"));
		assertFalse(handler.deleteStroke("明", "bb"));
		assertTrue(handler.resetStroke("易"));
		assertTrue(handler.setCurrentIme(Ime.CMEX_PHONETIC));
		assertTrue(handler.addStroke("日", "b4"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		handler.saveToStream(out);
		// Bytes 24 to 27 of the saved stream, read little-endian, hold the stream's total size.
		assertEquals(out.size(), DataManipulator.value(out.toByteArray(), 24, 4, false));
		CmexImeDictionary loaded = new CmexImeDictionary();
		loaded.getHandler().loadImeTable(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(dictionary, loaded);
		// List 1 holds the codes of 日 and 明 in order of adding. 易 has no stroke left, so it is
		// absent.
		assertEquals(Arrays.asList("65E5", "660E"), loaded.getUcsLists().get(1));
		// The stroke lists follow that order, one per code. 明 has no phonetic stroke, so it gets
		// an empty list.
		assertEquals(Arrays.asList(Arrays.asList("a"), Arrays.asList("ab")),
				loaded.getAttribMap(Ime.CMEX_CHANGJIE).getStrokeLists().get(1));
		assertEquals(Arrays.asList(Arrays.asList("b4"), Collections.emptyList()),
				loaded.getAttribMap(Ime.CMEX_PHONETIC).getStrokeLists().get(1));

		ImeDictionaryHandler loadedHandler = loaded.getHandler();
		loadedHandler.setCurrentIme(Ime.CMEX_CHANGJIE);
		assertEquals("日月", loadedHandler.getPrompMap().converToPromptChar("ab"));
		assertEquals("ab", loadedHandler.getPrompMap().converToValidInputChar("日月"));

		// an edit made while walking the loaded stroke lists reaches the next save, also from a
		// stream that reports only part of its length as available
		for (List<String> strokes : loaded.getAttribMap(Ime.CMEX_CHANGJIE).getStrokeLists().get(1)) {
			strokes.add("z");
		}
		out.reset();
		loadedHandler.saveToStream(out);
		byte[] saved = out.toByteArray();
		CmexImeDictionary reloaded = new CmexImeDictionary();
		reloaded.getHandler().loadImeTable(new SequenceInputStream(new ByteArrayInputStream(saved, 0, 100),
				new ByteArrayInputStream(saved, 100, saved.length - 100)));
		assertEquals(loaded, reloaded);
		// "z" is appended after each word's existing stroke.
		assertEquals(Arrays.asList(Arrays.asList("a", "z"), Arrays.asList("ab", "z")),
				reloaded.getAttribMap(Ime.CMEX_CHANGJIE).getStrokeLists().get(1));
	}

	@Test
	public void phoneticSevenMovesToTheFront() throws Exception {
		ImeDictionaryHandler handler = newDictionary().getHandler();
		handler.setCurrentIme(Ime.CMEX_PHONETIC);
		// Here "2k7" and "72k" count as one stroke: the second add fails, and once "2k7" is
		// deleted, deleting "72k" fails too.
		handler.addStroke("的", "2k7");
		assertFalse(handler.addStroke("的", "72k"));
		assertTrue(handler.deleteStroke("的", "2k7"));
		assertFalse(handler.deleteStroke("的", "72k"));
	}

	@Test
	public void wordOfNoUcsLengthIsRefused() throws Exception {
		ImeDictionaryHandler handler = newDictionary().getHandler();
		handler.setCurrentIme(Ime.CMEX_CHANGJIE);
		// "é" and the two-character "日月" are refused, and deleting with "日月" gives false.
		assertFalse(handler.addStroke("é", "a"));
		assertFalse(handler.addStroke("日月", "ab"));
		assertTrue(handler.addStroke("日", "a"));
		assertFalse(handler.deleteStroke("日月", "ab"));
	}

	@Test
	public void editingWithNoCurrentImeThrows() throws Exception {
		// With no current IME, each of add, delete and reset throws CmexImeDictionaryException
		// instead of returning.
		ImeDictionaryHandler handler = newDictionary().getHandler();
		try {
			handler.addStroke("日", "a");
			fail();
		} catch (CmexImeDictionaryException expected) {
		}
		try {
			handler.deleteStroke("日", "a");
			fail();
		} catch (CmexImeDictionaryException expected) {
		}
		try {
			handler.resetStroke("日");
			fail();
		} catch (CmexImeDictionaryException expected) {
		}
	}

	@Test
	public void unknownOrNotSetUpImeIsRefused() throws Exception {
		Map<String, String> header = new LinkedHashMap<String, String>();
		// The key "cangjie" is no IME name the dictionary takes, so setupHeader gives false.
		header.put("cangjie", "a\t日");
		assertFalse(new CmexImeDictionary().getHandler().setupHeader(header));

		ImeDictionaryHandler handler = newDictionary().getHandler();
		// CMEX_LIU is refused even with the default header set up, and the current IME stays
		// Ime.NULL.
		assertFalse(handler.setCurrentIme(Ime.CMEX_LIU));
		assertEquals(Ime.NULL, handler.getCurrentIme());
	}
}
