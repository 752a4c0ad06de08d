package org.seldeno.TBL_API3.IMEUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

public class CMEX_Tbl {
    FileUtil FU;

    //檔頭
    byte Header[] = new byte[32];           //0~31 32Bytes
    int FileSize;
    int Version;
    byte KeyWidth;
    int KeyAreaSize;
    int DataAreaSize;
    byte Spare[] = new byte[15];

    //表區
    ArrayList StrokeCollection = new ArrayList();
    ArrayList DataCollection = new ArrayList();

    private int IME_ID;

    private String Filename = null;

    //建構子
    public CMEX_Tbl() {
        FU = new FileUtil();
    }

    private void Init() {
        Arrays.fill(Header, (byte) 0);
        StrokeCollection = new ArrayList();
        DataCollection = new ArrayList();
        FileSize = 0;
        KeyWidth = 0;
        KeyAreaSize = 0;
        DataAreaSize = 0;
        Version = 1;
    }

    public boolean OpenTableFile(String TBLFilename, int IME_TYPE_ID) {
        IME_ID = 0;
        if (IME_TYPE_ID <= 25) {
            return false;
        }
        if (TBLFilename == null || TBLFilename.length() == 0) {
            return false;
        }
        Filename = TBLFilename;

        IME_ID = IME_TYPE_ID;

        Init();

        LoadTbl(Filename);
        return true;
    }

    private void LoadTbl(String InFilename) {
        byte IME_Tbl[] = FU.ReadAllBytes(InFilename);
        if (IME_Tbl == null || IME_Tbl.length < 32) {
            return;
        }

        //Bytes 0~31 32Bytes
        //檔頭 Len=32
        System.arraycopy(IME_Tbl, 0, Header, 0, 32);

        //檔頭(Index) 0~3 4Bytes
        //檔案長度
        FileSize = FU.BytesToInt(IME_Tbl, 0, 4, true);

        //檔頭(Index) 4~7 4Bytes
        //檔案格式
        Version = FU.BytesToInt(IME_Tbl, 4, 4, true);

        //檔頭(index) 8 1Bytes
        //倉頡碼最大長度
        KeyWidth = IME_Tbl[8];

        //檔頭(Index) 9~12 4Bytes
        //倉頡碼區長度
        KeyAreaSize = FU.BytesToInt(IME_Tbl, 9, 4, true);

        //檔頭(Index) 13~16 4Bytes
        //資料區長度
        DataAreaSize = FU.BytesToInt(IME_Tbl, 13, 4, true);

        //Bytes 17~31
        //預留空間
        System.arraycopy(IME_Tbl, 17, Spare, 0, 15);

        //表區塊
        int Pos = 32;
        //CJ Area
        for (int i = 0; i < KeyWidth; i++) {
            if (Pos < 0 || Pos > IME_Tbl.length - 8) {
                return;
            }
            StrokeArea SA = new StrokeArea();

            //CJ Section Index 0~3 4Bytes
            //倉頡區塊單一大小
            SA.StrokeSectionSize = FU.BytesToInt(IME_Tbl, Pos, 4, true);

            //CJ Section Index 4~7 4Bytes
            //倉頡碼長度
            SA.StrokeLength = FU.BytesToInt(IME_Tbl, Pos + 4, 4, true);

            if (SA.StrokeLength < 0 || SA.StrokeLength > IME_Tbl.length - Pos - 8) {
                return;
            }

            if (SA.StrokeLength != 0) {
                SA.StrokeContent = new byte[SA.StrokeLength];

                //CJ Section Index 8 To 8+StrokeLength-1
                //倉頡碼
                System.arraycopy(IME_Tbl, Pos + 8, SA.StrokeContent, 0, SA.StrokeLength);
            }

            Pos += 72 + SA.StrokeLength;
            StrokeCollection.add(SA);


        }

        //Data Area
        for (int i = 0; i < KeyWidth; i++) {
            if (Pos < 0 || Pos > IME_Tbl.length - 8) {
                return;
            }
            DataArea DA = new DataArea();

            //Data Section Index 0~3 4Bytes
            //資料區塊單一大小
            DA.CurrSectionSize = FU.BytesToInt(IME_Tbl, Pos, 4, true);

            //Data Section Index 4~7 4Bytes
            //資料區實際佔用長度
            DA.DataSectionSize = FU.BytesToInt(IME_Tbl, Pos + 4, 4, true);

            Pos += 8;
            if (DA.DataSectionSize < 0 || DA.DataSectionSize > IME_Tbl.length - Pos) {
                return;
            }
            if (DA.DataSectionSize != 0) {
                DA.Content = new byte[DA.DataSectionSize];

                //Data Section Index 8 To 8+DataSectionSize-1
                //資料
                System.arraycopy(IME_Tbl, Pos, DA.Content, 0, DA.DataSectionSize);
            }

            Pos += DA.CurrSectionSize - 4;
            DataCollection.add(DA);

        }

    }

