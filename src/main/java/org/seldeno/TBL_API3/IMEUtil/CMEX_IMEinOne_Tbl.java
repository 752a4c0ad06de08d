/*
 * Reads, edits and writes a binary input-method table: a 768-byte header, then one key section and
 * one data section for each key length. OpenTableFile records the file name and loads any existing
 * file into the header image and two section lists. The setters change a field and patch the
 * matching header bytes. AddStroke appends key/character pairs and keeps running size totals.
 * SaveTable writes everything back and reloads the file. List index k serves keys of length k+1,
 * and the n-th data entry of a data section belongs to the n-th key of the stroke section at the
 * same index.
 */
package org.seldeno.TBL_API3.IMEUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 本類包含建立全字庫IME表格的全部功能, 其中包括所有資料欄號與說明
 *
 */
public class CMEX_IMEinOne_Tbl {

    FileUtil FU;
    /**
     * Header byte layout: 0–19 title, 20–39 five 4-byte ints (version, file size, key area, data
     * area, serial), 40–99 name (30 two-byte chars), 100–159 author, 160–165 flag and width bytes,
     * 166–265 input chars, 266–465 prompt chars (100 two-byte chars), 466–565 commit keys, 566–665
     * end keys, 666–670 attribute indexes, 671 VK flag, 672–767 spare.
     */
    private static int HeaderLen = 768;
    /**
     * 多元多用途 IME 輸入表格, 檔案特徵值
     */
    private static String HeadTitle = "Table_Phrase_Library";
    /**
     * In-memory image of the 768 header bytes that SaveTable writes unchanged; every setter
     * patches its own bytes here as well as its field.
     */
    byte[] Header;
    byte[] Title = HeadTitle.getBytes();
    /**
     * 輸入表格的版本
     */
    int Version;
    /**
     * 表格檔案的大小(位元組單位)
     */
    int FileSize;
    /**
     * 按鍵區域的大小(位元組單位)
     */
    int KeyAreaSize;
    /**
     * 資料區域的大小(位元組單位)
     */
    int DataAreaSize;
    /**
     * 輸入表格的製作序號
     */
    int SerialNumber;
    /**
     * 輸入法名稱字串
     */
    String IME_Name;
    /**
     * 輸入表格到作者
     */
    String Table_Author;
    /**
     * 是否為自動選詞輸入法
     */
    boolean AUTO_SELECT;
    /**
     * 預設輸入全型標點符號
     */
    boolean DEF_FULL_WIDTH_PUNCT;
    /**
     * 預設輸入全型英數字
     */
    boolean DEF_FULL_WIDTH_LETTER;
    /**
     * 輸入碼長度不足時的預設填補字元
     */
    byte PADDING_CHAR;
    /**
     * 輸入法使用的最大輸入碼長度值
     */
    byte KeyWidth;
    /**
     * 是否為自動連詞輸入法
     */
    boolean AUTO_COMPOSITE;
    /**
     * 輸入法所有合法的輸入字元全集合, 最大不超過 100 個字元
     */
    String INPUT_CHARS;
    /**
     * 可直接顯示於 Bopomofo 注音的漢字集合, 最大不超過 100 個字元
     */
    String CHINESE_CHARS;
    /**
     * 此輸入法的各選字用鍵, 最大不超過 100 個字元
     */
    String COMMIT_KEYS;
    /**
     * 此輸入法使用注音組字鍵時, 需要能夠顯示注音的字鍵
     */
    String KEY_END_CHARS;
    /**
     * 本欄位用於指出此輸入法的注音資料表. 本欄位將記錄 1~5 個注音資料表的索引號
     */
    byte[] AttributeIndex;
    /**
     * 本欄位用於指示與攜型設備功能鍵重疊的按鍵組合, 預設內容為 no, 此值為 yes 時, VK0+VK9 將不會觸發任何組字
     */
    boolean NoProcessVK0_VK9;
    /**
     * The 96 reserved header bytes at 672–767, kept so that a load followed by a save preserves
     * them.
     */
    byte[] Spare;
    /**
     * Element k is a StrokeArea holding every key of length k+1 packed end to end.
     */
    ArrayList StrokeCollection;
    /**
     * Parallel to StrokeCollection: element k holds the character entries for the keys stored in
     * stroke section k.
     */
    ArrayList DataCollection;

    /**
     * Set only by OpenTableFile; SaveTable refuses to run while it is null or empty.
     */
    private String Filename = null;

    /**
     * Does not call Init, so every field keeps its Java default until OpenTableFile resets it and
     * loads the file.
     */
    public CMEX_IMEinOne_Tbl() {
        Header = new byte[HeaderLen];
        AttributeIndex = new byte[5];
        Spare = new byte[96];
        StrokeCollection = new ArrayList();
        DataCollection = new ArrayList();
        FU = new FileUtil();
    }

