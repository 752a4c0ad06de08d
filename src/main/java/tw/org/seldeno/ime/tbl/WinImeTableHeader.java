/*
 * Holds the fixed 256-byte header of a table file as typed fields and converts it in both
 * directions. parse checks the size field, the array length and the 8-byte signature, then reads
 * the remaining fields in a fixed order. toByteArray writes the same fields with the same widths
 * into a fresh 256-byte array, so the two methods must change together. parseStringMap fills the
 * same fields from text key/value pairs instead. The reserved CMEX text and imeId are kept in
 * step: setting either one rewrites or re-derives the other.
 */
package tw.org.seldeno.ime.tbl;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.log4j.Logger;

import tw.org.seldeno.ime.ImeException;
import tw.org.seldeno.util.DataManipulator;

/**
 * The class for IME table header.
 *
 */
public class WinImeTableHeader {

  /**
   * parse never reads this field; toByteArray writes whatever it holds, which is 256 by default.
   */
  private int uHeaderSize = HEADER_LENGTH;

  /**
   * parse compares the eight signature bytes against this value, so changing it changes what parse
   * accepts as well as what toByteArray writes.
   */
  private String idUserCharInfoSign = "CWIN_TBL";

  private byte idMajor;

  private byte idMinor;

  private int ulTableCount;

  private int cMethodKeySize;

  private byte uchBankID;

  private int idInternalBankID;

  private String achCMEXReserved1;

  private int uInfoSize;

  private byte chCmdKey;

  private byte idStlnUpd;

  private byte cbField;

  private int idCP;

  private String achMethodName;

  private String achCSIReserved2;

  private String achCopyRightMsg;

  /**
   * Derived from achCMEXReserved1 by its setter, or set through setImeId, which also rewrites that
   * text. It is not written to bytes on its own and is not part of equals.
   */
  private int imeId;

  /**
   * Equals the sum of the field widths read and written: 2+8+1+1+4+2+1+2+43+2+1+1+1+2+6+51+128 =
   * 256.
   */
  public static final int HEADER_LENGTH = 256;

  /**
   * Code-page numbers of the kind stored in idCP.
   */
  public static final int UNICODE_CP = 1200;

  public static final int BIG5_CP = 950;

  public static final int ALT_BIG5_CP = 938;

  public static final int GB2312_CP = 936;

  /**
   * setImeId formats with this string, and the pattern below reads the number back. For example,
   * id 5 gives WinImeTable_ID:5;BY CMEX, and group 1 of the pattern yields 5.
   */
  static final String CMEX_RESERVED_FORMAT = "WinImeTable_ID:%d;BY CMEX";

  static final Pattern CMEX_RESERVED_PATTERN =
      Pattern.compile("WinImeTable_ID:([0-9]+);BY CMEX");

  private static Logger logger = Logger.getLogger(WinImeTableHeader.class);

  public WinImeTableHeader() {

  }

