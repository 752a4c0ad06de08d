package org.seldeno.TBL_API3.IMEUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

public class CMEX_Attribute_Tbl {

	private class StrokeArea {
		int StrokeSectionSize;
		int StrokeLength;
		byte[] StrokeContent;
		byte[] Spare;

		public StrokeArea() {
			StrokeLength = 0;
			Spare = new byte[64];
		}
	}

	private class DataArea {
		int CurrSectionSize;
		int DataSectionSize;
		byte[] Content;
		byte[] Spare;

		public DataArea() {
			DataSectionSize = 0;
			Spare = new byte[64];
		}
	}

	/*
	/////////////////////////////////////////////////////////////
	//            IME Attribute file Format                    //
	////////////////////////////////////////////////////////////

	Version 1
	head structure
	20(title) + 4(Version) + 4(FileSize) + 1(UCSWidth) + 255*304(TotalLength(4) + InputKeys(100) + PromptChars(200)) + 83(Spare) = 77632byte

	Stroke section
	4(StrokeSection) + 4(Len) + stroke content + 64(Spare) = 72byte + Len
	Data section
	4(CurraSectionLen) + 4(DataSectionLen) + data content + 64(Spare) = 72byte + Len

	--------------------------------------------------------------------
				|	  Header(77632byte)	  |

				|	 StrokeSection(s)      |
				| StrokeSection | StrokeSection | StrokeSection |
					...
				| StrokeSection | StrokeSection | StrokeSection |

    		 |	 DataSection(s)		 |
		         | DataSection | DataSection | DataSection |
					...
		         | DataSection | DataSection | DataSection |


	--------------------------------------------------------------------
	*/

	/*------------------------------------------
	//             Class Variable				|
	---------------------------------------------*/
	private static int HeaderLen = 77632;

	private static String HeadTitle = "Table_Phrase_Library";
	byte[] Header = new byte[HeaderLen];					//Header
	byte[] Title = HeadTitle.getBytes();					//Title
	int Version;											//Version
	int FileSize;											//FileSize	
	byte UCSWidth;													//Stroke Section Max
	int[] TotalLength = new int[255];										//Stroke Section + Data Section Length
	String[] INPUT_CHARS = new String[255];									//ASC
	String[] CHINESE_CHARS = new String[255];								//UCS
	byte[] Spare = new byte[83];

	ArrayList UCSCollection = new ArrayList();								//UCS Section	
	ArrayList[] DataCollection = new ArrayList[255];							//Data Section
	{															//255 * Section Count

		for (int i = 0; i < DataCollection.length; i++)
			DataCollection[i] = new ArrayList();
	}

	private String Filename = null;

	FileUtil FU = new FileUtil();

	public CMEX_Attribute_Tbl() {

	}

	private void Init() {
		Arrays.fill(Header, (byte) 0);

		UCSCollection.clear();
		for (int i = 0; i < DataCollection.length; i++) {
			DataCollection[i].clear();
			TotalLength[i] = 0;
			INPUT_CHARS[i] = "";
			CHINESE_CHARS[i] = "";
		}
		Version = 1;
		FileSize = 0;
		UCSWidth = 0;
		Arrays.fill(Spare, (byte) 0);
	}

	public boolean OpenTableFile(String AttrFile) {
		if (AttrFile != null && AttrFile.length() != 0) {
			Filename = AttrFile;
			Init();
			LoadAttrFile(AttrFile);
			return true;
		} else
			return false;
	}

