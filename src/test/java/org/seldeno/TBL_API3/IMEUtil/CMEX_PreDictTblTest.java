package org.seldeno.TBL_API3.IMEUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CMEX_PreDictTblTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void addSaveAndReopen() throws Exception {
		File file = new File(folder.getRoot(), "predict.tbl");
		CMEX_PreDictTbl dict = new CMEX_PreDictTbl();
		assertTrue(dict.OpenTableFile(file.getPath()));
		assertTrue(dict.AddStroke(0x65E5, "A", "b4", "1", "e"));
		assertTrue(dict.AddStroke(0x884C, "hon", new String[] { "vu/", "cj/" }, "2", null));
		assertTrue(dict.AddStroke(0x6211, "hi", "3ji", "", "f"));
		assertTrue(dict.SaveTable());
		byte[] saved = Files.readAllBytes(file.toPath());
		assertEquals(saved.length, new FileUtil().BytesToInt(saved, 0, 4, true));
		String text = CMEX_TblTest.text(file);
		assertTrue(text.contains("65E5884C6211"));
		assertTrue(text.contains("\u0000a\u0000"));
		assertTrue(text.contains("\u0000vu/\u0000cj/\u0000"));
		assertTrue(text.contains("\u0000ji3\u0000"));
		assertTrue(text.contains("\u00002\u0000"));
		assertTrue(text.contains("\u0000f\u0000"));

		CMEX_PreDictTbl reopened = new CMEX_PreDictTbl();
		assertTrue(reopened.OpenTableFile(file.getPath()));
		assertTrue(reopened.SaveTable());
		assertArrayEquals(saved, Files.readAllBytes(file.toPath()));

		// the same object opens the file again after its save, and goes on after the next one
		assertTrue(reopened.OpenTableFile(file.getPath()));
		reopened.AddStroke(0x65E5, "a", "u4", "1", "e");
		assertTrue(reopened.SaveTable());
		assertTrue(reopened.AddStroke(0x20000, "x", "", "", ""));
		assertTrue(reopened.SaveTable());
		text = CMEX_TblTest.text(file);
		assertTrue(text.contains("\u0000b4\u0000u4\u0000"));
		assertTrue(text.contains("20000"));
		assertEquals(5, Files.readAllBytes(file.toPath())[8]);
	}
}