    /**
     * Clears the header image and all fields, and replaces both section lists with new empty
     * lists, so that nothing from an earlier table survives into the next load.
     */
    private void Init() {
        Arrays.fill(Header, (byte) 0);

        StrokeCollection = new ArrayList();
        DataCollection = new ArrayList();

        Version = 1;
        FileSize = 0;
        KeyAreaSize = 0;
        DataAreaSize = 0;
        SerialNumber = 0;

        IME_Name = "";
        Table_Author = "";

        AUTO_SELECT = false;
        DEF_FULL_WIDTH_PUNCT = false;
        DEF_FULL_WIDTH_LETTER = false;
        PADDING_CHAR = 0;
        KeyWidth = 0;
        AUTO_COMPOSITE = false;

        INPUT_CHARS = "";
        CHINESE_CHARS = "";
        COMMIT_KEYS = "";
        KEY_END_CHARS = "";

        NoProcessVK0_VK9 = false;
        Arrays.fill(AttributeIndex, (byte) 0);
        Arrays.fill(Spare, (byte) 0);
    }

    /**
     * The return value reflects only the name check: a missing, short or mistitled file still
     * returns true and leaves an empty, freshly initialised table that AddStroke and SaveTable can
     * build on.
     */
    public boolean OpenTableFile(String TBLFilename) {
        if (TBLFilename == null || TBLFilename.length() == 0) {
            return false;
        }
        Filename = TBLFilename;
        Init();
        LoadTbl(TBLFilename);

        return true;
    }

    private void LoadTbl(String InFilename) {
        // Any failure in the checks below returns silently, and the table keeps whatever Init and
        // the sections read so far produced.
        byte[] IME_Tbl = FU.ReadAllBytes(InFilename);
        String TblKeyWord = "";
        int Pos = 0;
        if ((IME_Tbl == null) || (IME_Tbl.length < HeaderLen)) {
            return;
        }

        // The 20-byte title at offset 0 must equal HeadTitle exactly; otherwise the file is
        // ignored.
        TblKeyWord = new String(IME_Tbl, 0, 20);
        if (!TblKeyWord.equals(HeadTitle)) {
            return;
        }

        System.arraycopy(IME_Tbl, 0, Header, 0, HeaderLen);
        Version = FU.BytesToInt(IME_Tbl, 20, 4, true);
        FileSize = FU.BytesToInt(IME_Tbl, 24, 4, true);
        KeyAreaSize = FU.BytesToInt(IME_Tbl, 28, 4, true);
        DataAreaSize = FU.BytesToInt(IME_Tbl, 32, 4, true);
        SerialNumber = FU.BytesToInt(IME_Tbl, 36, 4, true);

        char ch;
        StringBuffer Author = new StringBuffer();
        StringBuffer imeName = new StringBuffer();
        // i runs 0, 2, …, 58, reading 30 two-byte code units for the name (40–99) and for the
        // author (100–159); zero units are dropped wherever they occur rather than ending the
        // string.
        for (int i = 0; i < (15 * 4); i += 2) {
            ch = (char) FU.BytesToInt(IME_Tbl, (40 + i), 2, true);
            if (ch != 0) {
                imeName.append(ch);
            }
            ch = (char) FU.BytesToInt(IME_Tbl, (100 + i), 2, true);
            if (ch != 0) {
                Author.append(ch);
            }
        }

        IME_Name = imeName.toString();
        Table_Author = Author.toString();
        AUTO_SELECT = (IME_Tbl[160] == 0 ? false : true);
        DEF_FULL_WIDTH_PUNCT = (IME_Tbl[161] == 0 ? false : true);
        DEF_FULL_WIDTH_LETTER = (IME_Tbl[162] == 0 ? false : true);
        PADDING_CHAR = IME_Tbl[163];
        KeyWidth = IME_Tbl[164];
        AUTO_COMPOSITE = (IME_Tbl[165] == 0 ? false : true);

        // The name and author buffers are reused: input chars and commit/end keys are one byte
        // each, cast straight to char, while the prompt chars at 266 are two bytes each.
        imeName.setLength(0);
        Author.setLength(0);
        StringBuffer Commit = new StringBuffer();
        StringBuffer KeyEnd = new StringBuffer();

        for (int i = 0; i < 100; i++) {
            if (IME_Tbl[166 + i] != 0) {
                imeName.append((char) IME_Tbl[166 + i]);
            }

            ch = (char) FU.BytesToInt(IME_Tbl, 266 + (i * 2), 2, true);
            if (ch != 0) {
                Author.append(ch);
            }

            if (IME_Tbl[466 + i] != 0) {
                Commit.append((char) IME_Tbl[466 + i]);
            }

            if (IME_Tbl[566 + i] != 0) {
                KeyEnd.append((char) IME_Tbl[566 + i]);
            }
        }

        INPUT_CHARS = imeName.toString();
        CHINESE_CHARS = Author.toString();
        COMMIT_KEYS = Commit.toString();
        KEY_END_CHARS = KeyEnd.toString();

        for (int i = 0; i < 5; i++) {
            AttributeIndex[i] = IME_Tbl[666 + i];
        }
        NoProcessVK0_VK9 = (IME_Tbl[671] == 0 ? false : true);
        System.arraycopy(IME_Tbl, 672, Spare, 0, 96);

        imeName = null;
        Author = null;
        Commit = null;
        KeyEnd = null;

        // The stroke sections start straight after the header, one per key length up to KeyWidth;
        // a negative KeyWidth byte runs no iterations.
        Pos = HeaderLen;
        for (int i = 0; i < KeyWidth; i++) {
            StrokeArea SA = new StrokeArea();

            // Guarantees that the 8-byte size/length prefix lies inside the file; a truncated file
            // stops loading here and keeps the sections already added.
            if (Pos < 0 || Pos > IME_Tbl.length - 8) {
                return;
            }
            SA.StrokeSectionSize = FU.BytesToInt(IME_Tbl, Pos, 4, true);
            SA.StrokeLength = FU.BytesToInt(IME_Tbl, Pos + 4, 4, true);
            if (SA.StrokeLength < 0 || SA.StrokeLength > IME_Tbl.length - Pos - 8) {
                return;
            }
            if (SA.StrokeLength != 0) {
                SA.StrokeContent = new byte[SA.StrokeLength];
                System.arraycopy(IME_Tbl, Pos + 8, SA.StrokeContent, 0, SA.StrokeLength);
            }
            // Skips the prefix, the content and the 64 spare bytes; SA.Spare keeps its zeros, so a
            // later save writes zeros there.
            Pos += 8 + SA.StrokeLength + 64;
            StrokeCollection.add(SA);
        }

        for (int i = 0; i < KeyWidth; i++) {
            DataArea DA = new DataArea();

            if (Pos < 0 || Pos > IME_Tbl.length - 8) {
                return;
            }
            // CurrSectionSize equals 4 + DataSectionSize + 64, covering the length field, the
            // content and the spare bytes.
            DA.CurrSectionSize = FU.BytesToInt(IME_Tbl, Pos, 4, true);
            DA.DataSectionSize = FU.BytesToInt(IME_Tbl, Pos + 4, 4, true);
            Pos += 8;
            if (DA.DataSectionSize < 0 || DA.DataSectionSize > IME_Tbl.length - Pos) {
                return;
            }

            if (DA.DataSectionSize != 0) {
                DA.Content = new byte[DA.DataSectionSize];
                System.arraycopy(IME_Tbl, Pos, DA.Content, 0, DA.DataSectionSize);
            }

            // Pos already sits past the 8-byte prefix, so adding CurrSectionSize - 4 skips the
            // content and the spare; for example, 7 content bytes give CurrSectionSize 75 and an
            // advance of 71.
            Pos += DA.CurrSectionSize - 4;
            DataCollection.add(DA);
        }
    }