	private void LoadAttrFile(String Filename) {

		int Pos = 0;

		byte[] IME_Attr = FU.ReadAllBytes(Filename);

		if (IME_Attr == null || IME_Attr.length < HeaderLen)
			return;

		//Head Title
		String Title = new String(IME_Attr, 0, 20);
		if (!Title.equals(HeadTitle))
			return;

		System.arraycopy(IME_Attr, 0, Header, 0, HeaderLen);
		Version = FU.BytesToInt(IME_Attr, 20, 4, true);	//Version
		FileSize = FU.BytesToInt(IME_Attr, 24, 4, true);	//FileSize
		UCSWidth = IME_Attr[28];		//UCSWidth

		StringBuffer tmpChars = new StringBuffer();
		StringBuffer tmpStroke = new StringBuffer();

		for (int i = 0; i < TotalLength.length; i++) {
			TotalLength[i] = FU.BytesToInt(IME_Attr, 29 + i * 304, 4, true);		//TotalLength

			tmpChars.setLength(0);
			tmpStroke.setLength(0);
			for (int j = 0; j < 100; j++) {
				if (IME_Attr[i * 304 + 33 + j] != 0)
					tmpChars.append((char) IME_Attr[i * 304 + 33 + j]);
				char ch = (char) FU.BytesToInt(IME_Attr, i * 304 + 133 + j * 2, 2, true);
				if (ch != 0) {
					tmpStroke.append(ch);
				}
			}
			INPUT_CHARS[i] = tmpChars.toString();
			CHINESE_CHARS[i] = tmpStroke.toString();
		}
		//Spare
		System.arraycopy(IME_Attr, 77549, Spare, 0, 83);

		tmpChars = null;
		tmpStroke = null;
		Pos = HeaderLen;

		for (int i = 0; i < UCSWidth; i++) {
			if (Pos < 0 || Pos > IME_Attr.length - 8)
				return;
			StrokeArea SA = new StrokeArea();
			SA.StrokeSectionSize = FU.BytesToInt(IME_Attr, Pos, 4, true);			//SectionSize
			SA.StrokeLength = FU.BytesToInt(IME_Attr, Pos + 4, 4, true);			//StrokeLen
			if (SA.StrokeLength < 0 || SA.StrokeLength > IME_Attr.length - Pos - 8)
				return;
			if (SA.StrokeLength != 0) {
				SA.StrokeContent = new byte[SA.StrokeLength];							//StrokeContent
				System.arraycopy(IME_Attr, Pos + 8, SA.StrokeContent, 0, SA.StrokeLength);
			}
			Pos += (72 + SA.StrokeLength);
			UCSCollection.add(SA);
			SA = null;
		}

		for (int i = 0; i < DataCollection.length; i++) {
			for (int j = 0; j < UCSWidth; j++) {
				if (Pos < 0 || Pos > IME_Attr.length - 8)
					return;
				DataArea DA = new DataArea();
				DA.CurrSectionSize = FU.BytesToInt(IME_Attr, Pos, 4, true);
				DA.DataSectionSize = FU.BytesToInt(IME_Attr, Pos + 4, 4, true);
				Pos += 8;
				if (DA.DataSectionSize < 0 || DA.DataSectionSize > IME_Attr.length - Pos)
					return;
				if (DA.CurrSectionSize < 4 || DA.CurrSectionSize - 4 > IME_Attr.length - Pos)
					return;
				if (DA.DataSectionSize != 0) {
					DA.Content = new byte[DA.DataSectionSize];
					System.arraycopy(IME_Attr, Pos, DA.Content, 0, DA.DataSectionSize);
				}
				Pos += (DA.CurrSectionSize - 4);
				DataCollection[i].add(DA);
				DA = null;
			}
		}
	}


	private void Head_UCSWidth(byte[] Head) {
		if (Head == null)
			Head = new byte[HeaderLen];
		Head[28] = UCSWidth;
	}

	private void Header_FileSize(byte[] Head) {
		int TotalLen = 0, UCSLen = 0;
		if (Head == null)
			Head = new byte[HeaderLen];

		System.arraycopy(HeadTitle.getBytes(), 0, Head, 0, HeadTitle.length());
		Head[20] = 1;

		for (int i = 0; i < TotalLength.length; i++) {
			TotalLen += TotalLength[i];
			System.arraycopy(FU.IntToBytes(TotalLength[i], 4, true), 0, Head, 29 + i * 304, 4);
		}

		for (int i = 0; i < UCSWidth; i++) {
			StrokeArea SA = (StrokeArea) UCSCollection.get(i);
			UCSLen += (SA.StrokeSectionSize + 4);
		}

		FileSize = HeaderLen + TotalLen + UCSLen;

		System.arraycopy(FU.IntToBytes(FileSize, 4, true), 0, Head, 24, 4);
	}

