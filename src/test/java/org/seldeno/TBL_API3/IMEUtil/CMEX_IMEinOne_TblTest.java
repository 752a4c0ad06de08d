/*
 * Writes CMEX tables with CMEX_IMEinOne_Tbl and reads them back with CmexImeTable, comparing
 * header fields, the prompt mapping, stroke lists and a byte-identical resave. Strokes saved
 * earlier must survive reopening and further adds. Blank strokes, code point 0 and an empty path
 * are refused with false.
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
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tw.org.seldeno.ime.tbl.CmexImeTable;
import tw.org.seldeno.ime.tbl.CmexImeTableHeader;
import tw.org.seldeno.ime.tbl.CommitKey;

public class CMEX_IMEinOne_TblTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reads the whole file into memory and hands the handler a byte stream.
	 */
	static CmexImeTable loadInCmexImeTable(File file) throws Exception {
		CmexImeTable table = new CmexImeTable();
		table.getHandler().loadImeTable(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		return table;
	}

	@Test
	public void savedTableLoadsInCmexImeTable() throws Exception {
		File file = new File(folder.getRoot(), "cj.tbl");
		CMEX_IMEinOne_Tbl tbl = new CMEX_IMEinOne_Tbl();
		assertTrue(tbl.OpenTableFile(file.getPath()));
		tbl.SetIMEName("倉頡輸入法");
		tbl.SetAuthor("CMEX");
		tbl.SetInputChar("abcdefghijklmnopqrstuvwxyz");
		tbl.SetPromptChar("日月金木水火土竹戈十大中一弓人心手口尸廿山女田難卜重");
		// A single space as commit key loads as CommitKey.VK_SPACE.
		tbl.SetCommitKey(" ");
		tbl.SetEndChars("");
		tbl.SetAttributeIndex(1, 3, 0, 0, 0);
		tbl.SetAutoSelect(false);
		tbl.SetFullPunct(true);
		tbl.SetFullLeter(false);
		tbl.SetPaddingChar('z');
		tbl.SetAutoComposite(true);
		tbl.SetSerialNo(20140521);
		// This status reads back through isSkipVkNumberInput.
		tbl.SetVK0_VK9CompositeStatus(true);
		assertTrue(tbl.AddStroke("a", 0x65E5));
		assertTrue(tbl.AddStroke("ab", 0x660E));
		// "A" lands under key "a" next to 65E5. Adding "a" with 0x65E5 again still returns true,
		// yet 65E5 appears once in the list.
		assertTrue(tbl.AddStroke("A", 0x20000));
		assertTrue(tbl.AddStroke("a", 0x65E5));
		assertTrue(tbl.SaveTable());

		CmexImeTable table = loadInCmexImeTable(file);
		CmexImeTableHeader header = table.getHeader();
		assertEquals("倉頡輸入法", header.getName());
		assertEquals("CMEX", header.getAuthor());
		assertEquals("abcdefghijklmnopqrstuvwxyz", header.getValidInputChar());
		// The prompt mapping comes from SetInputChar and SetPromptChar, paired by position.
		assertEquals("日月", table.getHandler().getPrompMap().converToPromptChar("ab"));
		assertEquals(CommitKey.VK_SPACE, header.getCommitKey());
		assertArrayEquals(new int[] { 1, 3, 0, 0, 0 }, header.getAttributeIndexs());
		assertTrue(header.isFullPunct() && header.isAutoComposite() && header.isSkipVkNumberInput());
		assertEquals('z', header.getPaddingChar());
		assertEquals(20140521, header.getSerialNo());
		// The longest stroke added, "ab", sets the maximum key length of 2.
		assertEquals(2, header.getMaxKeyLength());
		// Stroke maps are indexed by stroke length minus one: index 0 holds one-key strokes, 1
		// two-key and 2 three-key. Codes come back as upper-case hex.
		assertEquals(Arrays.asList("65E5", "20000"), table.getStrokeMaps().get(0).get("a"));
		assertEquals(Arrays.asList("660E"), table.getStrokeMaps().get(1).get("ab"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		table.getHandler().saveToStream(out);
		assertArrayEquals(Files.readAllBytes(file.toPath()), out.toByteArray());
	}

	@Test
	public void reopenedTableKeepsWhatWasSaved() throws Exception {
		File file = new File(folder.getRoot(), "cj.tbl");
		CMEX_IMEinOne_Tbl tbl = new CMEX_IMEinOne_Tbl();
		tbl.OpenTableFile(file.getPath());
		tbl.SetIMEName("倉頡");
		tbl.AddStroke("a", 0x65E5);
		tbl.SaveTable();

		CMEX_IMEinOne_Tbl reopened = new CMEX_IMEinOne_Tbl();
		assertTrue(reopened.OpenTableFile(file.getPath()));
		// A stroke added after reopening joins those already in the file for the same key, after
		// them in the list.
		reopened.AddStroke("a", 0x66F0);
		reopened.AddStroke("abc", 0x6613);
		reopened.SaveTable();
		// the same object goes on after its save, and opens the file again
		assertTrue(reopened.AddStroke("ab", 0x660E));
		assertTrue(reopened.SaveTable());
		// Reopening after the saves and saving once more leaves every stroke in the file, as the
		// checks below show.
		assertTrue(reopened.OpenTableFile(file.getPath()));
		assertTrue(reopened.SaveTable());

		CmexImeTable table = loadInCmexImeTable(file);
		assertEquals("倉頡", table.getHeader().getName());
		assertEquals(Arrays.asList("65E5", "66F0"), table.getStrokeMaps().get(0).get("a"));
		assertEquals(Arrays.asList("660E"), table.getStrokeMaps().get(1).get("ab"));
		assertEquals(Arrays.asList("6613"), table.getStrokeMaps().get(2).get("abc"));
	}

	@Test
	public void emptyStrokeOrNoCharacterIsRefused() {
		CMEX_IMEinOne_Tbl tbl = new CMEX_IMEinOne_Tbl();
		tbl.OpenTableFile(new File(folder.getRoot(), "cj.tbl").getPath());
		assertFalse(tbl.AddStroke(" ", 0x65E5));
		assertFalse(tbl.AddStroke("a", 0));
		assertFalse(tbl.OpenTableFile(""));
	}
}