    void ChangeHeader(byte TblHeader[]) {
        if (TblHeader == null) {
            TblHeader = new byte[32];
        }
        byte TmpArray[];
        FileSize = 32 + KeyAreaSize + DataAreaSize;
        System.arraycopy(FU.IntToBytes(FileSize, 4, true), 0, TblHeader, 0, 4);
//創建表檔
        TblHeader[4] = 1;
        TblHeader[8] = KeyWidth;
        TmpArray = FU.IntToBytes(KeyAreaSize, 4, true);
        System.arraycopy(TmpArray, 0, TblHeader, 9, 4);
        TmpArray = FU.IntToBytes(DataAreaSize, 4, true);
        System.arraycopy(TmpArray, 0, TblHeader, 13, 4);
        System.arraycopy(Spare, 0, TblHeader, 17, 15);
    }

    //PublicFunction
    public boolean AddStroke(String Stroke, int UCSAddr) {
        String SurrogatePair;
        if (UCSAddr >= 0x10000 && UCSAddr <= 0x10FFFF) {
            long Hi = (UCSAddr - 0x10000) / 1024 + 0xD800;
            long Lo = (UCSAddr - 0x10000) % 1024 + 0xDC00;
            SurrogatePair = Long.toHexString(Hi) + Long.toHexString(Lo);
        } else {
            SurrogatePair = Integer.toHexString(UCSAddr);
        }
        return AddStroke(Stroke, SurrogatePair);
    }

