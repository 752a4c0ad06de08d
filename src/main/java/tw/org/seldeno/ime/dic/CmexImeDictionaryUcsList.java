package tw.org.seldeno.ime.dic;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tw.org.seldeno.util.DataManipulator;
import tw.org.seldeno.util.UcsUtil;

/*
 * Cmex Dictionary中每組ucs的長度是一樣的,由lengthPerUcs指定
 * 因此設計UcsList直接繼承ArrayList<String>
 */
public class CmexImeDictionaryUcsList extends ArrayList<String> {

	//NoSerialVersionUID
	
	/**
	 * 用來記錄此UcsList所使用的binary data
	 */
	private byte[] data;
	/**
	 * The codes data was made from; data is reused only while this list still equals them, since
	 * edits through an iterator or a bulk method such as retainAll pass by the changed flag.
	 */
	private List<String> dataCodes;
	/**
	 * Byte width of each stored character in the block; utf32leToWord allows at most 4.
	 */
	private int lengthPerUcs;	
	private boolean changed;
	
	public static final int SPARE_LENGTH = 64; //dictionary中ucs區塊預留的空間長度(bytes)
	
	/**
	 * 建立一個UcsList,並指定UcsList中的每一個元素的長度
	 * @param lengthPerUcs
	 */
	public CmexImeDictionaryUcsList(int lengthPerUcs) {
		// A new list has no cached bytes, so it starts as changed.
		super();
		setLengthPerUcs(lengthPerUcs);
		//set to true
		setChanged(true);
	}
	
	/**
	 * 本列表內的資料值有固定的長度, utf32leData[]資料長度由lengthPerUcs來指定
	 * parse出此sub的僅有的一個UcsList
	 * @param data
	 * @throws CmexImeDictionaryException 
	 */
	public void parse(byte[] data) throws CmexImeDictionaryException {
		//紀錄data
		this.data = data;
		//建立一個DataManipulator方便控制
		DataManipulator manipulator = new DataManipulator(data);
		//此Ucs區塊資料長度
		int dataLength = (int) manipulator.readUnsignedLong(false);
		//讀出所有ucs data
		byte[] ucsData = manipulator.read(dataLength);
		//build ucs list
		buildUcsList(ucsData);
		dataCodes = new ArrayList<String>(this);
		//判斷該區塊是否有SPARE_LENGTH的剩餘空間,有才符合規格
		if(manipulator.getPointer()+SPARE_LENGTH != manipulator.getLength()) throw new CmexImeDictionaryException("Ucs Area:"+getLengthPerUcs()+" spare length not eq "+SPARE_LENGTH);		
		//set to false
		setChanged(false);
	}
	
	/**
	 * 所有ucs build from 原始binary data成stringList
	 * @param ucsData
	 * @throws CmexImeDictionaryException 
	 */
	private void buildUcsList(byte[] ucsData) throws CmexImeDictionaryException {
		//該ucs data manipulator
		DataManipulator ucsManipulator = new DataManipulator(ucsData);
		//讀到底為止
		while(ucsManipulator.getPointer() < ucsManipulator.getLength()) {
			//取出某一組ucs data
			byte[] utf32 = ucsManipulator.read(getLengthPerUcs());
			
			// Bytes are read in groups of lengthPerUcs; a last short group gets zero padding in
			// utf32leToWord.
			String word = utf32leToWord(utf32);
			//轉換成統一四碼
			String code = UcsUtil.wordToCode(word);
			//add code to list
			add(code);
		}
	}
	
