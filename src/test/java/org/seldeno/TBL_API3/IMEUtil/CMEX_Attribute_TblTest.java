/*
 * Checks that a file written by CMEX_Attribute_Tbl loads in CmexImeDictionary, equals a dictionary
 * built through its handler with the same keys, prompts and strokes, and saves back to the very
 * same bytes. A second test checks that slot 255 survives reopening and reloading. Each test
 * writes into a TemporaryFolder, which JUnit removes afterwards.
 */
package org.seldeno.TBL_API3.IMEUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tw.org.seldeno.ime.Ime;
import tw.org.seldeno.ime.dic.CmexImeDictionary;
import tw.org.seldeno.ime.handler.ImeDictionaryHandler;

public class CMEX_Attribute_TblTest {

	static final String KEYS = "abcdefghijklmnopqrstuvwxyz";
	/**
	 * Paired by position with KEYS, 26 prompts for 26 keys, so "ab" shows as "日月" once loaded.
	 */
	static final String PROMPTS = "日月金木水火土竹戈十大中一弓人心手口尸廿山女田難卜重";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savedFileLoadsInCmexImeDictionary() throws Exception {
		File file = new File(folder.getRoot(), "attr.tbl");
		CMEX_Attribute_Tbl attr = new CMEX_Attribute_Tbl();
		assertTrue(attr.OpenTableFile(file.getPath()));
		assertTrue(attr.EditInputKeys(2, KEYS));
		assertTrue(attr.EditPromptChar(2, PROMPTS));
		assertTrue(attr.EditInputKeys(3, null));
		assertTrue(attr.EditPromptChar(3, null));
		// One word takes two strokes and two words share a first key. The built dictionary gets
		// the same pairs in the same order, so equals can compare it with the loaded one.
		String[][] strokes = { { "日", "a" }, { "明", "ab" }, { "明", "bb" }, { "日", "aa" }, { "易", "c" } };
		for (String[] s : strokes) {
			assertTrue(attr.AddAttributeData(s[0].codePointAt(0), 2, s[1]));
			// the object goes on after each save
			assertTrue(attr.SaveTable());
		}
		// Adding a pair that is already saved still returns true, and the equality below holds
		// against a dictionary that has the pair once.
		assertTrue(attr.AddAttributeData(0x65E5, 2, "a"));
		assertTrue(attr.SaveTable());

		CmexImeDictionary built = new CmexImeDictionary();
		Map<String, String> header = new LinkedHashMap<String, String>();
		header.put(Ime.CMEX_CHANGJIE.getName(), KEYS + "\t" + PROMPTS);
		ImeDictionaryHandler handler = built.getHandler();
		handler.setupHeader(header);
		handler.setCurrentIme(Ime.CMEX_CHANGJIE);
		for (String[] s : strokes) {
			handler.addStroke(s[0], s[1]);
		}

		byte[] saved = Files.readAllBytes(file.toPath());
		CmexImeDictionary loaded = new CmexImeDictionary();
		loaded.getHandler().loadImeTable(new ByteArrayInputStream(saved));
		assertEquals(built, loaded);
		ImeDictionaryHandler loadedHandler = loaded.getHandler();
		assertTrue(loadedHandler.setCurrentIme(Ime.CMEX_CHANGJIE));
		assertEquals("日月", loadedHandler.getPrompMap().converToPromptChar("ab"));
		// A pair that was never added gives false, while an added one gives true.
		assertFalse(loadedHandler.deleteStroke("易", "aa"));
		assertTrue(loadedHandler.deleteStroke("易", "c"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		built.getHandler().saveToStream(out);
		// Both writers give identical bytes for the same content.
		assertArrayEquals(saved, out.toByteArray());
	}

	@Test
	public void slot255IsKept() throws Exception {
		File file = new File(folder.getRoot(), "attr.tbl");
		CMEX_Attribute_Tbl attr = new CMEX_Attribute_Tbl();
		attr.OpenTableFile(file.getPath());
		// Slot 255 is accepted while 256 and 0 are refused, and the reopened object keeps slot 255
		// at index 254 of its arrays.
		assertTrue(attr.EditInputKeys(255, "ab"));
		assertTrue(attr.EditPromptChar(255, "日月"));
		assertTrue(attr.AddAttributeData(0x65E5, 255, "a"));
		assertFalse(attr.AddAttributeData(0x65E5, 256, "a"));
		assertFalse(attr.EditInputKeys(0, "ab"));
		attr.SaveTable();
		byte[] saved = Files.readAllBytes(file.toPath());

		CMEX_Attribute_Tbl reopened = new CMEX_Attribute_Tbl();
		reopened.OpenTableFile(file.getPath());
		assertEquals("ab", reopened.INPUT_CHARS[254]);
		assertEquals("日月", reopened.CHINESE_CHARS[254]);
		reopened.SaveTable();
		assertArrayEquals(saved, Files.readAllBytes(file.toPath()));

		CmexImeDictionary loaded = new CmexImeDictionary();
		loaded.getHandler().loadImeTable(new ByteArrayInputStream(saved));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		loaded.getHandler().saveToStream(out);
		assertArrayEquals(saved, out.toByteArray());
	}
}