	public boolean EditInputKeys(int Index, String InputKeys) {

		if (Index < 1 || Index > 255)
			return false;

		Index = Index - 1;

		INPUT_CHARS[Index] = "";

		if (InputKeys != null)
			INPUT_CHARS[Index] = InputKeys;

		if (Header == null)
			Header = new byte[HeaderLen];

		int Pos = (Index) * 304;

		byte[] TmpArray = INPUT_CHARS[Index].getBytes();

		System.arraycopy(TmpArray, 0, Header, 33 + Pos, (TmpArray.length > 100) ? 100 : TmpArray.length);
		if (TmpArray.length < 100)
			Arrays.fill(Header, 33 + Pos + TmpArray.length, 33 + Pos + 100, (byte) 0);

		Header_FileSize(Header);

		return true;

	}

	public boolean EditPromptChar(int Index, String ChineseChars) {

		if (Index < 1 || Index > 255)
			return false;

		Index = Index - 1;

		CHINESE_CHARS[Index] = "";

		if (ChineseChars != null)
			CHINESE_CHARS[Index] = ChineseChars;

		if (Header == null)
			Header = new byte[HeaderLen];

		int Pos = (Index) * 304;
		char[] ch = CHINESE_CHARS[Index].toCharArray();
		byte[] TmpArray;
		for (int i = 0; i < ch.length; i++) {
			TmpArray = FU.IntToBytes(ch[i], 2, true);
			System.arraycopy(TmpArray, 0, Header, 133 + Pos + i * 2, 2);
			if (i == 99)
				break;
		}

		if (ch.length < 100)
			Arrays.fill(Header, 133 + Pos + ch.length * 2, 133 + Pos + 200, (byte) 0);

		Header_FileSize(Header);

		return true;
	}