	/**
	 * Layout: 4-byte length, then size times lengthPerUcs bytes, then 64 spare bytes. For example
	 * 10 codes of width 3 give 4+30+64 = 98 bytes.
	 */
	public byte[] toByteArray() throws CmexImeDictionaryException {
		// Data is returned as is while nothing has changed since it was made.
		if(!isChanged() && super.equals(dataCodes)) return data;
		//所有ucs data的長度
		int dataLength = size()*getLengthPerUcs();
		//建立SPARE_LENGTH長度的spare位元組
		byte[] spare = new byte[SPARE_LENGTH];
		//建立第一部分data byte array(4 bytes的長度欄位)
		byte[] data = new byte[4+dataLength+SPARE_LENGTH];
		//建立真正ucs data的manipulator
		DataManipulator manipulator = new DataManipulator(data);
		//寫入dataLength
		manipulator.writeUnsignedLong(dataLength, false);
		//寫入所有ucs data
		for(int i=0; i<this.size(); i++) {
			//該字的統一碼
			String code = get(i);
			
			String word = UcsUtil.codeToWord(code);
			
			// Only the first lengthPerUcs bytes of the UTF-32LE form are kept, so high bytes
			// beyond that width are cut off.
			byte[] utf32 = wordToUtf32le(word);
			
			//寫出
			manipulator.write(utf32);
		}
		//寫入spare
		manipulator.write(spare);
		//暫存起來
		this.data = manipulator.getData();
		dataCodes = new ArrayList<String>(this);
		//set to false
		setChanged(false);
		//回傳
		return this.data;
	}
	
	@Override
	public boolean equals(Object o) {
		// Lists with different widths never compare equal, even when their codes match.
		if(o instanceof CmexImeDictionaryUcsList) {
			CmexImeDictionaryUcsList oList = (CmexImeDictionaryUcsList)o;
			if(this.getLengthPerUcs() == oList.getLengthPerUcs()) {
				//再次用父類別的equals
				return super.equals(o);
			} else {
				return false;
			}
		}	
		
		return false;
	}
	
	/***********************
	 * 底下為update(改)的實作
	 */

	@Override
	public String set(int index, String element) {
		//change to true
		 setChanged(true);
		// The flag is set before delegating, so a failed call still counts as a change.
		return super.set(index, element);
	}
	 
	@Override
	public boolean add(String e) {
		//change to true
		setChanged(true);
		return super.add(e);
	}

	@Override
	public void add(int index, String element) {
		//change to true
		setChanged(true);
		super.add(index, element);
	}

	@Override
	public String remove(int index) {
		//change to true
		setChanged(true);
		return super.remove(index);
	}

	@Override
	public boolean remove(Object o) {
		//change to true
		setChanged(true);
		return super.remove(o);
	}	

	@Override
	public void clear() {
		//change to true
		setChanged(true);
		super.clear();	
	}
	 
	@Override
	public boolean addAll(Collection<? extends String> c) {
		//change to true
		setChanged(true);
		return super.addAll(c);
	}	

	@Override
	public boolean addAll(int index, Collection<? extends String> c) {
		//change to true
		setChanged(true);
		return super.addAll(index, c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		//change to true
		setChanged(true);		
		return super.removeAll(c);
	}
	
	/**********
	 * util
	 */
	public String utf32leToWord(byte[] utf32leData) throws CmexImeDictionaryException {
		// One UTF-32LE character is exactly 4 bytes; shorter input is padded with zero high bytes.
		if(utf32leData.length > 4) {
			throw new CmexImeDictionaryException("Utf32le data length over 4.");
		}
		//轉換
		byte[] data = new byte[4];
		//修整之
		for(int i=0; i<data.length; i++) {
			if(i<utf32leData.length) {
				data[i] = utf32leData[i];
			} else {
				data[i] = 0;
			}
		}
		
		String word = null;
		
		try {
			// Four bytes decode to a single code point.
			word = new String(data, "UTF-32LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return word;
	}
	
	public byte[] wordToUtf32le(String word) throws CmexImeDictionaryException {
		byte[] utf32leData = null;
		try {
			// Encodes without a byte order mark, so the low byte comes first and truncating to
			// lengthPerUcs keeps the low-order bytes.
			utf32leData = word.getBytes("UTF-32LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		byte[] data = new byte[this.getLengthPerUcs()];
		//修整之
		for(int i=0; i<data.length; i++) {
			data[i] = utf32leData[i];
		}
		
		return data;
	}
	
	/*
	  以下是getter && setter
	 */
    public int getLengthPerUcs() {
		return lengthPerUcs;
	}

	public void setLengthPerUcs(int lengthPerUcs) {
		this.lengthPerUcs = lengthPerUcs;
	}
	
	public boolean isChanged() {
		return changed;
	}
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

}