    private void Header_IMEName(byte[] TblHeader) {
        if (TblHeader == null) {
            TblHeader = new byte[HeaderLen];
        }

        // Writes one two-byte code unit per char at 40 + 2i. For example, a 7-char name fills
        // bytes 40–53, and 54–99 are zeroed so that a shorter name leaves no tail from a longer
        // one.
        char[] ch = IME_Name.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            byte[] TmpArray = FU.IntToBytes(ch[i], 2, true);
            System.arraycopy(TmpArray, 0, TblHeader, 40 + (i * 2), 2);
            // Stops after the 30th char (i = 29) so that writing never passes byte 99 into the
            // author field.
            if (i == 29) {
                break;
            }
        }

        if (ch.length < 30) {
            Arrays.fill(TblHeader, 40 + (ch.length * 2), 100, (byte) 0);
        }
    }

    private void Header_Author(byte[] TblHeader) {
        // Same scheme as the name, at bytes 100–159, capped at 30 chars with zero fill.
        char[] ch = Table_Author.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            byte[] TmpArray = FU.IntToBytes(ch[i], 2, true);
            System.arraycopy(TmpArray, 0, TblHeader, 100 + (i * 2), 2);
            if (i == 29) {
                break;
            }
        }

        if (ch.length < 30) {
            Arrays.fill(TblHeader, 100 + (ch.length * 2), 160, (byte) 0);
        }
    }

    private void Header_InputChar(byte[] TblHeader) {
        // getBytes uses the platform default charset; at most 100 bytes are copied to 166–265, and
        // the rest of that range is zeroed.
        byte[] TmpArray = INPUT_CHARS.getBytes();
        System.arraycopy(TmpArray, 0, TblHeader, 166, ((TmpArray.length > 100) ? 100 : TmpArray.length));
        if (TmpArray.length < 100) {
            Arrays.fill(TblHeader, 166 + TmpArray.length, 266, (byte) 0);
        }
    }

    private void Header_PromptChar(byte[] TblHeader) {
        // Stores up to 100 chars as two-byte units at 266–465, the same range LoadTbl reads back
        // as CHINESE_CHARS.
        char[] ch = CHINESE_CHARS.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            byte[] TmpArray = FU.IntToBytes(ch[i], 2, true);
            System.arraycopy(TmpArray, 0, TblHeader, 266 + (i * 2), 2);
            if (i == 99) {
                break;
            }
        }

        if (ch.length < 100) {
            Arrays.fill(TblHeader, 266 + (ch.length * 2), 466, (byte) 0);
        }
    }

    private void Header_CommitKey(byte[] TblHeader) {
        byte[] TmpArray = COMMIT_KEYS.getBytes();
        System.arraycopy(TmpArray, 0, TblHeader, 466, ((TmpArray.length > 100) ? 100 : TmpArray.length));
        if (TmpArray.length < 100) {
            Arrays.fill(TblHeader, 466 + TmpArray.length, 566, (byte) 0);
        }
    }

    private void Header_EndChar(byte[] TblHeader) {
        byte[] TmpArray = KEY_END_CHARS.getBytes();
        System.arraycopy(TmpArray, 0, TblHeader, 566, ((TmpArray.length > 100) ? 100 : TmpArray.length));
        if (TmpArray.length < 100) {
            Arrays.fill(TblHeader, 566 + TmpArray.length, 666, (byte) 0);
        }
    }

    private void Header_FileSize(byte[] Head) {
        if (Head == null) {
            Head = new byte[HeaderLen];
        }

        // Writes the title and sets byte 20 to 1. Setters that call this method therefore stamp a
        // header that Init left all zero, and setters that do not call it leave the title unset.
        System.arraycopy(HeadTitle.getBytes(), 0, Head, 0, HeadTitle.length());
        Head[20] = 0x01;

        // Recomputed from running totals. For example, one key "ab" with a BMP char creates
        // sections for lengths 1 and 2: key area 72 + 74 = 146 and data area 72 + 80 = 152, so
        // FileSize is 768 + 146 + 152 = 1066.
        FileSize = HeaderLen + KeyAreaSize + DataAreaSize;
        System.arraycopy(FU.IntToBytes(FileSize, 4, true), 0, Head, 24, 4);

        byte[] TmpArray = FU.IntToBytes(KeyAreaSize, 4, true);
        System.arraycopy(TmpArray, 0, Head, 28, 4);
        TmpArray = FU.IntToBytes(DataAreaSize, 4, true);
        System.arraycopy(TmpArray, 0, Head, 32, 4);
    }

    private void Header_SetSerialNO(byte[] Head) {
        if (Head == null) {
            Head = new byte[HeaderLen];
        }

        byte[] TmpArray = FU.IntToBytes(SerialNumber, 4, true);
        System.arraycopy(TmpArray, 0, Head, 36, 4);
    }

    /**
     * Copies the five index bytes to 666–670 and the reserved bytes to 672–767; byte 671 is left
     * to SetVK0_VK9CompositeStatus.
     */
    private void Header_AttributeSets(byte[] Head) {
        if (Head == null) {
            Head = new byte[HeaderLen];
        }

        for (int i = 0; i < 5; i++) {
            Head[666 + i] = AttributeIndex[i];
        }

        System.arraycopy(Spare, 0, Head, 672, 96);
    }

    private void Head_KeyWidth(byte[] Head) {
        if (Head == null) {
            Head = new byte[HeaderLen];
        }

        // Kept in step with AddStroke, which raises KeyWidth so that LoadTbl reads back every
        // section.
        Head[164] = KeyWidth;
    }

    /**
     * 設定輸入法的名稱字串
     *
     * @param imeName
     */
    public void SetIMEName(String imeName) {
        IME_Name = "";
        if (imeName != null) {
            IME_Name = imeName;
        }
        Header_IMEName(Header);
        Header_FileSize(Header);
    }

    /**
     * 設定輸入法的作者字串
     *
     * @param Author
     */
    public void SetAuthor(String Author) {
        Table_Author = "";
        if (Author != null) {
            Table_Author = Author;
        }
        Header_Author(Header);
    }

    /**
     * 設定輸入法所有合法的輸入字元字串
     *
     * @param InputKeys
     */
    public void SetInputChar(String InputKeys) {
        INPUT_CHARS = "";
        if (InputKeys != null) {
            INPUT_CHARS = InputKeys;
        }
        Header_InputChar(Header);
    }

    /**
     * 設定可直接於注音區顯示的漢字集合
     *
     * @param ChineseChars
     */
    public void SetPromptChar(String ChineseChars) {
        CHINESE_CHARS = "";
        if (ChineseChars != null) {
            CHINESE_CHARS = ChineseChars;
        }
        Header_PromptChar(Header);
    }

    /**
     * 設定輸入法的各選字用鍵
     *
     * @param CommitKeys
     */
    public void SetCommitKey(String CommitKeys) {
        COMMIT_KEYS = "";
        if (CommitKeys != null) {
            COMMIT_KEYS = CommitKeys;
        }
        Header_CommitKey(Header);
    }

    /**
     * 設定注音輸入法用字鍵
     *
     * @param EndKeys
     */
    public void SetEndChars(String EndKeys) {
        KEY_END_CHARS = "";
        if (EndKeys != null) {
            KEY_END_CHARS = EndKeys;
        }
        Header_EndChar(Header);
    }

    /**
     * 設定輸入法所用到的 1~5 個注音輸入表全域索引號
     *
     * @param Idx1 注音輸入表1全域索引號
     * @param Idx2 注音輸入表2全域索引號
     * @param Idx3 注音輸入表3全域索引號
     * @param Idx4 注音輸入表4全域索引號
     * @param Idx5 注音輸入表5全域索引號
     */
    public void SetAttributeIndex(int Idx1, int Idx2, int Idx3, int Idx4, int Idx5) {
        // Each index keeps only its low 8 bits; for example, 200 is stored as the byte 0xC8.
        AttributeIndex[0] = (byte) Idx1;
        AttributeIndex[1] = (byte) Idx2;
        AttributeIndex[2] = (byte) Idx3;
        AttributeIndex[3] = (byte) Idx4;
        AttributeIndex[4] = (byte) Idx5;
        Header_AttributeSets(Header);
        Header_FileSize(Header);
    }

    /**
     * 設定自動選詞旗標
     *
     * @param autoSelect
     */
    public void SetAutoSelect(boolean autoSelect) {
        AUTO_SELECT = autoSelect;

        if (Header == null) {
            Header = new byte[HeaderLen];
        }

        Header[160] = (byte) (AUTO_SELECT ? 1 : 0);
        Header_FileSize(Header);
    }

    /**
     * 設定全形標點符號旗標
     *
     * @param fullPunct
     */
    public void SetFullPunct(boolean fullPunct) {
        DEF_FULL_WIDTH_PUNCT = fullPunct;
        if (Header == null) {
            Header = new byte[HeaderLen];
        }
        Header[161] = (byte) (DEF_FULL_WIDTH_PUNCT ? 1 : 0);
        Header_FileSize(Header);
    }

    /**
     * 設定捷徑輸入的全形英數旗標
     *
     * @param fullLetter
     */
    public void SetFullLeter(boolean fullLetter) {
        DEF_FULL_WIDTH_LETTER = fullLetter;
        if (Header == null) {
            Header = new byte[HeaderLen];
        }
        Header[162] = (byte) (DEF_FULL_WIDTH_LETTER ? 1 : 0);
        Header_FileSize(Header);
    }

    /**
     * 設定輸入法的填補字元, 常見的填補字元可為 [Space].
     *
     * @param paddingchar
     */
    public void SetPaddingChar(char paddingchar) {
        if (Header == null) {
            Header = new byte[HeaderLen];
        }
        // Only the low 8 bits of the char reach the header; a space becomes 0x20.
        Header[163] = (byte) paddingchar;
        Header_FileSize(Header);
    }

    /**
     * 設定自動連詞輸入的旗標
     *
     * @param autocomposite
     */
    public void SetAutoComposite(boolean autocomposite) {
        AUTO_COMPOSITE = autocomposite;

        if (Header == null) {
            Header = new byte[HeaderLen];
        }

        Header[165] = (byte) (AUTO_COMPOSITE ? 1 : 0);
        Header_FileSize(Header);
    }

    /**
     * 設定輸入表格的製作序號
     *
     * @param SerialNO
     */
    public void SetSerialNo(int SerialNO) {
        SerialNumber = SerialNO;
        Header_SetSerialNO(Header);
        Header_FileSize(Header);
    }

    /**
     * 設定是否於 VK0+VK9 按鍵組合時執行組字的工作
     *
     * @param UseVK0_VK9 true 表示不執行. 預設值為 false 時表示要執行 VK0_VK9 的組合注音與字根鍵的相關動作
     */
    public void SetVK0_VK9CompositeStatus(boolean UseVK0_VK9) {
        NoProcessVK0_VK9 = UseVK0_VK9;

        if (Header == null) {
            Header = new byte[HeaderLen];
        }

        Header[671] = (byte) (NoProcessVK0_VK9 ? 1 : 0);
        Header_FileSize(Header);
    }

    /**
     * Unicode 字碼建檔函數, 輔助平面的字碼會先轉為代理對
     *
     * @param Stroke 此字典作為建檔碼值使用的按鍵內容
     * @param UCSAddr Unicode 或 UCS 字碼
     * @return 建檔結果, 建檔成功會回應 true. 否則會出現不預期的錯誤結果
     */
    public boolean AddStroke(String Stroke, int UCSAddr) {
        // Values below 0x10000 or above 0x10FFFF go through unchanged as Lo with Hi 0, which is
        // the two-byte path of the overload below.
        long Hi = 0, Lo = UCSAddr;
        if (UCSAddr < 0x10000 || UCSAddr > 0x10FFFF) {
            return AddStroke(Stroke, (int) Hi, (int) Lo);
        } else {
            // Splits the offset from 0x10000 into a surrogate pair; for example, 0x20000 gives
            // offset 0x10000, so Hi = 0xD800 + 0x40 = 0xD840 and Lo = 0xDC00 + 0 = 0xDC00.
            Hi = (UCSAddr - 0x10000) / 0x0400;
            Hi += 0xD800;
            Lo = (UCSAddr - 0x10000) % 0x0400; // Low surrogate start from 0xDC00
            Lo += 0xDC00;
        }

        return AddStroke(Stroke, (int) Hi, (int) Lo);
    }

    /**
     * Unicode 字碼自動建檔函數, 輔助平面字碼以代理對表示
     *
     * @param Stroke 此字典作為建檔碼值使用的按鍵內容
     * @param HiSurrogatePair 鍵碼內容為中文時，輔助平面 Hi Surrogate Pair 碼
     * @param LoSurrogatePair 鍵碼內容為中文時，輔助平面 Lo Surrogate Pair 碼
     * @return 建檔結果, 建檔成功會回應 true. 否則會出現不預期的錯誤結果
     */
    public boolean AddStroke(String Stroke, int HiSurrogatePair, int LoSurrogatePair) {
        // A null Stroke throws NullPointerException here. The trimmed char count serves both as
        // the section index and as the byte width of each stored key, so each key char is expected
        // to encode to a single byte.
        int StrokeCount = Stroke.trim().length();
        String Ime = Stroke.trim().toLowerCase();

        StrokeArea SA = null;
        DataArea DA = null;
        byte[] Data = null, CmpSrc;
        int StrokeIndex = 0;
        int DataLenPart1 = 0;

        // Rejected before any state changes, because a zero pair has nothing to store.
        if ((HiSurrogatePair == 0) && (LoSurrogatePair == 0)) {
            return false;
        }

        if (HiSurrogatePair != 0) { // 如建檔內容為輔助平面 (代理對補助區域字集內容)
            // The value is 4 bytes for a surrogate pair and 2 bytes for a BMP unit; the
            // data-section scan later tells the two apart by the high-surrogate byte.
            Data = new byte[4];
            System.arraycopy(FU.IntToBytes(HiSurrogatePair, 2, true), 0, Data, 0, 2);
            System.arraycopy(FU.IntToBytes(LoSurrogatePair, 2, true), 0, Data, 2, 2);
        } else { // 如建檔內容為 Unicode Plane 0 (一般標準區字集內容)
            Data = new byte[2];
            System.arraycopy(FU.IntToBytes(LoSurrogatePair, 2, true), 0, Data, 0, 2);
        }

        // A blank key returns false; the work so far has only built the local Data array.
        if (Ime.length() == 0) {
            return false;
        }

        // The cast to byte means key lengths above 127 would store a negative width, which
        // LoadTbl's loops treat as no sections.
        if (StrokeCount > KeyWidth) { // 現在要建檔的內容長度比本輸入法的最大字根數還要大? 那麼修正成最大字根數
            KeyWidth = (byte) StrokeCount;
            Head_KeyWidth(Header);
        }

        // Creates sections for every shorter length as well, so that index StrokeCount-1 exists;
        // each empty section adds 72 bytes (8-byte prefix plus 64 spare) to the key area total.
        if (StrokeCollection.size() < StrokeCount) { // 現在要建檔的內容長度比現在已有進度還要大? 那麼就要初始化建檔區段
            int i;
            int StrokeIndex_off = StrokeCollection.size();

            for (i = StrokeIndex_off; i < StrokeCount; i++) {
                SA = InitNewStrokeSection();
                KeyAreaSize += 72;
                StrokeCollection.add(SA);
            }
        }

        // Data sections are grown in step with stroke sections so that both lists always share the
        // same indexes.
        if (DataCollection.size() < StrokeCount) { // 資料區段區別等同於建檔區段
            int i;
            int StrokeIndex_off = DataCollection.size();

            for (i = StrokeIndex_off; i < StrokeCount; i++) {
                DA = InitNewDataSection();
                DataAreaSize += 72;
                DataCollection.add(DA);
            }
        }

        SA = (StrokeArea) StrokeCollection.get(StrokeCount - 1); // 進入到本次要建檔的區段

        boolean StrokeisFound = false;
        byte[] bStroke = Ime.getBytes();
        CmpSrc = new byte[StrokeCount];

        // Keys in a section are fixed-width and unseparated, so the n-th key starts at n ×
        // StrokeCount. For example, "abcd" in the length-2 section holds "ab" at index 0 and "cd"
        // at index 1.
        for (int i = 0; i < SA.StrokeLength; i += StrokeCount) {
            System.arraycopy(SA.StrokeContent, i, CmpSrc, 0, StrokeCount); // 取出建檔內容
            if (Arrays.equals(CmpSrc, bStroke)) { // 進行比對, 當找到此建檔內容已存在時
                StrokeisFound = true;
                StrokeIndex = (i / StrokeCount);
                break;
            }
        }
        CmpSrc = null;

        // A new key always goes at the end of its section, which keeps its index equal to the
        // index of the data entry appended in the else branch below.
        if (!StrokeisFound) { // 找不到現有建檔內容, 要進行追加記錄時
            byte[] NewSC = new byte[SA.StrokeLength + StrokeCount];
            if (SA.StrokeContent != null) { // 原有內容非空, 則先行取出
                System.arraycopy(SA.StrokeContent, 0, NewSC, 0, SA.StrokeLength);
            }
            System.arraycopy(bStroke, 0, NewSC, SA.StrokeLength, StrokeCount); // 將本次建檔建要追加的內容, 以 block 追加到現有內容後面
            SA.StrokeContent = null; // 釋放現有內容空間, 改用新內容來取代
            System.gc();
            SA.StrokeContent = NewSC; // 更換新內容
            SA.StrokeLength += StrokeCount;
            // Counts the length field, the content and the spare bytes, but not the size field
            // itself; InitNewStrokeSection uses the same formula with length 0.
            SA.StrokeSectionSize = 4 + SA.StrokeLength + 64; // 更新本區段的所有資料內容
            StrokeCollection.set(StrokeCount - 1, SA); // 將修整完成的資料回寫到集合中
            // Only the key bytes are added here, because the 72-byte section overhead was counted
            // when the section was created.
            KeyAreaSize += StrokeCount;
        }
        bStroke = null;

        DA = (DataArea) DataCollection.get(StrokeCount - 1); // 進入到本次要建檔的資料區段
        if (StrokeisFound) { // 該鍵碼內容已存在時
            boolean DataisFound = false;
            int SectSize = 0;
            int Count = 0;

            // Each entry is laid out as [4-byte SectSize][0][value][0][value]…[0]; SectSize counts
            // everything after the size field, and entries follow one another in key order.
            int i = 0; // 現有資料區段實際內容的起始位元組位置提標
            while (i < DA.DataSectionSize) {
                SectSize = FU.BytesToInt(DA.Content, i, 4, true); // 取出該區段的大小
                // The Count-th entry belongs to the Count-th key, so the scan stops at StrokeIndex
                // and compares only that entry's values.
                if (StrokeIndex == Count) { // 內容之所引號碼與原先的按鍵資料之所引號碼相符時, 取出此資料區段的資料內容用來比對
                    int DLen;
                    for (int j = 0; j < (SectSize - 2); j++) { // 開始操作比對動作, 越過控制碼(0)與檢查碼
                        DLen = 2;

                        if (j < (SectSize - 2)) {
                            // The value at i+j+5 is treated as a 4-byte pair when its second byte
                            // lies in 0xD8–0xDB, the top-byte range of a high surrogate.
                            if (((DA.Content[i + j + 6] & 0xFF) >= 0xD8) && ((DA.Content[i + j + 6] & 0xFF) <= 0xDB)) {
                                DLen = 4;
                            }
                        }

                        boolean SeparatorFollows = false;

                        if (j + DLen < (SectSize - 2)) {
                            if (DA.Content[i + j + DLen + 5] == 0) {
                                SeparatorFollows = true;
                            }
                        }

                        byte[] Tbl_Data = new byte[DLen];
                        System.arraycopy(DA.Content, i + j + 5, Tbl_Data, 0, DLen);
                        if (Arrays.equals(Tbl_Data, Data)) { // 在該按鍵內容項目中找到此相同的資料用字的碼位內容
                            DataisFound = true;
                            break;
                        }
                        // Trace for SectSize 7 holding two 2-byte values: at j=0 a zero follows,
                        // so j becomes 1 and then 2, and the loop step gives 3; at j=3 the second
                        // value is read, j becomes 4, the step gives 5, and the loop ends.
                        if (SeparatorFollows) {
                            j++;
                        }
                        j = j + DLen - 1;
                        Tbl_Data = null;
                    }
                    // Remembers where the matching entry starts, so that an insert can split the
                    // content at the end of that entry.
                    DataLenPart1 = i;
                    break;
                }
                // The next entry starts past the 4-byte size field and SectSize content bytes.
                i += SectSize + 4;
                Count++;
            }

            if (!DataisFound) { // 如果前面作了半天比對, 但是最後還是找不到該按鍵內容的代表資料, 那麼就追加到現有內容之中
                // Inserts the value at the end of the matching entry: the entry's old trailing
                // zero becomes the separator, one new zero byte follows the value, and later
                // entries shift right by Data.length + 1.
                byte[] NewData = new byte[DA.DataSectionSize + Data.length + 1]; // 此建檔內容長度有兩種不定長度, 需要特別留意處理
                System.arraycopy(DA.Content, 0, NewData, 0, DataLenPart1 + 4 + SectSize);
                System.arraycopy(Data, 0, NewData, DataLenPart1 + 4 + SectSize, Data.length); // 依照實際資料長度, 將該項目的資料不定長度內容填入
                System.arraycopy(DA.Content, DataLenPart1 + 4 + SectSize, NewData, DataLenPart1 + Data.length + 4 + SectSize + 1, DA.DataSectionSize - DataLenPart1 - 4 - SectSize); // 原有資料附加在新增資料內容之後
                SectSize += Data.length + 1; // 更新本資料區段之內容資料大小
                System.arraycopy(FU.IntToBytes(SectSize, 4, true), 0, NewData, DataLenPart1, 4);

                DA.Content = null; // 移除舊有的資料內容
                DA.Content = NewData; // 改用新版內容
                DA.DataSectionSize += Data.length + 1; // 修正各項紀錄
                DA.CurrSectionSize += Data.length + 1;
                DataCollection.set(StrokeCount - 1, DA); // 將異動過後的資料回存到集合之中
                DataAreaSize += Data.length + 1; // 連帶將本輸入法表的資料區段與檔案總體大小資訊修正之
                Header_FileSize(Header);
                NewData = null; // 釋放空間
            }
            // Returns true both when the value was added and when it was already present, in which
            // case nothing changes.
            return true;
        } else {
            // A new key gets a new entry at the end: 4-byte size, a zero byte, the value and a
            // trailing zero. A BMP char therefore takes 8 bytes, and its size field holds 4
            // (Data.length + 2).
            byte[] NewData = new byte[DA.DataSectionSize + Data.length + 6]; // 此建檔內容長度有兩種不定長度, 需要特別留意處理
            if (DA.DataSectionSize != 0) { // 僅有於現有資料內容長度不為零時才有其必要性
                System.arraycopy(DA.Content, 0, NewData, 0, DA.DataSectionSize);
            }
            System.arraycopy(Data, 0, NewData, DA.DataSectionSize + 5, Data.length); // 依照實際資料長度, 將該項目的資料不定長度內容填入

            System.arraycopy(FU.IntToBytes(Data.length + 2, 4, true), 0, NewData, DA.DataSectionSize, 4); // 更新本輸入法表的各項記錄
            DA.Content = null; // 移除舊有的資料內容
            DA.Content = NewData; // 改用新版內容
            DA.DataSectionSize += Data.length + 6;
            DA.CurrSectionSize += Data.length + 6;
            // Unlike the insert branch, the whole Data.length + 6 is added here, because the size
            // field is new as well.
            DataAreaSize += Data.length + 6;
            DataCollection.set(StrokeCount - 1, DA); // 將異動過後的資料回存到集合之中

            Header_FileSize(Header);
            NewData = null; // 釋放空間
        }
        return true;
    }

    /**
     * 存檔函數, 依據現有的各項版本對應資料存盤
     *
     * @return 存檔結果, 存檔成功會回應 true. 否則會出現不預期錯誤
     */
    public boolean SaveTable() {
        RandomAccessFile RAF = null;
        StrokeArea SA = null;
        DataArea DA = null;

        // The name comes only from OpenTableFile, so that method must be called first.
        if (Filename == null || Filename.length() == 0) {
            return false;
        }

        try {
            // The file is deleted and rewritten from scratch, so a failure after this point leaves
            // it missing or partial.
            if (new File(Filename).exists()) {
                new File(Filename).delete();
            }
            RAF = new RandomAccessFile(Filename, "rw");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        try {
            // The header is written exactly as stored; the title and version byte are present only
            // if a method that calls Header_FileSize has run.
            RAF.write(Header);
            // All stroke sections come first, then all data sections, each list in index order,
            // which is the order LoadTbl expects.
            for (int i = 0; i < StrokeCollection.size(); i++) {
                SA = (StrokeArea) StrokeCollection.get(i);
                byte[] TmpArray = FU.IntToBytes(SA.StrokeSectionSize, 4, true);
                RAF.write(TmpArray);
                TmpArray = FU.IntToBytes(SA.StrokeLength, 4, true);
                RAF.write(TmpArray);

                if (SA.StrokeContent != null) {
                    RAF.write(SA.StrokeContent);
                }
                // The 64 spare bytes are always written, so each section on disk is 8 + content +
                // 64 bytes long.
                RAF.write(SA.Spare);
            }

            for (int i = 0; i < DataCollection.size(); i++) {
                DA = (DataArea) DataCollection.get(i);
                byte[] TmpArray = FU.IntToBytes(DA.CurrSectionSize, 4, true);
                RAF.write(TmpArray);
                TmpArray = FU.IntToBytes(DA.DataSectionSize, 4, true);
                RAF.write(TmpArray);

                // An empty data section writes only its prefix and spare bytes; Content stays null
                // until the first entry.
                if (DA.DataSectionSize != 0) {
                    RAF.write(DA.Content);
                }
                RAF.write(DA.Spare);
            }

            RAF.close();
            // After saving, both lists are released and the saved file is read back, so the table
            // stays open for more strokes and saves.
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
            // Rebuilds the state from the written file, so fields, sections and totals afterwards
            // match what is on disk.
            Init();
            LoadTbl(Filename);

        } catch (Exception ex) {
            // Any write or reload failure closes the stream and returns false; by then the old
            // file has already been deleted.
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
        // 4 for the length field, 0 content bytes and 64 spare bytes, matching the formula that
        // AddStroke keeps up to date.
        AreaStroke.StrokeSectionSize = 4 + 0 + 64;
        return AreaStroke;
    }

    private DataArea InitNewDataSection() {
        DataArea AreaData = new DataArea();
        // Same sizing as the stroke section: an empty section takes 68 bytes after its own size
        // field.
        AreaData.CurrSectionSize = 4 + 0 + 64;
        return AreaData;
    }

    /**
     * 輸入法表格的鍵碼區段資料結構物件
     *
     */
    private class StrokeArea {

        /**
         * Equals 4 + StrokeLength + 64; it is written as the first int of the section but not used
         * when loading.
         */
        int StrokeSectionSize;
        int StrokeLength = 0;
        /**
         * Keys of one length packed end to end without separators; null until the first key is
         * appended.
         */
        byte[] StrokeContent;
        /**
         * Written after the content as 64 zero bytes; LoadTbl skips these bytes and does not copy
         * them back.
         */
        byte[] Spare = new byte[64];
    }

    /**
     * 輸入法表格的資料區段資料結構
     *
     */
    private class DataArea {

        /**
         * Equals 4 + DataSectionSize + 64; LoadTbl uses it to find the start of the next section.
         */
        int CurrSectionSize;
        int DataSectionSize = 0;
        /**
         * Sequence of size-prefixed entries, one per key in the matching stroke section; null
         * while DataSectionSize is 0.
         */
        byte[] Content;
        byte[] Spare = new byte[64];
    }
}