  /**
   * Parse table header.
   * 
   * @param headerData
   *          The byte array for header parsing.
   * @throws ImeException
   *           Parse error occur.
   */
  public void parse(byte[] headerData) throws ImeException {
    DataManipulator manipulator = new DataManipulator(headerData);
    manipulator.setPointer(0);

    // The first two bytes must hold 256 and the next eight the signature. Both are read before the
    // check, which leaves the pointer at byte 10 for the field reads below.
    int tmpHeaderSize = manipulator.readUnsignedShort(false);
    // Decoded with the platform default charset.
    String tmpIdUserCharInfoSign = new String(manipulator.read(8));

    // To check if it is tbl data.
    // Check file size and header size and string signature
    if (tmpHeaderSize != WinImeTableHeader.HEADER_LENGTH ||
        headerData.length != WinImeTableHeader.HEADER_LENGTH ||
        !tmpIdUserCharInfoSign.equals(getIdUserCharInfoSign())) {
      logger.error("The date isn't tbl data.");
      throw new ImeException("The date isn't tbl data.");
    }

    // Fields follow back to back with no gaps. Their widths here must match toByteArray and sum to
    // 256 with the two already read. The cast to int keeps the low 32 bits of the table count.
    setIdMajor((byte) manipulator.readByte());
    setIdMinor((byte) manipulator.readByte());
    setUlTableCount((int) manipulator.readUnsignedLong(false));
    setcMethodKeySize(manipulator.readShort(false));
    setUchBankID((byte) manipulator.readByte());
    setIdInternalBankID(manipulator.readShort(false));
    // Each string field is decoded with the default charset and trimmed, which strips the NUL
    // padding that toByteArray leaves. This setter also extracts imeId from the text.
    setAchCMEXReserved1(new String(manipulator.read(43)).trim());
    setuInfoSize(manipulator.readShort(false));
    setChCmdKey((byte) manipulator.readByte());
    setIdStlnUpd((byte) manipulator.readByte());
    setCbField((byte) manipulator.readByte());
    setIdCP(manipulator.readShort(false));
    setAchMethodName(new String(manipulator.read(6)).trim());
    setAchCSIReserved2(new String(manipulator.read(51)).trim());
    setAchCopyRightMsg(new String(manipulator.read(128)).trim());
  }

  /**
   * Convert to byte.
   * 
   * @throws UnsupportedEncodingException
   *           convert failed.
   */
  public byte[] toByteArray() throws UnsupportedEncodingException {
    // Bytes that are never written stay zero; this is the padding that parse later trims off.
    byte[] headerData = new byte[WinImeTableHeader.HEADER_LENGTH];

    DataManipulator manipulator = new DataManipulator(headerData);
    manipulator.setPointer(0);

    // Each int field is cast to short, keeping only its low 16 bits; for example, 70000 is written
    // as 4464.
    manipulator.writeShort((short) getuHeaderSize(),
        false);
    // Every string is encoded with the default charset, because the UTF-16LE flag is false in each
    // call.
    writeString(manipulator, getIdUserCharInfoSign(), 8,
        false);
    manipulator.writeByte(getIdMajor());
    manipulator.writeByte(getIdMinor());
    manipulator.writeUnsignedLong(getUlTableCount(),
        false);
    manipulator.writeShort((short) getcMethodKeySize(),
        false);
    manipulator.writeByte(getUchBankID());
    manipulator.writeShort((short) getIdInternalBankID(),
        false);
    writeString(manipulator, getAchCMEXReserved1(), 43,
        false);
    manipulator.writeShort((short) getuInfoSize(),
        false);
    manipulator.writeByte(getChCmdKey());
    manipulator.writeByte(getIdStlnUpd());
    manipulator.writeByte(getCbField());
    manipulator.writeShort((short) getIdCP(),
        false);
    writeString(manipulator, getAchMethodName(), 6,
        false);
    writeString(manipulator, getAchCSIReserved2(), 51,
        false);
    writeString(manipulator, getAchCopyRightMsg(), 128,
        false);

    return manipulator.getData();
  }

