package example;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import tw.org.seldeno.ime.CmexImePrompMap;
import tw.org.seldeno.ime.DefaultHeaderFectory;
import tw.org.seldeno.ime.Ime;
import tw.org.seldeno.ime.handler.ImeTableHandler;
import tw.org.seldeno.ime.tbl.CmexImeStrokeMap;
import tw.org.seldeno.ime.tbl.CmexImeTable;
import tw.org.seldeno.util.UcsUtil;

/**
 * Example: makes a CMEX changjie table of the word/stroke pairs given after the file name, saves
 * it to that file, loads it back and prints each stroke with its prompt characters and words.
 */
public class MakeChangjieTable {

	/**
	 * args[0] is the file name, and the rest are word, stroke pairs.
	 */
	public static void main(String[] args) throws Exception {
		CmexImeTable table = new CmexImeTable();
		ImeTableHandler handler = table.getHandler();
		handler.setupHeader(new DefaultHeaderFectory().getTableHeaderMap(Ime.CMEX_CHANGJIE));
		// A last word with no stroke after it is ignored.
		for (int i = 1; i + 1 < args.length; i += 2) {
			handler.addStroke(args[i], args[i + 1]);
		}
		// The output stream is closed before the file is opened again for loading.
		try (OutputStream out = new FileOutputStream(args[0])) {
			handler.saveToStream(out);
		}

		CmexImeTable loaded = new CmexImeTable();
		try (InputStream in = new FileInputStream(args[0])) {
			loaded.getHandler().loadImeTable(in);
		}
		CmexImePrompMap prompMap = loaded.getHandler().getPrompMap();
		for (CmexImeStrokeMap strokeMap : loaded.getStrokeMaps()) {
			for (String stroke : strokeMap.getStrokeKeys()) {
				StringBuilder words = new StringBuilder();
				for (String code : strokeMap.get(stroke)) {
					// Each stroke maps to a list of codes, which are turned back into words for
					// printing.
					words.append(UcsUtil.codeToWord(code));
				}
				System.out.println(stroke + " " + prompMap.converToPromptChar(stroke) + " " + words);
			}
		}
	}
}
