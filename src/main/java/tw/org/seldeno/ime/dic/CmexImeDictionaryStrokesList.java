package tw.org.seldeno.ime.dic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tw.org.seldeno.util.DataManipulator;

/**
 * Each element is the stroke group of one character; a cached binary block is reused until a
 * change is recorded or the groups differ from those it was made from.
 */
public class CmexImeDictionaryStrokesList extends ArrayList<List<String>> {

	//NoSerialVersionUID
	
	/**
	 * 用來記錄此strokeList所使用的binary data
	 */
	private byte[] data;
	/**
	 * The stroke groups data was made from; data is reused only while this list still equals them,
	 * since edits through an iterator or a bulk method pass by the changed flag.
	 */
	private List<List<String>> dataStrokes;
	private boolean changed;
	
	public static final int SPARE_LENGTH                             = 64; //dictionary中筆劃區塊預留的空間長度
	/**
	 * A zero byte separates strokes, so stroke text must never contain byte 0.
	 */
	public static final byte SPLIT_BYTE                              =  0; //分隔筆劃和筆劃之間的符號
	/**
	 * A group holding only this byte marks a character with no strokes.
	 */
	public static final byte EMPTY_BYTE                              =  1; //代表該字沒有筆劃,空字
	
	public CmexImeDictionaryStrokesList() {
		// A new list has no cached bytes, so it starts as changed.
		super();
		//set to true
		setChanged(true);
	}
	
	/**
	 * parse出此sub僅有的一個strokeList
	 * @param data
	 * @throws CmexImeDictionaryException 
	 */
	public void parse(byte[] data) throws CmexImeDictionaryException {
		//記錄data
		this.data = data;		
		//建立一個DataManipulator方便控制
		DataManipulator manipulator = new DataManipulator(data);
		//該sub的長度
		int dataLength = (int) manipulator.readUnsignedLong(false);
		//讀出所有stroke data
		byte[] strokeData = manipulator.read(dataLength);
		//build strokes list
		buildStrokesList(strokeData);
		dataStrokes = copyStrokes();
		//判斷該區塊是否有SPARE_LENGTH的剩餘空間,有才符合規格
		if(manipulator.getPointer()+SPARE_LENGTH != manipulator.getLength()) throw new CmexImeDictionaryException("Stroke Area spare length not eq "+SPARE_LENGTH);
		//set to false
		setChanged(false);
	}
	
	/**
	 * 所有利用原始binary data build出strokeList
	 * @param strokeData
	 */
	private void buildStrokesList(byte[] strokeData) {
		//該stroke data manipulator
		DataManipulator strokeManipulator = new DataManipulator(strokeData);
		//讀到底為止
		while(strokeManipulator.getPointer() < strokeManipulator.getLength()) {
			//取出目前strokeSub data的長度
			int strokesLength = (int) strokeManipulator.readUnsignedLong(false);
			//取出某一組strokes
			byte[] strokes = strokeManipulator.read(strokesLength);
			//將該組strokes轉換成stroke list後加入到list中
			add(parseStrokeGroup(strokes));		
		}
	}
	
	/**
	 * 將某一組strokes詳解生成成strokeList
	 * @param strokes
	 * @return
	 */
	private List<String> parseStrokeGroup(byte[] strokes) {
		//由於不知道每組stroke有幾個,因此使用ArrayList
		List<String> strokeList = new ArrayList<String>();
		//建立每一個stroke的輸出流
		ByteArrayOutputStream bout = null;
		//逐一檢查每個字元
		for(int i=0; i<strokes.length; i++) {
			//如果是分割的字元
			if(strokes[i] == SPLIT_BYTE) {
				//detect bout
				if(bout != null) {
					//可以得到某一筆stroke
					byte[] stroke = bout.toByteArray();
					//大小為1
					//第一byte不為EMPTY_BYTE
					//才可以加入筆劃(對策為該字無筆劃)
					if(!(stroke.length == 1 && stroke[0] == EMPTY_BYTE) ) {
						//加入該筆劃
						strokeList.add(new String(stroke));
					}
				} 			
				//set a new bout
				bout = new ByteArrayOutputStream();
			} else {
				// Bytes before the first SPLIT_BYTE have no stream to go to; valid groups always
				// begin with SPLIT_BYTE. Bytes after the last separator are dropped.
				bout.write(strokes[i]);
			}
		}
		//回傳strokeList
		return strokeList;
	}
	
