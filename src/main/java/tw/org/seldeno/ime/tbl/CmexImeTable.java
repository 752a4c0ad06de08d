/*
 * Holds an input method table in memory as a header plus one stroke map per stroke length, and
 * converts it to and from its binary form. parse reads the fixed header, then a stroke area and a
 * data area whose sizes the header gives; toByteArray recomputes those sizes and writes the three
 * parts back in the same order. All edits go through the handler from getHandler. Its add, delete
 * and reset methods keep position i of the stroke-map list for strokes of length i+1, and keep the
 * header's max key length equal to the list size, which toByteArray checks before writing.
 */
package tw.org.seldeno.ime.tbl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import tw.org.seldeno.ime.CmexImePrompMap;
import tw.org.seldeno.ime.ImeException;
import tw.org.seldeno.ime.handler.ImeTableHandler;
import tw.org.seldeno.util.DataManipulator;
import tw.org.seldeno.util.UcsUtil;

/**
 * It's a data object model, and presents a CME input method table.
 * The spec is as following:
 *
 * 1. The table header definition,, 768 bytes
 * 2. The stroke area definition,, its length is defined by the header
 * 3. The data area definition,, its length is defined by the header
 *
 */
public class CmexImeTable implements ImeTable {

	/**
	 * Supplies the section sizes and max key length that parse relies on and that toByteArray
	 * rewrites; its name also decides whether the handler applies the phonetic stroke rewrite.
	 */
	private CmexImeTableHeader header;
	/**
	 * Index i holds strokes of length i+1, so a stroke of length n is always looked up at index
	 * n-1, and the list size should equal the header's max key length.
	 */
	private ArrayList<CmexImeStrokeMap> strokeMaps;
	/**
	 * Created on the first getHandler call and reused afterwards.
	 */
	private ImeTableHandler handler;
	/**
	 * Filled by the handler's getPrompMap on first use; nothing here clears it, so later header
	 * changes do not rebuild it.
	 */
	private CmexImePrompMap prompMap;

	static Logger logger = Logger.getLogger(CmexImeTable.class);


	/** The default constructor */
	public CmexImeTable() {
		this.setStrokeMaps(new ArrayList<CmexImeStrokeMap>());
		this.header = CmexImeTableHeader.newInstence();
	}

	/** It will parse the given stream to be a stroke map structure. */
	void parse(InputStream in) throws IOException, CmexImeTableException {
		// The whole stream is read into one buffer, however little of it is available at once.
		byte[] data = in.readAllBytes();
		DataManipulator manipulator = new DataManipulator(data);
		manipulator.setPointer(0);
		// The header sits at offset 0 with a fixed length, and its stroke and data area sizes
		// decide how many bytes the next two reads take, so it must be parsed before them.
		byte[] headerData = manipulator.read(CmexImeTableHeader.HEADER_LENGTH);
		this.setHeader(CmexImeTableHeader.parse(headerData));
		byte[] strokeAreas = manipulator.read(this.getHeader().getStrokeAreaLength());
		byte[] dataAreas = manipulator.read(this.getHeader().getDataAreaLength());
		int maxKeyLength = this.getHeader().getMaxKeyLength();
		// The max key length from the header tells createStrokeMaps how many per-length maps the
		// two areas hold.
		this.setStrokeMaps(CmexImeStrokeMap.createStrokeMaps(strokeAreas, dataAreas, maxKeyLength));
	}


	byte[] toByteArray() throws CmexImeTableException {
		int maxStrokeKeyLength = this.getHeader().getMaxKeyLength();
		// Serialising needs exactly one stroke map per key length up to the max, otherwise the
		// areas written would not match the header's max key length.
		if (this.getStrokeMaps().size() != maxStrokeKeyLength) {
			throw new CmexImeTableException("Max stroke key length isn't match.");
		}

		DataManipulator strokeAreasManipulator = new DataManipulator();
		DataManipulator dataAreasManipulator = new DataManipulator();

		for (int i = 0; i < maxStrokeKeyLength; i++) {
			CmexImeStrokeMap strokeMap = this.getStrokeMaps().get(i);
			strokeAreasManipulator.write(strokeMap.getStrokeArea());
			dataAreasManipulator.write(strokeMap.getDataArea());
		}

		// The sizes go into the header before it is turned into bytes, because the header is
		// written first; a 100-byte stroke area and a 400-byte data area give a file length of
		// HEADER_LENGTH + 500.
		this.getHeader().setStrokeAreaLength(strokeAreasManipulator.getLength());
		this.getHeader().setDataAreaLength(dataAreasManipulator.getLength());
		this.getHeader().setFileLength(CmexImeTableHeader.HEADER_LENGTH + strokeAreasManipulator.getLength() + dataAreasManipulator.getLength());

		DataManipulator manipulator = new DataManipulator();
		manipulator.write(this.getHeader().toByteArray());
		manipulator.write(strokeAreasManipulator.getData());
		manipulator.write(dataAreasManipulator.getData());
		return manipulator.getData();
	}


