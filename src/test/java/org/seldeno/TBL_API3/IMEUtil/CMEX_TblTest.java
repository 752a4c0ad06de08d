package org.seldeno.TBL_API3.IMEUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CMEX_TblTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static String text(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void addSaveAndReopen() throws Exception {
		File file = new File(folder.getRoot(), "cj.tbl");
		CMEX_Tbl tbl = new CMEX_Tbl();
		assertTrue(tbl.OpenTableFile(file.getPath(), FileUtil.UNICODE_ID_CMEXCHAJEI));
		assertTrue(tbl.AddStroke("a", 0x65E5));
		assertTrue(tbl.AddStroke("ab", "660e"));
		assertTrue(tbl.AddStroke("a", 0x20000));
		assertTrue(tbl.AddStroke("A", "65E5"));
		assertTrue(tbl.SaveTable());
		byte[] saved = Files.readAllBytes(file.toPath());
		assertEquals(saved.length, new FileUtil().BytesToInt(saved, 0, 4, true));
		assertEquals(2, saved[8]);
		assertTrue(text(file).contains("\u000065E5\u0000D840DC00\u0000"));
		assertTrue(text(file).contains("\u0000660E\u0000"));

		CMEX_Tbl reopened = new CMEX_Tbl();
		assertTrue(reopened.OpenTableFile(file.getPath(), FileUtil.UNICODE_ID_CMEXCHAJEI));
		assertTrue(reopened.SaveTable());
		assertArrayEquals(saved, Files.readAllBytes(file.toPath()));

		// the same object opens the file again after its save, and goes on after the next one
		assertTrue(reopened.OpenTableFile(file.getPath(), FileUtil.UNICODE_ID_CMEXCHAJEI));
		reopened.AddStroke("a", 0x66F0);
		assertTrue(reopened.SaveTable());
		assertTrue(reopened.AddStroke("abc", 0x6613));
		assertTrue(reopened.SaveTable());
		assertTrue(text(file).contains("\u000065E5\u0000D840DC00\u000066F0\u0000"));
		assertTrue(text(file).contains("abc"));
		assertEquals(3, Files.readAllBytes(file.toPath())[8]);
	}

	@Test
	public void onlyIdsAbove25AreOpened() {
		String name = new File(folder.getRoot(), "t.tbl").getPath();
		assertFalse(new CMEX_Tbl().OpenTableFile(name, 25));
		assertTrue(new CMEX_Tbl().OpenTableFile(name, 26));
	}

	@Test
	public void phoneticToneKeyMovesToTheEnd() throws Exception {
		File file = new File(folder.getRoot(), "ph.tbl");
		CMEX_Tbl tbl = new CMEX_Tbl();
		tbl.OpenTableFile(file.getPath(), FileUtil.UNICODE_ID_CMEXPHONE);
		tbl.AddStroke("3ji", 0x6211);
		tbl.AddStroke("4u", 0x65E5);
		tbl.AddStroke("3", 0x02C7);
		tbl.SaveTable();
		assertTrue(text(file).contains("ji3"));
		assertFalse(text(file).contains("3ji"));
		assertTrue(text(file).contains("u4"));

		file = new File(folder.getRoot(), "cj.tbl");
		tbl = new CMEX_Tbl();
		tbl.OpenTableFile(file.getPath(), FileUtil.UNICODE_ID_CMEXCHAJEI);
		tbl.AddStroke("3ji", 0x6211);
		tbl.SaveTable();
		assertTrue(text(file).contains("3ji"));
	}

	@Test
	public void emptyStrokeOrCodeIsRefused() {
		CMEX_Tbl tbl = new CMEX_Tbl();
		tbl.OpenTableFile(new File(folder.getRoot(), "t.tbl").getPath(), FileUtil.UNICODE_ID_CMEXCHAJEI);
		assertFalse(tbl.AddStroke(" ", 0x65E5));
		assertFalse(tbl.AddStroke("a", " "));
	}
}
