/*
 * Keeps a Windows input method table as a header plus a stroke map and moves it between bytes and
 * objects. Loading reads the header first. setupFromHeader then derives the IME, stroke rule,
 * style, stroke size and table count that the stroke map needs, and only after that are the stroke
 * bytes parsed. Saving copies the stroke map's table count into the header before writing both
 * parts back to back. A lazily created handler edits the same stroke map in place.
 */
package tw.org.seldeno.ime.tbl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.log4j.Logger;

import tw.org.seldeno.ime.CmexImePrompMap;
import tw.org.seldeno.ime.Ime;
import tw.org.seldeno.ime.ImeException;
import tw.org.seldeno.ime.handler.ImeTableHandler;
import tw.org.seldeno.ime.rule.WinChangjeiStrokeRule;
import tw.org.seldeno.ime.rule.WinImeStrokeRule;
import tw.org.seldeno.ime.rule.WinPhoneticStrokeRule;
import tw.org.seldeno.util.DataManipulator;

public class WinImeTable implements ImeTable {

	private WinImeTableHeader header;
	private WinImeTableStrokeMap strokeMap;
	private WinImeStrokeRule imeStrokeRule;
	private Ime ime;
	private ImeTableHandler handler;

	static Logger logger = Logger.getLogger(WinImeTable.class);

	public WinImeTable() {
		this.header = new WinImeTableHeader();
		this.strokeMap = new WinImeTableStrokeMap();
	}

	/**
	 * Reads the whole stream to its end. The first 256 bytes are the header; the rest is stroke
	 * data.
	 */
	void parse(InputStream in) throws IOException, ImeException {
		byte[] data = in.readAllBytes();

		DataManipulator dm = new DataManipulator(data);

		dm.setPointer(0);

		byte[] headerData = dm.read(WinImeTableHeader.HEADER_LENGTH);

		header.parse(headerData);

		setupFromHeader();

		byte[] strokeData = dm.read(dm.getLength() - dm.getPointer());

		// Parsed only after setupFromHeader, so the stroke map already has its rule, style, stroke
		// size and table count.
		strokeMap.parse(strokeData);

	}

	byte[] toByteArray() throws UnsupportedEncodingException {
		// Syncs the count first so that a header saved after adds or deletes matches the stroke
		// data saved with it.
		getHeader().setUlTableCount(getStrokeMap().getTableCount());
		byte[] headerData = getHeader().toByteArray();
		byte[] strokeData = getStrokeMap().toByteArray();
		DataManipulator dm = new DataManipulator();
		dm.write(headerData);
		dm.write(strokeData);

		return dm.getData();
	}

	public ImeTableHandler getHandler() {
		// Created once and reused; every handler call works on this table's current header and
		// stroke map.
		if (this.handler == null) {
			this.handler = new ImeTableHandler() {

				// setupFromHeader reapplies the new header settings to the stroke map; the result
				// is always true.
				public boolean setupHeader(Map<String, String> headerMap) {
					getHeader().parseStringMap(headerMap);
					setupFromHeader();
					return true;
				}

				// Returns the number of bytes written; the stream is flushed but left open.
				public int saveToStream(OutputStream out) throws IOException {
					byte[] data = toByteArray();
					out.write(data);
					out.flush();

					return data.length;
				}

				public void loadImeTable(InputStream in) throws IOException,
						ImeException {
					parse(in);
				}

				public boolean addStroke(String word, String strokeValue)
						throws ImeException {

					// A word gets its list on first use; ArrayList.add always returns true, so the
					// same stroke can be stored twice.
					if (!getStrokeMap().containsKey(word))
						getStrokeMap().put(word, new ArrayList<String>());

					return getStrokeMap().get(word).add(strokeValue);
				}

				public boolean deleteStroke(String word, String strokeValue)
						throws ImeException {
					if (!getStrokeMap().containsKey(word))
						return false;

					boolean result = getStrokeMap().get(word).contains(
							strokeValue);

					// Removes one occurrence, and a word whose list becomes empty is dropped from
					// the map.
					if (result)
						getStrokeMap().get(word).remove(strokeValue);

					if (getStrokeMap().get(word).size() == 0)
						getStrokeMap().remove(word);

					return result;
				}

				public CmexImePrompMap getPrompMap() {

					// Needs a stroke rule, which setupFromHeader sets only for Changjie and
					// phonetic tables.
					return getImeStrokeRule().getImePrompMap();
				}

				public boolean resetStroke(String word) throws ImeException {
					if (!getStrokeMap().containsKey(word))
						return false;

					getStrokeMap().remove(word);

					return true;
				}

			};
		}

		return this.handler;
	}

	void setupFromHeader() {
		this.ime = Ime.parse(getHeader().getImeId());

		// For any other IME, the previous stroke rule stays in place, and it is null at first.
		if (this.ime == Ime.WIN_NEW_CHANGJIE || this.ime == Ime.WIN_CHANGJIE) {
			setImeStrokeRule(new WinChangjeiStrokeRule());
		} else if (this.ime == Ime.WIN_NEW_PHONETIC
				|| this.ime == Ime.WIN_PHONETIC) {
			setImeStrokeRule(new WinPhoneticStrokeRule());
		}

		boolean isNewStyle = true;

		// Id major 1 means old style; every other value, not only 2, means new style.
		if (getHeader().getIdMajor() == 1)
			isNewStyle = false;
		else if (getHeader().getIdMajor() == 2) {
			isNewStyle = true;
		}

		this.strokeMap.setImeStrokeRule(getImeStrokeRule());
		this.strokeMap.setNewStyle(isNewStyle);
		this.strokeMap.setStrokeSize(getHeader().getcMethodKeySize());
		this.strokeMap.setTableCount(getHeader().getUlTableCount());
	}

	/**
	 * Compares header, stroke map and IME; the stroke rule and handler are not compared.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof WinImeTable) {
			WinImeTable other = (WinImeTable) obj;
			return new EqualsBuilder().append(header, other.header).append(
					strokeMap, other.strokeMap).append(ime, other.ime)
					.isEquals();
		} else
			return super.equals(obj);
	}

	public WinImeTableHeader getHeader() {
		return header;
	}

	void setHeader(WinImeTableHeader header) {
		this.header = header;
	}

	public WinImeTableStrokeMap getStrokeMap() {
		return strokeMap;
	}

	void setStrokeMap(WinImeTableStrokeMap strokeMap) {
		this.strokeMap = strokeMap;
	}

	public WinImeStrokeRule getImeStrokeRule() {
		return imeStrokeRule;
	}

	void setImeStrokeRule(WinImeStrokeRule imeStrokeRule) {
		this.imeStrokeRule = imeStrokeRule;
	}

	void setHandler(ImeTableHandler handler) {
		this.handler = handler;
	}

	public Ime getIme() {
		return ime;
	}

	void setIme(Ime ime) {
		this.ime = ime;
	}

}