    public boolean AddStroke(String Stroke, String SurrogatePair) {

        int StrokeCount = Stroke.trim().length();
        String Ime = Stroke.trim().toLowerCase();
        String Data = SurrogatePair.trim().toUpperCase();
        StrokeArea SA = null;
        DataArea DA = null;

        if (Ime.length() == 0 || Data.length() == 0) {
            return false;
        }

        //若筆劃長度大於檔頭記錄碼長則變更為新的長度
        if (StrokeCount > KeyWidth)
            KeyWidth = (byte) StrokeCount;

        //IME_ID 為 30 時, 首碼為 3、4、6、7 者將首碼移至最後
        if (IME_ID == 30 && (Ime.charAt(0) == '3' || Ime.charAt(0) == '4' || Ime.charAt(0) == '6' || Ime.charAt(0) == '7') && Ime.length() > 1) {
            Ime = Ime.substring(1) + Ime.substring(0, 1);
        }

        //若數列尚未有這個例碼則建立之
        if (StrokeCollection.size() < StrokeCount) {
            int StrokeIndex = StrokeCollection.size();

            for (int i = StrokeIndex; i < StrokeCount; i++) {
                SA = InitNewStrokeSection();
                KeyAreaSize += 72;
                StrokeCollection.add(SA);
            }
        }

        if (DataCollection.size() < StrokeCount) {
            int StrokeIndex = DataCollection.size();

            for (int i = StrokeIndex; i < StrokeCount; i++) {
                DA = InitNewDataSection();
                DataAreaSize += 72;
                DataCollection.add(DA);
            }
        }

        SA = (StrokeArea) StrokeCollection.get(StrokeCount - 1);

        //判斷筆劃是否重複,如果此例碼並未存在則會自動新增至筆劃區段
        boolean StrokeisFound = false;
        int i;
        int StrokeIndex = 0;                                     //此例碼的筆劃碼於此例碼長度之Index
        byte[] bStroke = Ime.getBytes();
        byte[] CmpSrc = new byte[StrokeCount];
        for (i = 0; i < SA.StrokeLength; i += StrokeCount) {
            System.arraycopy(SA.StrokeContent, i, CmpSrc, 0, StrokeCount);
            if (Arrays.equals(CmpSrc, bStroke)) {
                StrokeisFound = true;
                StrokeIndex = i / StrokeCount;
                break;
            }
        }
        CmpSrc = null;
        //筆劃不存在時,將其附加至此長度之筆劃區結尾
        if (!StrokeisFound) {
            byte NewSC[] = new byte[SA.StrokeLength + StrokeCount];

            if (SA.StrokeContent != null)
                System.arraycopy(SA.StrokeContent, 0, NewSC, 0, SA.StrokeLength);

            System.arraycopy(bStroke, 0, NewSC, SA.StrokeLength, StrokeCount);

            SA.StrokeContent = null;

            System.gc();
            SA.StrokeContent = NewSC;
            SA.StrokeLength += StrokeCount;
            SA.StrokeSectionSize = 68 + SA.StrokeLength;
            StrokeCollection.set(StrokeCount - 1, SA);
            KeyAreaSize += StrokeCount;
        }
        bStroke = null;

        DA = (DataArea) DataCollection.get(StrokeCount - 1);

//判斷此數據是否已存在，若已存在則丟棄不存數據
        int DataLenPart1 = 0;
        int SectSize = 0;
        if (StrokeisFound) {
            boolean DataisFound = false;

            int Count = 0;
            for (i = 0; i < DA.DataSectionSize; ) {
                SectSize = FU.BytesToInt(DA.Content, i, 2, true);
                if (StrokeIndex == Count) {
                    String strData[] = new String(DA.Content, i + 3, SectSize - 1).split("\\u0000");
                    for (int l = 0; l < strData.length; l++) {
                        if (strData[l].equals(Data)) {
                            DataisFound = true;
                            break;
                        }
                    }
                    DataLenPart1 = i;
                    strData = null;
                    break;
                }
                i += SectSize + 2;
                Count++;
            }

            if (!DataisFound) {
                //若此筆資料並未存在,則將此新資料接在此筆劃內容結尾之後
                byte NewData[] = new byte[DA.DataSectionSize + Data.length() + 1];
                System.arraycopy(DA.Content, 0, NewData, 0, DataLenPart1 + SectSize + 2);
                System.arraycopy(Data.getBytes(), 0, NewData, DataLenPart1 + SectSize + 2, Data.length());
                System.arraycopy(DA.Content, DataLenPart1 + SectSize + 2, NewData, DataLenPart1 + Data.length() + SectSize + 3, DA.DataSectionSize - DataLenPart1 - SectSize - 2);

                //將數據量2Bytes 數據長度 設定,新的長度為原來長度加上新內容長度
                SectSize += Data.length() + 1;
                System.arraycopy(FU.IntToBytes(SectSize, 2, true), 0, NewData, DataLenPart1, 2);

                DA.Content = null;

                DA.Content = NewData;
                DA.DataSectionSize += Data.length() + 1;
                DA.CurrSectionSize += Data.length() + 1;
                DataCollection.set(StrokeCount - 1, DA);
                DataAreaSize += Data.length() + 1;

                ChangeHeader(Header);
                NewData = null;
            }
            return true;
        }

        //如果此筆劃碼資料區沒有此數據，則直接將此數據寫入資料區內容結尾
        byte NewData[] = new byte[DA.DataSectionSize + Data.length() + 4];
        if (DA.DataSectionSize != 0)
            System.arraycopy(DA.Content, 0, NewData, 0, DA.DataSectionSize);
        System.arraycopy(Data.getBytes(), 0, NewData, DA.DataSectionSize + 3, Data.length());
        System.arraycopy(FU.IntToBytes(Data.length() + 2, 2, true), 0, NewData, DA.DataSectionSize, 2);

        DA.Content = null;
        DA.Content = NewData;

        DA.DataSectionSize += Data.length() + 4;
        DA.CurrSectionSize += Data.length() + 4;
        DataAreaSize += Data.length() + 4;
        DataCollection.set(StrokeCount - 1, DA);

        ChangeHeader(Header);
        NewData = null;

        return true;
    }