  /**
   * Fills fields from text pairs and ignores unknown keys. Every value first has each literal
   * (NUL) replaced by a NUL character, numeric values included. Numbers are parsed as short, so
   * values outside -32768..32767 throw NumberFormatException. Byte fields then keep the low 8
   * bits, so 200 becomes -56. Map order does not matter, since each key sets a distinct field.
   */
  public void parseStringMap(Map<String, String> map) {
    for (String mapKey : map.keySet()) {
      String value = map.get(mapKey);
      String nul = new String(new byte[1]); // '\0'
      value = value.replaceAll("\\(NUL\\)", nul);

      if (mapKey.equals("ID_MAJOR")) {
        setIdMajor((byte) Short.parseShort(value));
        continue;
      }
      if (mapKey.equals("ID_MINOR")) {
        setIdMinor((byte) Short.parseShort(value));
        continue;
      }
      if (mapKey.equals("UL_TABLE_COUNT")) {
        setUlTableCount(Integer.parseInt(value));
        continue;
      }
      if (mapKey.equals("C_METHOD_KEY_SIZE")) {
        setcMethodKeySize(Short.parseShort(value));
        continue;
      }
      if (mapKey.equals("UCH_BANK_ID")) {
        setUchBankID((byte) Short.parseShort(value));
        continue;
      }
      if (mapKey.equals("ID_INTERNAL_BANK_ID")) {
        setIdInternalBankID(Short.parseShort(value));
        continue;
      }
      // Going through the setter also re-derives imeId from the text.
      if (mapKey.equals("ACH_CMEX_RESERVED1")) {
        setAchCMEXReserved1(value);
        continue;
      }
      if (mapKey.equals("U_INFO_SIZE")) {
        setuInfoSize(Short.parseShort(value));
        continue;
      }
      if (mapKey.equals("CH_CMD_KEY")) {
        setChCmdKey((byte) Short.parseShort(value));
        continue;
      }
      if (mapKey.equals("ID_STLN_UDP")) {
        setIdStlnUpd((byte) Short.parseShort(value));
        continue;
      }
      if (mapKey.equals("CB_FIELD")) {
        setCbField((byte) Short.parseShort(value));
        continue;
      }
      if (mapKey.equals("ID_CP")) {
        setIdCP(Short.parseShort(value));
        continue;
      }
      if (mapKey.equals("ACH_METHOD_NAME")) {
        setAchMethodName(value);
        continue;
      }
      if (mapKey.equals("ACH_CSI_RESERVED2")) {
        setAchCSIReserved2(value);
        continue;
      }
      if (mapKey.equals("ACH_COPY_RIGHT_MSG")) {
        setAchCopyRightMsg(value);
      }
    }
  }

  /**
   * check equals.
   */
  @Override
  public boolean equals(Object obj) {
    // This is Object.equals, so it returns true only for the same instance.
    if (super.equals(obj)) {
      return true;
    }
    if (obj instanceof WinImeTableHeader) {
      WinImeTableHeader other = (WinImeTableHeader) obj;
      // Compares the fifteen fields parsed from bytes. uHeaderSize, idUserCharInfoSign and imeId
      // are left out, although imeId normally follows achCMEXReserved1.
      return new EqualsBuilder().append(idMajor, other.idMajor)
          .append(idMinor, other.idMinor)
          .append(ulTableCount, other.ulTableCount)
          .append(cMethodKeySize, other.cMethodKeySize)
          .append(uchBankID, other.uchBankID)
          .append(idInternalBankID, other.idInternalBankID)
          .append(achCMEXReserved1, other.achCMEXReserved1)
          .append(uInfoSize, other.uInfoSize)
          .append(chCmdKey, other.chCmdKey)
          .append(idStlnUpd, other.idStlnUpd)
          .append(cbField, other.cbField)
          .append(idCP, other.idCP)
          .append(achMethodName, other.achMethodName)
          .append(achCSIReserved2, other.achCSIReserved2)
          .append(achCopyRightMsg, other.achCopyRightMsg).isEquals();
    }

    return false;
  }

  /**
   * Write the string bytes and then move the pointer to the end of the field,
   * so the field always takes the given length.
   * 
   * @param manipulator
   *          The byte manipulator.
   * @param value
   *          String.
   * @param length
   *          Field size in bytes.
   * @param isUtf16le
   *          encode as UTF-16LE instead of the default charset.
   * @throws UnsupportedEncodingException
   *           Parse failed.
   */
  private void writeString(DataManipulator manipulator, String value,
      int length, boolean isUtf16le) throws UnsupportedEncodingException {
    // The end is fixed before writing, so a shorter string leaves the rest of the field as it was
    // (zero in a fresh array). For example, the 6-byte method-name field starting at offset 71
    // always ends at 77.
    int endPointer = manipulator.getPointer() + length;
    if (isUtf16le) {
      manipulator.write(value.getBytes("UTF-16LE"));
    } else {
      manipulator.write(value.getBytes());
    }
    manipulator.setPointer(endPointer);
  }