	/**
	 * 將此strokeList轉換成binary data
	 * @return
	 * @throws IOException 
	 */
	public byte[] toByteArray() throws IOException {
		// Data is returned as is while nothing has changed since it was made.
		if(!isChanged() && equals(dataStrokes)) return data;
		//empty stroke bytes
		byte[] emptyStroke = new byte[] {SPLIT_BYTE, EMPTY_BYTE, SPLIT_BYTE};
		//用來記錄所有strokes的輸出流
		DataManipulator strokesListManipulator = new DataManipulator();
		//for每個strokes
		for(int i=0; i<size(); i++) {
			//先取得該組strokes
			List<String> strokes = get(i);
			//如果strokes無任何一個stroke
			if(strokes.size() == 0 ) {
				//輸出這個strokes的長度,固定為3
				strokesListManipulator.writeUnsignedLong(3L, false);
				//寫出empty stroke data
				strokesListManipulator.write(emptyStroke);
			} else {
				//用來記錄strokes data的輸出流
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				//for每個stroke
				for(int j=0; j<strokes.size(); j++) {
					//先寫入SPLIT_BYTE
					bout.write(SPLIT_BYTE);
					//再寫入stroke的byte data
					bout.write(strokes.get(j).getBytes());		
				}
				//最後再寫入SPLIT_BYTE,作為結尾
				bout.write(SPLIT_BYTE);
				//get stroke data
				byte[] strokeData = bout.toByteArray();
				//寫出這個strokes的長度
				strokesListManipulator.writeUnsignedLong(strokeData.length, false);
				//寫出strokes data
				strokesListManipulator.write(strokeData);
			}
		}
		//取得strokesListManipulator的data length,這是單純的笔划data長度
		int dataLength = strokesListManipulator.getLength();
		//建立SPARE_LENGTH長度的spare位元組
		byte[] spare = new byte[SPARE_LENGTH];
		//建立真正的stroke data byte array(4 bytes的長度欄位)
		byte[] data = new byte[4+dataLength+SPARE_LENGTH];
		//建立真正strokes data的manipulator
		DataManipulator manipulator = new DataManipulator(data);
		//寫入dataLength
		manipulator.writeUnsignedLong(dataLength, false);
		//寫入笔划data
		manipulator.write(strokesListManipulator.getData());
		//寫入spare
		manipulator.write(spare);
		//set to data
		this.data = manipulator.getData();
		dataStrokes = copyStrokes();
		//set to false
		setChanged(false);
		//回傳
		return this.data;
	}

	private List<List<String>> copyStrokes() {
		List<List<String>> strokes = new ArrayList<List<String>>();
		for(List<String> group : this) {
			strokes.add(new ArrayList<String>(group));
		}
		return strokes;
	}
	
	/**
	 * Returns a proxy over the stored group so edits made to the inner list also mark this list
	 * changed.
	 */
	@Override
	public List<String> get(int index) {
		//先取得原本的instence
		final List<String> instence = super.get(index);
		//再傳換動態生成成為一個proxy instence
		List<String> proxyInstence = (List<String>) Proxy.newProxyInstance(List.class.getClassLoader(),
				                                                           new Class[] { List.class },
				                                                           new InvocationHandler() {	                                                        	   
			                                                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

			                                                                	// Matching is by substring of the method name, so
			                                                                	// any name containing add, remove, set or clear sets
			                                                                	// the flag, even without a change.
			                                                                	if(method.getName().contains("add") || 
			                                                                	   method.getName().contains("remove") ||
			                                                                	   method.getName().contains("set") ||
			                                                                	   method.getName().contains("clear")) { 
			                                                                		//呼叫修改類的方法,則改變修改標記
			                                                                		CmexImeDictionaryStrokesList.this.changed = true;
			                                                                	}

			                                                                    // Calls go through to the stored list, so edits
			                                                                    // reach the real element and not a copy.
			                                                                    return method.invoke(instence, args);
			                                                                }
		}
		);	
		return proxyInstence;
	}
	
	@Override
	public List<String> set(int index, List<String> element) {
		//change to true
		 setChanged(true);
		// The flag is set before delegating, so a failed call still counts as a change.
		return super.set(index, element);
	}
	 
	@Override
	public boolean add(List<String> e) {
		//change to true
		setChanged(true);
		return super.add(e);
	}

	@Override
	public void add(int index, List<String> element) {
		//change to true
		setChanged(true);
		super.add(index, element);
	}

	@Override
	public List<String> remove(int index) {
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
	public boolean addAll(Collection<? extends List<String>> c) {
		//change to true
		setChanged(true);
		return super.addAll(c);
	}	

	@Override
	public boolean addAll(int index, Collection<? extends List<String>> c) {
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