	public boolean AddAttributeData(int UCSAddr, int Index, String Stroke) {
		int StrokeCount;
		boolean DataisFound = false, StrokeisFound = false;
		StrokeArea SA = null;
		DataArea DA = null;

		if (UCSAddr <= 0 || Index < 1 || Index > 255 ||
				Stroke == null || Stroke.length() == 0)
			return false;

		Index = Index - 1;


		int StrokeIndex = Integer.toHexString(UCSAddr).length();

		StrokeCount = StrokeIndex / 2;
		if (StrokeIndex % 2 != 0)
			StrokeCount++;

		byte[] UCS = new byte[StrokeCount];
		System.arraycopy(FU.IntToBytes(UCSAddr, StrokeCount, true), 0, UCS, 0, StrokeCount);


		if (StrokeCount > UCSWidth) {
			UCSWidth = (byte) (StrokeCount);
			Head_UCSWidth(Header);
		}

		if (UCSCollection.size() < StrokeCount) {
			StrokeIndex = UCSCollection.size();

			for (int i = StrokeIndex; i < StrokeCount; i++) {
				SA = InitNewStrokeSection();
				UCSCollection.add(SA);
			}
		}

		for (int i = 0; i < DataCollection.length; i++) {
			if (DataCollection[i].size() < StrokeCount) {
				StrokeIndex = DataCollection[i].size();

				for (int j = StrokeIndex; j < StrokeCount; j++) {
					DA = InitNewDataSection();
					TotalLength[i] += 72;//72 = SectionSize(4) + UsedSize(4) + Spare(64)
					DataCollection[i].add(DA);
				}
			}
		}

		SA = (StrokeArea) UCSCollection.get(StrokeCount - 1);

		StrokeisFound = false;

		byte[] CmpSrc = new byte[StrokeCount];

		StrokeIndex = -1;

		for (int i = 0; i < SA.StrokeLength; i = i + StrokeCount) {
			System.arraycopy(SA.StrokeContent, i, CmpSrc, 0, StrokeCount);
			if (Arrays.equals(CmpSrc, UCS)) {
				StrokeisFound = true;
				StrokeIndex = i / StrokeCount;
				break;
			}
		}

		CmpSrc = null;

		if (!StrokeisFound) {
			byte[] NewSC = new byte[SA.StrokeLength + StrokeCount];

			if (SA.StrokeContent != null)
				System.arraycopy(SA.StrokeContent, 0, NewSC, 0, SA.StrokeLength);

			System.arraycopy(UCS, 0, NewSC, SA.StrokeLength, StrokeCount);

			SA.StrokeContent = null;
			System.gc();
			SA.StrokeContent = NewSC;
			SA.StrokeLength += StrokeCount;
			/* StrokeLength + StrokeSectionSize */
			SA.StrokeSectionSize = 68 + SA.StrokeLength;
			UCSCollection.set(StrokeCount - 1, SA);
			StrokeIndex = (SA.StrokeLength / StrokeCount) - 1;
		}

		UCS = null;

		DA = (DataArea) DataCollection[Index].get(StrokeCount - 1);
		int UsedCount = 0, UsedSectionSize = 0;

		boolean isAlign = false;

		for (int i = 0; i < DA.DataSectionSize; ) {
			UsedSectionSize = FU.BytesToInt(DA.Content, i, 4, true);
			if (StrokeIndex == UsedCount) {
				isAlign = true;
				break;
			}

			if ((i = i + 4 + UsedSectionSize) < DA.DataSectionSize) {
				UsedCount++;
				continue;
			} else {
				if (!StrokeisFound)
					UsedCount += 1;
				break;
			}
		}

		if (!isAlign) {
			if (StrokeIndex >= UsedCount) {
				byte[] NewData = new byte[DA.DataSectionSize + (StrokeIndex - UsedCount) * 7];
				byte[] ZeroData = {3, 0, 0, 0, 0, 1, 0};
				if (DA.DataSectionSize != 0)
					System.arraycopy(DA.Content, 0, NewData, 0, DA.DataSectionSize);

				for (int i = 0; i < StrokeIndex - UsedCount; i++)
					System.arraycopy(ZeroData, 0, NewData, DA.DataSectionSize + i * ZeroData.length, ZeroData.length);

				DA.DataSectionSize += ((StrokeIndex - UsedCount) * ZeroData.length);
				DA.CurrSectionSize += ((StrokeIndex - UsedCount) * ZeroData.length);
				TotalLength[Index] += ((StrokeIndex - UsedCount) * ZeroData.length);

				if (StrokeIndex != UsedCount)
				{
					DA.Content = null;
					DA.Content = NewData;
				}
				ZeroData = null;
			}
		}

		int DataLenPart1 = -1;

		boolean AddNewData = true;
		if (StrokeisFound && DA.Content != null && DA.DataSectionSize > 0 && StrokeIndex >= 0) {
			DataisFound = false;

			int SectSize = 0, Count = 0;

			for (int k = 0; k < DA.DataSectionSize; ) {
				SectSize = FU.BytesToInt(DA.Content, k, 4, true);
				if (StrokeIndex == Count) {
					String[] strData = new String(DA.Content, k + 5, SectSize - 1).split("\\u0000");
					for (int l = 0; l < strData.length; l++) {
						if (strData[l].equals(Stroke)) {
							DataisFound = true;
							break;
						}
					}
					DataLenPart1 = k;
					strData = null;
					break;
				} else if ((k = k + 4 + SectSize) < DA.DataSectionSize) {
					Count++;
					continue;
				} else
					break;
			}

			if (DataisFound)
				AddNewData = false;
			else {
				if (DataLenPart1 >= 0) {//Add

					byte[] NewData = new byte[DA.DataSectionSize + Stroke.length() + 1];//1 = Null Chars
					boolean EmptyData = false;
					if (DA.Content[DataLenPart1 + SectSize + 1] == 0 &&
							DA.Content[DataLenPart1 + SectSize + 2] == 1 &&
							DA.Content[DataLenPart1 + SectSize + 3] == 0) {
						EmptyData = true;
						SectSize -= 2;
					}

					System.arraycopy(DA.Content, 0, NewData, 0, DataLenPart1 + SectSize + 4);
					System.arraycopy(Stroke.getBytes(), 0, NewData, DataLenPart1 + SectSize + 4, Stroke.length());
					System.arraycopy(DA.Content, DataLenPart1 + SectSize + 4, NewData, DataLenPart1 + Stroke.length() + SectSize + 5, DA.DataSectionSize - DataLenPart1 - SectSize - 4);
					SectSize = SectSize + Stroke.length() + 1;//1 = Null Chars
					if (EmptyData)
						SectSize += 2;

					System.arraycopy(FU.IntToBytes(SectSize, 4, true), 0, NewData, DataLenPart1, 4);
					DA.Content = null;
					DA.Content = NewData;
					DA.DataSectionSize += Stroke.length() + 1;//1 = NULL Chars
					DA.CurrSectionSize += Stroke.length() + 1;
					DataCollection[Index].set(StrokeCount - 1, DA);
					TotalLength[Index] += Stroke.length() + 1;//1 = NULL CHARS
					Header_FileSize(Header);
					DataisFound = true;
					NewData = null;
					AddNewData = false;
				}
			}
		}


		if (AddNewData) {
			byte[] NewData = new byte[DA.DataSectionSize + Stroke.length() + 6];

			if (DA.DataSectionSize != 0)
				System.arraycopy(DA.Content, 0, NewData, 0, DA.DataSectionSize);

			System.arraycopy(Stroke.getBytes(), 0, NewData, DA.DataSectionSize + 5, Stroke.length());
			System.arraycopy(FU.IntToBytes(Stroke.length() + 2, 4, true), 0, NewData, DA.DataSectionSize, 4);//2 = Type + NullChars
			DA.Content = null;
			DA.Content = NewData;
			DA.DataSectionSize += Stroke.length() + 6;//6 = SectionLen(4) + Type(1) + NullChars(1)
			DA.CurrSectionSize += Stroke.length() + 6;
			DataCollection[Index].set(StrokeCount - 1, DA);
			TotalLength[Index] += Stroke.length() + 6;
			Header_FileSize(Header);
			NewData = null;
		}

		return true;
	}


