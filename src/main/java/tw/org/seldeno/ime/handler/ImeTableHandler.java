/*
 * Declares the operations for an input method table. They load the table from a stream, set its
 * header from a string map, and add, delete or reset the words bound to a key string. They also
 * expose its prompt map and write the table back out to a stream.
 */
package tw.org.seldeno.ime.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import tw.org.seldeno.ime.CmexImePrompMap;
import tw.org.seldeno.ime.ImeException;

public interface ImeTableHandler {
	public void loadImeTable(InputStream inputStream) throws IOException, ImeException;

	public boolean setupHeader(Map<String, String> header);

	public boolean addStroke(String keyString, String word) throws ImeException;

	public boolean deleteStroke(String keyString, String word) throws ImeException;

	public boolean resetStroke(String keyString) throws ImeException;

	public CmexImePrompMap getPrompMap();

	public int saveToStream(OutputStream outputStream) throws ImeException, IOException;
}
