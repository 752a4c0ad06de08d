package org.seldeno.TBL_API3.IMEUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

public class CMEX_PreDictTbl {

	// 檔案格式資訊及內容
	FileUtil FU;
	
	byte Header[] = new byte[48];

	int FileSize;

	int Version;

	byte KeyWidth;

	int UCSAreaSize;

	int ChangJeiAreaSize;

	int PhoneticAreaSize;

	int TCCAreaSize;

	int EUCAreaSize;

	byte Spare[] = new byte[19];

	ArrayList UCSCollection = new ArrayList();

	ArrayList ChangJeiCollection = new ArrayList();

	ArrayList PhoneticCollection = new ArrayList();

	ArrayList TCCCollection = new ArrayList();

	ArrayList EUCCollection = new ArrayList();

	// 以下為類別內部才使用，不對外

	private String Filename = null;

	private class StrokeArea {

		int StrokeSectionSize;

		int StrokeLength = 0; // UCSCollection.get(...).StrokeContent.length

		byte StrokeContent[];

		byte Spare[] = new byte[64];
	}

	private class DataArea {

		int CurrSectionSize;

		int DataSectionSize = 0; // ChangjeiCollection.get(...).Content.length

		byte Content[];

		byte Spare[] = new byte[64];
	}
	
	/***************************************** 預設建構子 ****************************************************/
	public CMEX_PreDictTbl() {

		FU = new FileUtil();
		
	} // End Default Constructor
	
	/***************************************** 初始化 ****************************************************/
	private void Init() {

		Arrays.fill(Header, (byte) 0);
		UCSCollection = new ArrayList();
		ChangJeiCollection.clear();
		PhoneticCollection.clear();
		TCCCollection.clear();
		EUCCollection.clear();
		
		FileSize = 0;
		KeyWidth = 0;
		UCSAreaSize = 0;
		ChangJeiAreaSize = 0;
		PhoneticAreaSize = 0;
		TCCAreaSize = 0;
		EUCAreaSize = 0;
		Version = 1;
		
	}
	
	/***************************************** 開啟檔案 ****************************************************/
	public boolean OpenTableFile(String DictFile) {

		if (DictFile == null || DictFile.length() == 0)
			return false;
		Filename = DictFile;
		Init();
		LoadDict(DictFile);
		return true;
	}