	public boolean equals(Object obj) {
		if (obj instanceof CmexImeTable) {
			CmexImeTable other = (CmexImeTable) obj;
			if (this.header.equals(other.header) &&
				this.strokeMaps.equals(other.strokeMaps)) {
				return true;
			} else {
				return false;
			}
		} else {
			// This is Object's identity test, and since obj is not a CmexImeTable it cannot be
			// this object, so the result is false.
			return super.equals(obj);
		}
	}


	public CmexImeTableHeader getHeader() {
		return header;
	}

	void setHeader(CmexImeTableHeader header) {
		this.header = header;
	}

	public ArrayList<CmexImeStrokeMap> getStrokeMaps() {
		return strokeMaps;
	}

	void setStrokeMaps(ArrayList<CmexImeStrokeMap> strokeMaps) {
		this.strokeMaps = strokeMaps;
	}


	/** {@inheritDoc } */
	public ImeTableHandler getHandler() {
		if (this.handler == null) {
			// The handler methods act directly on this table's header, stroke maps and prompt
			// cache.
			this.handler = new ImeTableHandler() {

				/** {@inheritDoc } */
				public boolean setupHeader(Map<String, String> headerMap) {
					// Header values are taken from the given string map, and success is reported
					// unconditionally.
					getHeader().parseStringMap(headerMap);
					return true;
				}

				/** {@inheritDoc } */
				public int saveToStream(OutputStream out) throws CmexImeTableException, IOException {
					// Throws when the stroke map count differs from the max key length; the
					// returned value is the number of bytes written.
					byte[] data = toByteArray();
					out.write(data);
					out.flush();
					return data.length;
				}

				/** {@inheritDoc } */
				public void loadImeTable(InputStream in) throws IOException, CmexImeTableException {
					// Replaces this table's header and stroke maps with those read from the
					// stream.
					parse(in);
				}

				/** {@inheritDoc } */
				public boolean addStroke(String word, String strokeValue) {
					int strokeLength = strokeValue.length();
					// A zero-length stroke would map to index -1, so it is rejected before any
					// lookup.
					if (strokeLength == 0) {
						logger.warn("The word:" + word + "'s stroke is empty.");
						return false;
					}
                                        logger.warn( header.getName() +"  ,"+strokeValue );

                                        // for the phonetic table, a leading "7" key is moved to the end of the stroke
                                        if (header.getName().equals("注音輸入法") &&
                                                strokeValue.length() > 1 &&
                                                strokeValue.toLowerCase().indexOf("7") == 0
                                           ) {
                                           logger.warn("The word:" + word + "'s stroke do modify pinyin ," +strokeValue+" > "+ strokeValue.substring(1,strokeValue.length())+strokeValue.substring(0,1));
                                           // For example "7ab" becomes "ab7"; the length stays the
                                           // same, so the target map index does not change.
                                           strokeValue = strokeValue.substring(1,strokeValue.length())+strokeValue.substring(0,1);
                                        }

					String code = UcsUtil.wordToCode(word);
					if (getStrokeMaps().size() < strokeLength) {
						// Missing lengths are filled with empty maps so indexes stay aligned; with
						// 2 maps and a 4-key stroke, maps of key length 3 and 4 are appended and
						// the max key length becomes 4.
						for (int i = getStrokeMaps().size(); i < strokeLength; i++) {
							CmexImeStrokeMap strokeMap = new CmexImeStrokeMap();
							strokeMap.setStrokeKeyLength(i + 1);
							getStrokeMaps().add(strokeMap);
						}
						getHeader().setMaxKeyLength(getStrokeMaps().size());
					}
					CmexImeStrokeMap targetStrokeMap = getStrokeMaps().get(strokeLength - 1);
					// The same word under the same stroke is stored once; a repeat returns false
					// and leaves the table unchanged.
					if (targetStrokeMap.get(strokeValue) != null) {
						List<String> wordList = targetStrokeMap.get(strokeValue);
						if (wordList.contains(code)) {
							logger.warn("Stroke " + strokeValue + " already have word:" + code);
							return false;
						} else {
							wordList.add(code);
							return true;
						}
					}

					// a new stroke is also registered in the stroke key list
					targetStrokeMap.put(strokeValue, new ArrayList<String>());
					// The stroke key list is kept in step with the map entries, in insertion
					// order.
					targetStrokeMap.getStrokeKeys().add(strokeValue);
					targetStrokeMap.get(strokeValue).add(code);
					return true;
				}

				/** {@inheritDoc } */
				public boolean deleteStroke(String word, String strokeValue) {
					int strokeLength = strokeValue.length();
					if (strokeLength == 0) {
						logger.warn("The word:" + word + "'s stroke is empty.");
						return false;
					}
					// the phonetic stroke is looked up as addStroke stored it
					if (header.getName().equals("注音輸入法") && strokeValue.length() > 1 && strokeValue.toLowerCase().indexOf("7") == 0) {
						// Applying the same rewrite means a stroke added as "7ab" is found here
						// under "ab7".
						strokeValue = strokeValue.substring(1, strokeValue.length()) + strokeValue.substring(0, 1);
					}
					String code = UcsUtil.wordToCode(word);					
					// A stroke longer than any map cannot be present.
					if (getStrokeMaps().size() < strokeLength) {
						logger.warn("Delete fail, because the stroke, " + strokeValue + "'s length is over than the table max stroke length.");
						return false;
					}
                                        
					CmexImeStrokeMap targetStrokeMap = getStrokeMaps().get(strokeLength - 1);
					if (targetStrokeMap.get(strokeValue) == null) {
						logger.warn("Delete fail, because the stroke, " + strokeValue + " dose not have any words.");
						return false;
					}
                                        List<String> wordList = targetStrokeMap.get(strokeValue);
					if (!wordList.contains(code)) {
						logger.warn("Delete fail, because the stroke, " + strokeValue + " dose not have the word:" + code);
						return false;
					} else {
						wordList.remove(code);
						// A stroke with no words left is dropped from both the map and its key
						// list.
						if (wordList.size() == 0) {
							targetStrokeMap.remove(strokeValue);
							targetStrokeMap.getStrokeKeys().remove(strokeValue);
							if (targetStrokeMap.getStrokeKeys().size() == 0) {
								// Only emptying the longest-stroke map triggers trimming; an empty
								// map below it is kept so each remaining map stays at index
								// length-1.
								if(targetStrokeMap.getStrokeKeyLength() == getHeader().getMaxKeyLength() ) {
									CmexImeStrokeMap shoudDelStrokeMap = targetStrokeMap;
									// Removes the empty map, then looks at whichever map is now
									// last, stopping at one with strokes or an empty list; with
									// maps of lengths 1 to 4 where 3 and 4 are empty, both go and
									// the max key length becomes 2.
									while (true) {                                                                               
										if (shoudDelStrokeMap.getStrokeKeys().size() != 0) {
											break;
										} else {
											getStrokeMaps().remove(shoudDelStrokeMap);
											int nextIndex = getStrokeMaps().size() - 1;
											if (nextIndex < 0) {												
												break;
											} else {
												shoudDelStrokeMap = getStrokeMaps().get(nextIndex);
											}
										}
									}
									// Keeps the max key length equal to the list size, as
									// toByteArray requires.
									getHeader().setMaxKeyLength(getStrokeMaps().size());
								}
							}

						}
						return true;
					}
				}

				/** {@inheritDoc } */
				public CmexImePrompMap getPrompMap() {
					// The valid input characters and prompt characters from the header are paired
					// into the map once, and the same map is returned on later calls.
					if (prompMap == null) {
						String prompKeys = getHeader().getValidInputChar();
						String prompValues = getHeader().getPromptChar();
						prompMap = new CmexImePrompMap(prompKeys, prompValues);
					}
					return prompMap;
				}

				/** {@inheritDoc } */
				public boolean resetStroke(String word) throws ImeException {
					String code = UcsUtil.wordToCode(word);
					// Iterates a copy because trimming can remove maps from the real list during
					// the loop.
					for (CmexImeStrokeMap targetStrokeMap : new ArrayList<CmexImeStrokeMap>(getStrokeMaps())) {
						Set<String> keySet = targetStrokeMap.keySet();
						// The keys are copied first so entries can be removed while looping over
						// them.
						List<String> strokes = new ArrayList<String>();
						for (String strokeValue : keySet) {
							strokes.add(strokeValue);
						}

						for (String strokeValue : strokes) {
							List<String> wordList = targetStrokeMap.get(strokeValue);
							if (wordList.contains(code)) {
								wordList.remove(code);
								if (wordList.size() == 0) {
									targetStrokeMap.remove(strokeValue);
									targetStrokeMap.getStrokeKeys().remove(strokeValue);
									if (targetStrokeMap.getStrokeKeys().size() == 0) {
										// Same trailing-map trimming as deleteStroke, so the max
										// key length keeps matching the list size.
										if (targetStrokeMap.getStrokeKeyLength() == getHeader().getMaxKeyLength()) {
											CmexImeStrokeMap shoudDelStrokeMap = targetStrokeMap;
											while (true) {                                                                               
												if (shoudDelStrokeMap.getStrokeKeys().size() != 0) {
													break;
												} else {
													getStrokeMaps().remove(shoudDelStrokeMap);
													int nextIndex = getStrokeMaps().size() - 1;
													if (nextIndex < 0) {                                                                                                
														break;
													} else {
														shoudDelStrokeMap = getStrokeMaps().get(nextIndex);
													}
												}
											}
											getHeader().setMaxKeyLength(getStrokeMaps().size());
										}
									}
								}
							}
						}
					}
					// Returns true even when the word was found under no stroke.
					return true;
				}
			};
		}
		return handler;
	}





}