    public boolean SaveTable() {
        RandomAccessFile RAF = null;
        StrokeArea SA = null;
        DataArea DA = null;

        if (Filename == null || Filename.length() == 0) {
            return false;
        }
        byte TmpArray[];
        try {
            if ((new File(Filename)).exists()) {
                (new File(Filename)).delete();
            }
            RAF = new RandomAccessFile(Filename, "rw");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        try {
            RAF.write(Header);

            for (int i = 0; i < StrokeCollection.size(); i++) {
                SA = (StrokeArea) StrokeCollection.get(i);
                TmpArray = FU.IntToBytes(SA.StrokeSectionSize, 4, true);
                RAF.write(TmpArray);

                TmpArray = FU.IntToBytes(SA.StrokeLength, 4, true);
                RAF.write(TmpArray);
                if (SA.StrokeContent != null)
                    RAF.write(SA.StrokeContent);
                RAF.write(SA.Spare);
            }

            for (int i = 0; i < DataCollection.size(); i++) {
                DA = (DataArea) DataCollection.get(i);
                TmpArray = FU.IntToBytes(DA.CurrSectionSize, 4, true);
                RAF.write(TmpArray);

                TmpArray = FU.IntToBytes(DA.DataSectionSize, 4, true);
                RAF.write(TmpArray);

                if (DA.DataSectionSize != 0)
                    RAF.write(DA.Content);

                RAF.write(DA.Spare);
            }

//資料寫入結束後，釋放所有參考至記憶體之資料
            RAF.close();
            for (int i = 0; i < StrokeCollection.size(); i++) {
                SA = (StrokeArea) StrokeCollection.get(i);
                SA.StrokeContent = null;
                SA.Spare = null;
                SA = null;
                StrokeCollection.set(i, SA);
            }
            StrokeCollection.clear();
            StrokeCollection = null;

            for (int i = 0; i < DataCollection.size(); i++) {
                DA = (DataArea) DataCollection.get(i);
                DA.Content = null;
                DA.Spare = null;
                DA = null;
                DataCollection.set(i, DA);
            }
            DataCollection.clear();
            DataCollection = null;
            //再讀回存好的檔案, 表格可繼續建檔與存檔
            Init();
            LoadTbl(Filename);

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

        //附帶初始化 筆畫區
        AreaStroke.StrokeSectionSize = 68;

        return AreaStroke;
    }

    private DataArea InitNewDataSection() {
        DataArea AreaData = new DataArea();

        //附帶初始化 資料區
        AreaData.CurrSectionSize = 68;

        return AreaData;
    }

    private class StrokeArea {
        int StrokeSectionSize;
        int StrokeLength = 0;
        byte StrokeContent[];
        byte Spare[] = new byte[64];
    }

    private class DataArea {
        int CurrSectionSize;
        int DataSectionSize = 0;
        byte Content[];
        byte Spare[] = new byte[64];
    }
}
