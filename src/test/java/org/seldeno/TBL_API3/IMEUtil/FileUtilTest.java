/*
 * Exercises FileUtil across five areas: blank built-in tables and headers for each table id, and
 * error results of false or 0.0 with a message from getErrMsg. It also covers the Base64 zip lines
 * of ZippingFiletoEnc64 and enc64 and their decoding, the file copy, read and delete helpers, and
 * byte and int conversions in both byte orders.
 */
package org.seldeno.TBL_API3.IMEUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit 4 makes a new test object for each test, so each test starts with its own FileUtil and
	 * message.
	 */
	FileUtil util = new FileUtil();

	String path(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	/**
	 * Picks out the SystemFile[n] assignment lines a written file holds, checks that n runs 0, 1,
	 * 2 in order, and returns the quoted Base64 text of each.
	 */
	static String[] systemFileLines(File file) throws Exception {
		List<String> lines = new ArrayList<String>();
		Matcher m = Pattern.compile("\tSystemFile\\[(\\d+)\\] = \"([^\"]*)\";\r\n")
				.matcher(new String(Files.readAllBytes(file.toPath()), "US-ASCII"));
		while (m.find()) {
			assertEquals(lines.size(), Integer.parseInt(m.group(1)));
			lines.add(m.group(2));
		}
		return lines.toArray(new String[0]);
	}

	@Test
	public void builtInTablesAreWrittenWithTheirHeader() throws Exception {
		// Each id in the range gives a table whose first 256 bytes equal GenNewTblHeader's output
		// at version 1.0. The sub folder does not exist beforehand, so GenNewTBLFile makes it.
		for (int id = FileUtil.CNS_BIG5_USER_TABLE; id <= FileUtil.UNICODE_ID_NEWQUICK2007; id++) {
			String name = path("sub/table" + id + ".tbl");
			assertTrue(util.GenNewTBLFile(id, name));
			byte[] table = util.ReadAllBytes(name);
			assertTrue(util.CheckTblHeader(table));
			assertEquals(1.0, util.GetTblVersion(name), 0);
			byte[] header = new byte[256];
			assertTrue(util.GenNewTblHeader(id, header));
			assertArrayEquals(FileUtil.copyOfRange(table, 0, 256), header);
			assertEquals(1.0, util.GetTblVersion(header), 0);
		}
		// After this write, a file with .Bak appended to the target name exists beside it.
		assertTrue(util.GenNewTBLFile(FileUtil.BIG5_ID_CHANGJEI, path("sub/table1.tbl")));
		assertTrue(new File(path("sub/table1.tbl.Bak")).exists());

		assertTrue(util.GenerateTTEFile(path("eudc.tte")));
		assertEquals(0, new File(path("eudc.tte")).length());
	}

	@Test
	public void errorsGiveFalseOrZeroWithAMessage() throws Exception {
		// TableCount itself is out of range. The messages quote the refused id, as the -1 case
		// shows, and no file is made.
		assertFalse(util.GenNewTBLFile(FileUtil.TableCount, path("x.tbl")));
		assertTrue(util.getErrMsg().contains("32"));
		assertFalse(util.GenNewTblHeader(-1, new byte[256]));
		assertTrue(util.getErrMsg().contains("-1"));
		assertFalse(new File(path("x.tbl")).exists());

		assertEquals(0.0, util.GetTblVersion(path("missing.tbl")), 0);
		assertTrue(util.getErrMsg().contains("missing.tbl"));

		// Setting byte 1 to 1 is enough to fail the header check. GetTblVersion on a file of those
		// bytes leaves the same message, so it goes through the same check.
		byte[] bad = new byte[256];
		bad[1] = 1;
		assertFalse(util.CheckTblHeader(bad));
		String badHeaderMessage = util.getErrMsg();
		assertFalse(badHeaderMessage.isEmpty());
		Files.write(folder.getRoot().toPath().resolve("bad.tbl"), bad);
		assertEquals(0.0, util.GetTblVersion(path("bad.tbl")), 0);
		assertEquals(badHeaderMessage, util.getErrMsg());

		// A 255-byte array fails with a different message, and null gives 0.0.
		assertFalse(util.CheckTblHeader(new byte[255]));
		assertFalse(util.getErrMsg().equals(badHeaderMessage));
		assertEquals(0.0, util.GetTblVersion((byte[]) null), 0);
	}

	@Test
	public void base64ZipLinesDecodeToTheSameBytes() throws Exception {
		byte[] data = new byte[1000];
		new Random(7).nextBytes(data);
		File in = new File(path("data.bin"));
		Files.write(in.toPath(), data);

		assertTrue(util.ZippingFiletoEnc64(in.getPath(), path("zipped.txt")));
		String[] lines = systemFileLines(new File(path("zipped.txt")));
		assertTrue(lines.length > 1);
		// 76 Base64 characters encode 57 bytes, a full line.
		assertEquals(76, lines[0].length());
		assertTrue(util.Dec64UnzipFile(lines, path("out.bin"), false));
		assertArrayEquals(data, util.ReadAllBytes(path("out.bin")));
		byte[] header = new byte[256];
		assertTrue(util.Dec64UnzipHeader(lines, header));
		assertArrayEquals(FileUtil.copyOfRange(data, 0, 256), header);

		File zip = new File(path("data.zip"));
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry("data.bin"));
			zos.write(data);
		}
		// enc64 encodes an existing zip as it is, 57 bytes a line, so a 1000-byte zip takes (1000
		// + 56) / 57 = 18 lines.
		assertTrue(util.enc64(zip.getPath(), path("enc64.txt")));
		lines = systemFileLines(new File(path("enc64.txt")));
		assertEquals((zip.length() + 56) / 57, lines.length);
		assertTrue(util.Dec64UnzipFile(lines, path("out2.bin"), false));
		assertArrayEquals(data, util.ReadAllBytes(path("out2.bin")));

		// An empty line array and a header buffer shorter than 256 bytes are both refused.
		assertFalse(util.Dec64UnzipFile(new String[0], path("out3.bin"), false));
		assertFalse(util.Dec64UnzipHeader(lines, new byte[255]));
	}

	@Test
	public void fileHelpers() throws Exception {
		File tree = folder.newFolder("tree");
		Files.write(tree.toPath().resolve("a.bin"), new byte[] { 1, 2, 3 });
		// FileCopy makes the missing sub folder. A missing source or a folder as target gives
		// false.
		assertTrue(util.FileCopy(path("tree/a.bin"), path("tree/sub/b.bin")));
		assertArrayEquals(new byte[] { 1, 2, 3 }, util.ReadAllBytes(new File(path("tree/sub/b.bin"))));
		assertFalse(util.FileCopy(path("tree/none.bin"), path("tree/c.bin")));
		assertFalse(util.FileCopy(path("tree/a.bin"), path("tree")));

		Files.write(tree.toPath().resolve("empty.bin"), new byte[0]);
		// For an empty file the path form gives null while the File form gives an empty array. A
		// missing file gives null.
		assertNull(util.ReadAllBytes(path("tree/empty.bin")));
		assertEquals(0, util.ReadAllBytes(new File(path("tree/empty.bin"))).length);
		assertNull(util.ReadAllBytes(new File(path("tree/none.bin"))));

		util.DeleteFiles(tree);
		assertFalse(tree.exists());
	}

	@Test
	public void bytesAndIntsInBothOrders() {
		byte[] bytes = { 0x12, 0x34, 0x56, 0x78 };
		// The last argument true reads the lowest byte first, so 12 34 gives 0x3412.
		assertEquals(0x1234, util.BytesToInt(bytes, 0, 2, false));
		assertEquals(0x3412, util.BytesToInt(bytes, 0, 2, true));
		assertEquals(0x12345678, util.BytesToInt(bytes, 0, 4, false));
		assertEquals(0x78563412, util.BytesToInt(bytes, 0, 4, true));
		// Asking for two bytes from offset 3 of four gives 0, not an exception.
		assertEquals(0, util.BytesToInt(bytes, 3, 2, true));
		assertArrayEquals(bytes, util.IntToBytes(0x12345678, 4, false));
		assertArrayEquals(bytes, util.IntToBytes(0x78563412, 4, true));
		assertArrayEquals(new byte[] { 0x34, 0x12 }, util.IntToBytes(0x1234, 2, true));
		assertNull(util.IntToBytes(1, 5, true));

		// Both copies pad with zeros past the end of the source. A start past the end of the range
		// throws.
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78, 0 }, util.copyOf(bytes, 5));
		assertArrayEquals(new byte[] { 0x56, 0x78, 0 }, FileUtil.copyOfRange(bytes, 2, 5));
		try {
			FileUtil.copyOfRange(bytes, 2, 1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
