package tw.org.seldeno.ime.dic;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import tw.org.seldeno.ime.CmexImePrompMap;
import tw.org.seldeno.util.DataManipulator;

/**
 * Keeps the binary block it was parsed from and a dirty flag, so toByteArray returns the cached
 * bytes unchanged until a mutator runs.
 */
public class CmexImeDictionaryPrompMap extends CmexImePrompMap {

	//NoSerialVersionUID
	
	/**
	 * 用來記錄此prompMap所使用的binary data
	 */
	private byte[] data;
	private boolean changed;
	
	/**
	 * Fixed block sizes: keys take 100 bytes in the default charset, values take 200 bytes as
	 * UTF-16LE, so two bytes per value character.
	 */
	public static final int PROMP_EACH_KEY_LENGTH   = 100;  //keys區塊佔用的位元組數
	public static final int PROMP_EACH_VALUE_LENGTH =  200; //values區塊佔用的位元組數
	
	/**
	 * 建立一個空的prompMap
	 */
	public CmexImeDictionaryPrompMap() {
		super();
		//change到true
		setChanged(true);
	}
	
	/**
	 * 利用字碼表建立一個完整的prompMap
	 * @param keys
	 * @param values
	 */
	public CmexImeDictionaryPrompMap(String keys, String values) {
		super(keys, values);
		//change到true
		setChanged(true);
	}
	
	/**
	 * 從輸入的byte[]來parse出keys,values,oppositeMap
	 * @param data
	 * @throws UnsupportedEncodingException 
	 * @throws CmexImeDictionaryException 
	 */
	public void parse(byte[] data) throws UnsupportedEncodingException, CmexImeDictionaryException {
		//紀錄data
		this.data = data;
		//建立一個DataManipulator方便控制
		DataManipulator dm= new DataManipulator(data);
		//parse promp keys
		String prompKeys = new String(dm.read(PROMP_EACH_KEY_LENGTH)).trim();
		//parse promp values
		String prompValues = new String(dm.read(PROMP_EACH_VALUE_LENGTH), "UTF-16LE").trim();	
		//檢該長度是否一樣
		if(prompKeys.length() != prompValues.length()) {
			// Keys and values pair up by character position, so differing lengths after trimming
			// mean the block cannot be mapped.
			throw new CmexImeDictionaryException("The promp map  keys length("+prompKeys.length()+") is not eq values length("+prompValues.length()+")");
		}
		//加入所有promp map element
		for (int j = 0; j < prompKeys.length(); j++) {
			// Each single character is one entry, so a character outside the BMP would be split
			// into two halves here.
			String prompKey   = prompKeys.substring(j, j+1);
			String prompValue = prompValues.substring(j, j+1);
			// put marks the map changed, so the flag is only cleared after the loop ends.
			put(prompKey, prompValue);
			// The reverse map is filled only here; put alone does not update it.
			oppositePrompMap.put(prompValue, prompKey);
		}
		//change到false
		setChanged(false);
		
	}
	
	/**
	 * 將整個prompMap變成byte array and set to data
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	public byte[] toByteArray() throws UnsupportedEncodingException {
		// Unchanged data is returned as is, including null when nothing was ever parsed or built.
		if(!isChanged()) return data;
		//建立keys與values的stringBuffer
		StringBuffer keysBuffer   = new StringBuffer();
		StringBuffer valuesBuffer = new StringBuffer();
		//配對放到buffer中
		for(String key:keySet()) {
			keysBuffer.append(key);
			valuesBuffer.append(get(key));
		}
		//建立操縱者
		DataManipulator dm = new DataManipulator();
		//將keys與values的stringBuffer轉換成byte array
		byte[] prompKeysData   = keysBuffer.toString().getBytes();
		// Keys and values come from one keySet pass, so the two strings stay aligned by position.
		byte[] prompValuesData = valuesBuffer.toString().getBytes("UTF-16LE");
		//add to byte array
		dm.write(prompKeysData);
		//add spare to 100
		dm.write(new byte[PROMP_EACH_KEY_LENGTH-prompKeysData.length]);
		//add to byte array
		dm.write(prompValuesData);
		//add spare to 200
		dm.write(new byte[PROMP_EACH_VALUE_LENGTH-prompValuesData.length]);
		//get byte array and set to data
		data = dm.getData();
		//change to false
		setChanged(false);
		
		return data;
	}
	
	/*
	  以下為map被修改時的update
	 */
	
	@Override
	public String put(String key, String value) {
		//change to true
		setChanged(true);
		// The flag is set before delegating, so a failed put still counts as a change.
		return super.put(key, value);
	}
	
	@Override
	public void putAll(Map<? extends String, ? extends String> m) {
		//change to true
		setChanged(true);
		super.putAll(m);
	}
	
	@Override
	public String remove(Object key) {
		//change to true
		setChanged(true);
		return super.remove(key);
	}
	
	@Override
	public void clear() {
		//change to true
		setChanged(true);
		super.clear();		
	}
		
	//equals
	@Override
	public boolean equals(Object o) {
		// Only this class compares equal; the parent's equals then compares the entries.
		if(o instanceof CmexImeDictionaryPrompMap) {
			//再次用父類別的equals
			return super.equals(o);
		}	
		
		return false;
	}
	
	/*
	  以下是getter && setter
	 */
	public boolean isChanged() {
		return changed;
	}
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