	/***************************************** 載入字典 ****************************************************/
	private void LoadDict(String InFilename) {

		byte[] IME_Tbl = FU.ReadAllBytes(InFilename);

		if (IME_Tbl == null)
			return;
		
		System.arraycopy(IME_Tbl, 0, Header, 0, 48);
		

		FileSize = FU.BytesToInt(IME_Tbl, 0, 4, true);
		Version = FU.BytesToInt(IME_Tbl, 4, 4, true);
		KeyWidth = IME_Tbl[8];
		UCSAreaSize = FU.BytesToInt(IME_Tbl, 9, 4, true);
		ChangJeiAreaSize = FU.BytesToInt(IME_Tbl, 13, 4, true);
		PhoneticAreaSize = FU.BytesToInt(IME_Tbl, 17, 4, true);
		TCCAreaSize = FU.BytesToInt(IME_Tbl, 21, 4, true);
		EUCAreaSize = FU.BytesToInt(IME_Tbl, 25, 4, true);
		System.arraycopy(IME_Tbl, 29, Spare, 0, 19);
		
		

		int Pos = 48;
		// 先把UCS存入UCSCollection
		for (int i = 0; i < KeyWidth; i++) {
			StrokeArea SA = new StrokeArea();
			SA.StrokeSectionSize = FU.BytesToInt(IME_Tbl, Pos, 4, true);
			SA.StrokeLength = FU.BytesToInt(IME_Tbl, Pos + 4, 4, true);
			if (SA.StrokeLength != 0) {
				SA.StrokeContent = new byte[SA.StrokeLength];
				System.arraycopy(IME_Tbl, Pos + 8, SA.StrokeContent, 0, SA.StrokeLength);
			}
			Pos = Pos + 72 + SA.StrokeLength;
			UCSCollection.add(SA);
		}

		// 再將其餘編碼存入Collection
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < KeyWidth; j++) {
				DataArea DA = new DataArea();
				DA.CurrSectionSize = FU.BytesToInt(IME_Tbl, Pos, 4, true);
				DA.DataSectionSize = FU.BytesToInt(IME_Tbl, Pos + 4, 4, true);
				Pos += 8;
				if (DA.DataSectionSize != 0) {
					DA.Content = new byte[DA.DataSectionSize];
					System.arraycopy(IME_Tbl, Pos, DA.Content, 0, DA.DataSectionSize);
				}
				Pos = Pos + DA.CurrSectionSize - 4;
				switch (i) {
				case 0:
					ChangJeiCollection.add(DA);
					break;
				case 1:
					PhoneticCollection.add(DA);
					break;
				case 2:
					TCCCollection.add(DA);
					break;
				case 3:
					EUCCollection.add(DA);
				}
			}
		}
		
	}

	/***************************************** 建立表頭 ****************************************************/
	void  ChangeHeader(byte[] TblHeader){
		

		if (TblHeader == null)
			TblHeader = new byte[48];

		FileSize = 48 + UCSAreaSize + ChangJeiAreaSize + PhoneticAreaSize
				+ TCCAreaSize + EUCAreaSize;
		
		System.arraycopy(FU.IntToBytes(FileSize, 4, true), 0, TblHeader, 0, 4);

		TblHeader[4] = 1;

		TblHeader[8] = KeyWidth;
		
		byte[] TmpArray = FU.IntToBytes(UCSAreaSize, 4, true); 
		System.arraycopy(TmpArray, 0, TblHeader, 9, 4);

		TmpArray = FU.IntToBytes(ChangJeiAreaSize, 4, true);
		System.arraycopy(TmpArray, 0, TblHeader, 13, 4);
		
		TmpArray = FU.IntToBytes(PhoneticAreaSize, 4, true);
		System.arraycopy(TmpArray, 0, TblHeader, 17, 4);
		
		TmpArray = FU.IntToBytes(TCCAreaSize, 4, true);
		System.arraycopy(TmpArray, 0, TblHeader, 21, 4);
		
		TmpArray = FU.IntToBytes(EUCAreaSize, 4, true);
		System.arraycopy(TmpArray, 0, TblHeader, 25, 4);
		
		System.arraycopy(Spare, 0, TblHeader, 29, 19);

	}

	/***************************************** 加入新的KEY碼 ****************************************************/
	public boolean AddStroke(int UCSAddr, String ChangJei, String Phonetic[],
			String TCC, String EUC) {

		boolean TOF= false;
		int Count;
		String PHON;
		
		if (Phonetic == null || Phonetic.length == 0){
			Count = 1;
			PHON = "";
		}else{
			Count = Phonetic.length;
			PHON = Phonetic[0];
		}

		for (int i = 0;i < Count; i++){
			if ( i == 0 ) {
				TOF = AddStroke(UCSAddr,ChangJei,PHON,TCC, EUC);
			}else{
				TOF = AddStroke(UCSAddr,ChangJei,Phonetic[i],TCC, EUC);
			}
		}

		return TOF;
	}
	
	public boolean AddStroke(int UCSAddr, String ChangJei, String Phonetic,
			String TCC, String EUC) {


		int StrokeCount = Integer.toHexString(UCSAddr).length();
		String Ime = Integer.toHexString(UCSAddr).toUpperCase();
		StringBuffer SB = new StringBuffer();
		

		byte bStroke[];
		StrokeArea SA = null;
		DataArea DA = null;
		ArrayList TmpCollect = null;

		if (Ime.length() == 0)
			return false;

		int StrokeIndex = 0;

		if (StrokeCount > KeyWidth)
			KeyWidth = (byte) StrokeCount;

		if (ChangJei == null) {
			ChangJei = " ";
		} else {
			ChangJei = ChangJei.toLowerCase().trim();
			if (ChangJei.length() == 0)
				ChangJei = " ";
		}

		if (Phonetic == null) {
			Phonetic = " ";
		} else {
			Phonetic = Phonetic.toLowerCase().trim();
			if (Phonetic.length() == 0)
				Phonetic = " ";
		}
		
		if (TCC == null) {
			TCC = " ";
		} else {
			TCC = TCC.toLowerCase().trim();
			if (TCC.length() == 0)
				TCC = " ";
		}
		
		if (EUC == null) {
			EUC = " ";
		} else {
			EUC = EUC.toLowerCase().trim();
			if (EUC.length() == 0)
				EUC = " ";
		}

		// 聲母放最後面的動作
		SB.setLength(0);
		SB.append(Phonetic);
		if (SB.length() > 1 && (SB.charAt(0) == '3' || SB.charAt(0) == '4' || SB.charAt(0) == '6' || SB.charAt(0) == '7')) {
			Phonetic = SB.substring(1) + SB.substring(0, 1);
		}

		if (UCSCollection.size() < StrokeCount) // 長度不夠，有新表
		{
			StrokeIndex = UCSCollection.size();
			for (int i = StrokeIndex; i < StrokeCount; i++) {
				SA = InitNewStrokeSection();
				UCSAreaSize += 72;
				UCSCollection.add(SA);
			}
		}

		for (int i = 0; i < 4; i++) {
			switch (i) {
			case 0:
				TmpCollect = ChangJeiCollection;
				break;
			case 1:
				TmpCollect = PhoneticCollection;
				break;
			case 2:
				TmpCollect = TCCCollection;
				break;
			case 3:
				TmpCollect = EUCCollection;
			}
			if (TmpCollect.size() < StrokeCount) // 長度不夠,新表
			{
				StrokeIndex = TmpCollect.size();
				for (int j = StrokeIndex;j < StrokeCount; j++)
				{
					DA = InitNewDataSection();
					switch (i) {
					case 0:
						ChangJeiAreaSize += 72;
						break;
					case 1:
						PhoneticAreaSize += 72;
						break;
					case 2:
						TCCAreaSize += 72;
						break;
					case 3:
						EUCAreaSize += 72;
					}
					TmpCollect.add(DA);
				}
			}
			switch (i) {
			case 0:
				ChangJeiCollection = TmpCollect;
				break;
			case 1:
				PhoneticCollection = TmpCollect;
				break;
			case 2:
				TCCCollection = TmpCollect;
				break;
			case 3:
				EUCCollection = TmpCollect;
			}
		} // end for i

		SA = (StrokeArea)UCSCollection.get(StrokeCount - 1);
		boolean StrokeisFound = false;
		bStroke = Ime.getBytes();
		byte CmpSrc[] = new byte[StrokeCount];
		for (int i = 0; i < SA.StrokeLength; i += StrokeCount) {
			System.arraycopy(SA.StrokeContent, i, CmpSrc, 0, StrokeCount);
			if (Arrays.equals(CmpSrc, bStroke)) {
				StrokeisFound = true;
				StrokeIndex = i / StrokeCount;
				break;
			}
		}
		CmpSrc = null;
		if (!StrokeisFound) {
			byte[] NewSC = new byte[SA.StrokeLength + StrokeCount];
			if (SA.StrokeContent != null){
				System.arraycopy(SA.StrokeContent, 0, NewSC, 0, SA.StrokeLength);			
			}

			System.arraycopy(bStroke, 0, NewSC, SA.StrokeLength, StrokeCount);
			SA.StrokeContent = null;
			System.gc();
			
			// 將進資料儲存到變數SA
			SA.StrokeContent = NewSC;
			SA.StrokeLength = SA.StrokeLength + StrokeCount;
			SA.StrokeSectionSize = 68 + SA.StrokeLength;
			UCSCollection.set((StrokeCount - 1), SA);
			UCSAreaSize += StrokeCount;
		}

		bStroke = null;

		for (int i = 0;i < 4;i++){
			switch (i) {
			case 0:
				TmpCollect = ChangJeiCollection;
				SB.setLength(0);
				SB.append(ChangJei);
				break;
			case 1:
				TmpCollect = PhoneticCollection;
				SB.setLength(0);
				SB.append(Phonetic);
				break;
			case 2:
				TmpCollect = TCCCollection;
				SB.setLength(0);
				SB.append(TCC);
				break;
			case 3:
				TmpCollect = EUCCollection;
				SB.setLength(0);
				SB.append(EUC);
			}
			
			// 把編碼取出來
			DA = (DataArea)TmpCollect.get(StrokeCount - 1);
			int DataLenPart1 = 0;
			if (StrokeisFound) {
			
				boolean DataisFound = false;
				int SectSize = 0;
				int Count = 0;
				
				for (int k = 0;k < DA.DataSectionSize;k += (SectSize+2)){			
					SectSize = FU.BytesToInt(DA.Content, k, 2, true); //IMECode Section Size
					
					if (StrokeIndex == Count){
						String[] strData = (new String(DA.Content, k+3, SectSize - 1)).split("\\u0000");
						for (int l = 0;l < strData.length;l++) {
							if (strData[l].equals(SB.toString())){
								DataisFound = true;
								break;
							}
						}// end for l
						DataLenPart1 = k;
						strData = null;
						break;
					} else {
						Count++; // skip CountIME add 1 for next
					}
				}

				if (!DataisFound) {
					// 動態陣列準備
					byte[] NewData = new byte[(DA.DataSectionSize + SB.length() + 1)]; //因為只有一個尾數0x00
					
					// 把KEYCODE的原始資料搬過來
					System.arraycopy(DA.Content, 0,	NewData, 0, (DataLenPart1 + SectSize + 2));
					// 把新的資料放入陣列
					System.arraycopy(SB.toString().getBytes(), 0, NewData, (DataLenPart1 + SectSize + 2), SB.length());
					System.arraycopy(DA.Content, (DataLenPart1 + SectSize + 2), NewData, (DataLenPart1 + SB.length() + SectSize + 3),
							(DA.DataSectionSize - DataLenPart1 - SectSize - 2));

					SectSize += SB.length() + 1;

					System.arraycopy(FU.IntToBytes(SectSize, 2, true), 0, NewData, DataLenPart1, 2);
					DA.Content = null;
					DA.Content = NewData;
					DA.DataSectionSize += SB.length() + 1;
					DA.CurrSectionSize += SB.length() + 1;
					TmpCollect.set((StrokeCount - 1),DA);
					switch (i) {
					case 0:
						ChangJeiAreaSize += SB.length() + 1;
						break;
					case 1:
						PhoneticAreaSize += SB.length() + 1;
						break;
					case 2:
						TCCAreaSize += SB.length() + 1;
						break;
					case 3:
						EUCAreaSize += SB.length() + 1;
					}
					ChangeHeader(Header);
					switch (i) {
					case 0:
						ChangJeiCollection = TmpCollect;
						break;
					case 1:
						PhoneticCollection = TmpCollect;
						break;
					case 2:
						TCCCollection = TmpCollect;
						break;
					case 3:
						EUCCollection = TmpCollect;
					}

					NewData = null;
				}

			} else {
				byte[] NewData = new byte[(DA.DataSectionSize + SB.length() + 4)];
				if (DA.DataSectionSize != 0) {
					System.arraycopy(DA.Content, 0, NewData, 0,DA.DataSectionSize);
				}

				System.arraycopy(SB.toString().getBytes(), 0, NewData,
						(DA.DataSectionSize + 3), SB.length());
				System.arraycopy(FU.IntToBytes((SB.length() + 2), 2, true),
						0, NewData, DA.DataSectionSize, 2);
				DA.Content = null;
				DA.Content = NewData;
				DA.DataSectionSize += SB.length() + 4;
				DA.CurrSectionSize += SB.length() + 4;
				TmpCollect.set((StrokeCount - 1),DA);

				switch (i) {
				case 0:
					ChangJeiAreaSize += SB.length() + 4;
					break;
				case 1:
					PhoneticAreaSize += SB.length() + 4;
					break;
				case 2:
					TCCAreaSize += SB.length() + 4;
					break;
				case 3:
					EUCAreaSize += SB.length() + 4;
				}
				
				ChangeHeader(Header);
				switch (i) {
				case 0:
					ChangJeiCollection = TmpCollect;
					break;
				case 1:
					PhoneticCollection = TmpCollect;
					break;
				case 2:
					TCCCollection = TmpCollect;
					break;
				case 3:
					EUCCollection = TmpCollect;
				}
				
				NewData = null;
			}
	
		} // end for
		SB = null;
		return true;
	}

	/***************************************** 儲存檔案 ****************************************************/
	public boolean SaveTable() {

		RandomAccessFile RAF = null;
		StrokeArea SA = null;
		DataArea DA = null;
		ArrayList DataCollection = null;

		if (Filename == null || Filename.length() == 0) {
			return false;
		}
		
		try {
			if (new File(Filename).exists()) {
				new File(Filename).delete();
			}
			RAF = new RandomAccessFile(Filename,"rw");
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		// 儲存到檔案一律用RAF儲存
		try {
			RAF.write(Header);

			for (int i = 0; i < UCSCollection.size(); i++) {
				SA = (StrokeArea) UCSCollection.get(i);
				byte[] TmpArray = FU.IntToBytes(SA.StrokeSectionSize, 4, true);
				RAF.write(TmpArray);
				
				TmpArray = FU.IntToBytes(SA.StrokeLength, 4, true);
				RAF.write(TmpArray);
				if (SA.StrokeContent != null) {
					RAF.write(SA.StrokeContent);
				}
				RAF.write(SA.Spare);
			}

			for (int i = 0; i < 4; i++) {
				switch (i) {
				case 0:
					DataCollection = ChangJeiCollection;
					break;
				case 1:
					DataCollection = PhoneticCollection;
					break;
				case 2:
					DataCollection = TCCCollection;
					break;
				case 3:
					DataCollection = EUCCollection;

				}
				if (DataCollection != null) {
					for (int j = 0; j < DataCollection.size(); j++) {
						DA = (DataArea) DataCollection.get(j);
						byte[] TmpArray = FU.IntToBytes(DA.CurrSectionSize, 4, true);
						RAF.write(TmpArray);
						TmpArray = FU.IntToBytes(DA.DataSectionSize, 4, true);
						RAF.write(TmpArray);
						if (DA.DataSectionSize != 0) {
							RAF.write(DA.Content);
						}
						RAF.write(DA.Spare);
					}
				}
			}

			RAF.close();

			for (int i = 0; i < UCSCollection.size(); i++) {
				SA = (StrokeArea) UCSCollection.get(i);
				SA.StrokeContent = null;
				SA.Spare = null;
				SA = null;
				UCSCollection.set(i, SA);
			}
			UCSCollection.clear();
			UCSCollection = null;

			for (int i = 0; i < 4; i++) {
				switch (i) {
				case 0:
					DataCollection = ChangJeiCollection;
					break;
				case 1:
					DataCollection = PhoneticCollection;
					break;
				case 2:
					DataCollection = TCCCollection;
					break;
				case 3:
					DataCollection = EUCCollection;

				}
				if (DataCollection != null) {
					for (int j = 0; j < DataCollection.size(); j++) {
						DA = (DataArea) DataCollection.get(j);
						DA.Content = null;
						DA.Spare = null;
						DA = null;
						DataCollection.set(j, DA);
					}
					DataCollection.clear();
					DataCollection = null;
				}
			}
			// 再讀回存好的檔案, 字典可繼續加入與存檔
			Init();
			LoadDict(Filename);

		} catch (Exception ex) {
			ex.printStackTrace();
			FU.CloseStream(RAF);
			RAF = null;
			return false;
		}
		RAF = null;
		return true;
	}

	/**************************** 初始化新的StrokeSection **************************************************/
	private StrokeArea InitNewStrokeSection() {
		StrokeArea AreaStroke = new StrokeArea();
		AreaStroke.StrokeSectionSize = 68;
		return AreaStroke;
	}

	/**************************** 初始化新的DataSection **************************************************/
	private DataArea InitNewDataSection() {
		DataArea AreaData = new DataArea();
		AreaData.CurrSectionSize = 68;
		return AreaData;
	}
} // End CMEX_PreDictTbl Class