	public boolean SaveTable() {
		RandomAccessFile RAF = null;
		StrokeArea SA = null;
		DataArea DA = null;
		byte[] TmpArray;

		if (Filename == null || Filename.length() == 0)
			return false;

		try {
			if (new File(Filename).exists())
				new File(Filename).delete();
			RAF = new RandomAccessFile(Filename, "rw");
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		try {
			RAF.write(Header);

			for (int i = 0; i < UCSCollection.size(); i++) {
				SA = (StrokeArea) UCSCollection.get(i);
				TmpArray = FU.IntToBytes(SA.StrokeSectionSize, 4, true);
				RAF.write(TmpArray);
				TmpArray = FU.IntToBytes(SA.StrokeLength, 4, true);
				RAF.write(TmpArray);
				if (SA.StrokeContent != null)
					RAF.write(SA.StrokeContent);
				RAF.write(SA.Spare);
			}

			for (int i = 0; i < DataCollection.length; i++) {
				for (int j = 0; j < DataCollection[i].size(); j++) {
					DA = (DataArea) DataCollection[i].get(j);

					TmpArray = FU.IntToBytes(DA.CurrSectionSize, 4, true);
					RAF.write(TmpArray);
					TmpArray = FU.IntToBytes(DA.DataSectionSize, 4, true);
					RAF.write(TmpArray);
					if (DA.DataSectionSize != 0)
						RAF.write(DA.Content);
					RAF.write(DA.Spare);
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

			for (int i = 0; i < DataCollection.length; i++) {
				for (int j = 0; j < DataCollection[i].size(); j++) {
					DA = (DataArea) DataCollection[i].get(j);
					DA.Content = null;
					DA.Spare = null;
					DA = null;
					DataCollection[i].set(j, DA);
				}
				DataCollection[i].clear();
			}
			//Read the saved file back, so more data can be added and saved
			Init();
			LoadAttrFile(Filename);
		} catch (Exception ex) {
			ex.printStackTrace();
			FU.CloseStream(RAF);
			RAF = null;
			return false;
		}
		RAF = null;

		return true;
	}


	private StrokeArea InitNewStrokeSection() {
		StrokeArea AreaStroke = new StrokeArea();
		AreaStroke.StrokeSectionSize = 68;
		return AreaStroke;
	}

	private DataArea InitNewDataSection() {
		DataArea AreaData = new DataArea();
		AreaData.CurrSectionSize = 68;
		return AreaData;
	}


	private StringBuffer[] AttrStrokes = new StringBuffer[254];
	{
		for (int i = 0; i < AttrStrokes.length; i++)
			AttrStrokes[i] = new StringBuffer();
	}

}