  public int getuHeaderSize() {
    return uHeaderSize;
  }

  public void setuHeaderSize(int uHeaderSize) {
    this.uHeaderSize = uHeaderSize;
  }

  public String getIdUserCharInfoSign() {
    return idUserCharInfoSign;
  }

  public void setIdUserCharInfoSign(String idUserCharInfoSign) {
    this.idUserCharInfoSign = idUserCharInfoSign;
  }

  public byte getIdMajor() {
    return idMajor;
  }

  public void setIdMajor(byte idMajor) {
    this.idMajor = idMajor;
  }

  public byte getIdMinor() {
    return idMinor;
  }

  public void setIdMinor(byte idMinor) {
    this.idMinor = idMinor;
  }

  public int getUlTableCount() {
    return ulTableCount;
  }

  public void setUlTableCount(int ulTableCount) {
    this.ulTableCount = ulTableCount;
  }

  public int getcMethodKeySize() {
    return cMethodKeySize;
  }

  public void setcMethodKeySize(int cMethodKeySize) {
    this.cMethodKeySize = cMethodKeySize;
  }

  public byte getUchBankID() {
    return uchBankID;
  }

  public void setUchBankID(byte uchBankID) {
    this.uchBankID = uchBankID;
  }

  public int getIdInternalBankID() {
    return idInternalBankID;
  }

  public void setIdInternalBankID(int idInternalBankID) {
    this.idInternalBankID = idInternalBankID;
  }

  public String getAchCMEXReserved1() {
    return achCMEXReserved1;
  }

  public void setAchCMEXReserved1(String achCMEXReserved1) {
    // find accepts the pattern anywhere in the text. When the pattern is absent, imeId keeps its
    // previous value but the text is still stored.
    Matcher m = CMEX_RESERVED_PATTERN.matcher(achCMEXReserved1);
    if (m.find()) {
      String id = m.group(1);
      this.imeId = Integer.parseInt(id);
    } else {
      logger.error("The achCMEXReserved1 format error.");
    }
    this.achCMEXReserved1 = achCMEXReserved1;
  }

  public int getuInfoSize() {
    return uInfoSize;
  }

  public void setuInfoSize(int uInfoSize) {
    this.uInfoSize = uInfoSize;
  }

  public byte getChCmdKey() {
    return chCmdKey;
  }

  public void setChCmdKey(byte chCmdKey) {
    this.chCmdKey = chCmdKey;
  }

  public byte getIdStlnUpd() {
    return idStlnUpd;
  }

  public void setIdStlnUpd(byte idStlnUpd) {
    this.idStlnUpd = idStlnUpd;
  }

  public byte getCbField() {
    return cbField;
  }

  public void setCbField(byte cbField) {
    this.cbField = cbField;
  }

  public int getIdCP() {
    return idCP;
  }

  public void setIdCP(int idCP) {
    this.idCP = idCP;
  }

  public String getAchMethodName() {
    return achMethodName;
  }

  public void setAchMethodName(String achMethodName) {
    this.achMethodName = achMethodName;
  }

  public String getAchCSIReserved2() {
    return achCSIReserved2;
  }

  public void setAchCSIReserved2(String achCSIReserved2) {
    this.achCSIReserved2 = achCSIReserved2;
  }

  public String getAchCopyRightMsg() {
    return achCopyRightMsg;
  }

  public void setAchCopyRightMsg(String achCopyRightMsg) {
    this.achCopyRightMsg = achCopyRightMsg;
  }

  /**
   * Get cmex ime id.
   */
  int getImeId() {
    return imeId;
  }

  void setImeId(int imeId) {
    // The generated text is at most 35 characters even for the most negative int, so it always
    // fits the 43-byte reserved field.
    this.achCMEXReserved1 = String.format(CMEX_RESERVED_FORMAT, imeId);
    this.imeId = imeId;
  }

}
