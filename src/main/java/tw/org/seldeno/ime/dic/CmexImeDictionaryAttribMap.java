/*
 * Holds the data for one IME slot: its slot index, prompt map, a reference to the dictionary's
 * shared UCS lists, one strokes list per UCS length, and the byte length of its stroke area. That
 * length starts at -1 and is set either from a parsed prompt record or by generateStrokeAreaLength
 * before writing.
 */
package tw.org.seldeno.ime.dic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CmexImeDictionaryAttribMap {
	private CmexImeDictionaryPrompMap prompMap = new CmexImeDictionaryPrompMap();
	private List<CmexImeDictionaryUcsList> ucsLists;
	private List<CmexImeDictionaryStrokesList> strokeLists;
	private int strokeAreaLength;
	private int index;

	public CmexImeDictionaryAttribMap(int index) {
		setStrokeAreaLength(-1);
		strokeLists = new ArrayList<CmexImeDictionaryStrokesList>();
		this.index = index;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof CmexImeDictionaryAttribMap) {
			CmexImeDictionaryAttribMap other = (CmexImeDictionaryAttribMap) o;
			// Equality uses index, prompt map and stroke lists; the shared UCS lists and the
			// stroke-area length are not compared.
			if (this.index == other.index
					&& this.prompMap.equals(other.prompMap)
					&& this.strokeLists.equals(other.strokeLists)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Each strokes list adds 4 bytes for its length prefix plus its serialized size; e.g. lists
	 * serializing to 10 and 20 bytes give 4 + 10 + 4 + 20 = 38.
	 */
	public void generateStrokeAreaLength() throws CmexImeDictionaryException,
			IOException {
		if (strokeLists != null) {
			int tmpLength = 0;
			for (int i = 0; i < strokeLists.size(); i++) {
				tmpLength += 4;
				tmpLength += strokeLists.get(i).toByteArray().length;
			}
			setStrokeAreaLength(tmpLength);

		} else {
			throw new CmexImeDictionaryException(
					"Couldn't generate stroke area length, because the stroke list is null.");
		}

	}

	public List<CmexImeDictionaryUcsList> getUcsLists() {
		return ucsLists;
	}

	public void setUcsLists(List<CmexImeDictionaryUcsList> ucsLists) {
		this.ucsLists = ucsLists;
	}

	public void setPrompMap(CmexImeDictionaryPrompMap prompMap) {
		this.prompMap = prompMap;
	}

	public CmexImeDictionaryPrompMap getPrompMap() {
		return prompMap;
	}

	public int getIndex() {
		return index;
	}

	public int getStrokeAreaLength() {
		return strokeAreaLength;
	}

	public void setStrokeAreaLength(int strokeAreaLength) {
		this.strokeAreaLength = strokeAreaLength;
	}

	public List<CmexImeDictionaryStrokesList> getStrokeLists() {
		return strokeLists;
	}

	public void setStrokeLists(List<CmexImeDictionaryStrokesList> strokeLists) {
		this.strokeLists = strokeLists;
	}
}
