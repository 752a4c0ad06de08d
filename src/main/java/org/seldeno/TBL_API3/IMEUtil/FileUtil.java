/*
 * Generates input-method table files by decoding built-in data, and also turns any file back into
 * that data format. GenNewTBLFile, GenNewTblHeader and GenerateTTEFile pick a String array of
 * Base64 lines from ZippedTblFile by table ID. They pass it to Dec64UnzipFile or Dec64UnzipHeader,
 * which decode the lines, join them, unzip the first entry, and write it to a file or a header
 * buffer. ZippingFiletoEnc64 and enc64 work the other way, writing a file out as Java lines that
 * assign to SystemFile[i]. Failures are reported by a false, 0.0 or null return, with the reason
 * left in the per-instance ErrMsg for getErrMsg to read before the next failure replaces it.
 */
package org.seldeno.TBL_API3.IMEUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import java.util.Base64.Decoder;
import java.util.Base64.Encoder;

public class FileUtil {

	
    // Define Constants
    public static final int TableCount = 32;
    /**
     * Table IDs run from 0 to 31 and are the switch labels used below; TableCount is one past the
     * last ID and is the upper bound in the range checks.
     */
    public static final int CNS_BIG5_USER_TABLE   = 0;
    public static final int BIG5_ID_CHANGJEI      = 1;
    public static final int BIG5_ID_PHONETIC      = 2;
    public static final int BIG5_ID_ARRAY30       = 3;
    public static final int BIG5_ID_DAYI          = 4;	
    public static final int BIG5_ID_QUICK         = 5;
    public static final int BIG5_ID_NEWPHONE98A   = 6;
    public static final int BIG5_ID_NEWCHAJEI98A  = 7;
    public static final int UNICODE_ID_NEWPHONE   = 8;
    public static final int UNICODE_ID_NEWCHAJEI  = 9;
    public static final int UNICODE_ID_NEWPHONE98A  = 10;
    public static final int UNICODE_ID_NEWCHAJEI98A = 11;
    public static final int UNICODE_ID_CHANGJEI   = 12;
    public static final int UNICODE_ID_PHONETIC   = 13;	
    public static final int UNICODE_ID_ARRAY30    = 14;	
    public static final int UNICODE_ID_DAYI       = 15;
    public static final int UNICODE_ID_QUICK      = 16;
    public static final int UNICODE_ID_NEWPHONEXP = 17;
    public static final int UNICODE_ID_NEWCHAJEIXP = 18;
    public static final int UNICODE_ID_NEWPHONE2002 = 19;
    public static final int UNICODE_ID_NEWPHONE2002A = 20;
    public static final int UNICODE_ID_NEWPHONE2003 = 21;
    public static final int UNICODE_ID_NEWCHAJEI2003 = 22;
    public static final int UNICODE_ID_NEWPHONE2007  = 23;
    public static final int UNICODE_ID_NEWCHAJEI2007  = 24;
    public static final int UNICODE_ID_NEWQUICK2007 = 25;
    public static final int UNICODE_ID_NEWPHONE2010  = 26;
    public static final int UNICODE_ID_NEWCHAJEI2010  = 27;
    public static final int UNICODE_ID_NEWQUICK2010 = 28;
    public static final int UNICODE_ID_CMEXCHAJEI = 29;
    public static final int UNICODE_ID_CMEXPHONE = 30;
    public static final int UNICODE_ID_CMEXTCC = 31;


    /**
     * Backslash-separated key paths, followed by value names, exposed as public constants; each
     * doubled backslash is Java escaping for a single backslash.
     */
    public static final String reg_EUDC       = "EUDC\\950";
    public static final String reg_Changjei   = "Software\\Microsoft\\Windows\\CurrentVersion\\CHAJEI";
    public static final String reg_Phonetic   = "Software\\Microsoft\\Windows\\CurrentVersion\\PHON";
    public static final String reg_Dayi       = "Software\\Microsoft\\Windows\\CurrentVersion\\DAYI";
    public static final String reg_Array      = "Software\\Microsoft\\Windows\\CurrentVersion\\WINAR30";
    public static final String reg_Quick      = "Software\\Microsoft\\Windows\\CurrentVersion\\QUICK";
    public static final String reg_NewChangjei = "Software\\Microsoft\\Windows\\CurrentVersion\\CINTLGNT";
    public static final String reg_NewPhonetic = "Software\\Microsoft\\Windows\\CurrentVersion\\TINTLGNT";
	public static final String reg_ChangjeiXP  = "Software\\Microsoft\\Windows\\CurrentVersion\\MSTCICJ";
	public static final String reg_PhoneticXP  = "Software\\Microsoft\\Windows\\CurrentVersion\\MSTCIPH";
	public static final String reg_IME2007     = "Software\\Microsoft\\IMETC12";
	public static final String reg_IME2010     = "Software\\Microsoft\\IMETC14";
	public static final String reg_IMEVista    = "Software\\Microsoft\\Windows\\CurrentVersion\\ime\\IMTC10";
	
    public static final String reg_CMEX_Cj     = "Software\\Microsoft\\Windows\\CurrentVersion\\Cmex_ChangJei";
    public static final String reg_CMEX_Phone  = "Software\\Microsoft\\Windows\\CurrentVersion\\Cmex_Phon";
    public static final String reg_CMEX_TCC    = "Software\\Microsoft\\Windows\\CurrentVersion\\iCmex_TCC";
    
    public static final String reg_SystemDefDic = "User Dictionary";
    public static final String reg_EudcDic      = "Eudc Dictionary";
    public static final String reg_EudcVer      = "Eudc Dictionary Version";
    public static final String reg_2007Ph       = "EUDC Filename.Phonetic";
    public static final String reg_2007CJ       = "EUDC Filename.ChangJie";
    public static final String reg_2007QK       = "EUDC Filename.Quick";

    
    //Define Table Package Header
    private static final byte[] TblHeader = new byte[] { 0x00, 0x01, 0x43, 0x57, 0x49, 0x4E, 0x5F, 0x54, 0x42, 0x4C }; 

	// Initialize Private Variables 
	private ZippedTblFile TblFile = new ZippedTblFile() ;
	/**
	 * Holds the most recent error text; each recorded failure clears it with setLength(0) before
	 * appending, so only one message is kept at a time.
	 */
	private StringBuffer ErrMsg = new StringBuffer();
	
	/**
	 * Checks a path before it is read or written. It rejects a null or empty name, then a
	 * directory, then a missing file when FileNeedExists is set, and each rejection replaces
	 * ErrMsg. With isNeedCreateDir it also makes the immediate parent folder if it is absent, so
	 * that a following FileOutputStream can open the file.
	 */
	private boolean FileCheck(String Filename, boolean FileNeedExists, boolean isNeedCreateDir) {
		if(Filename == null || Filename.length() == 0) {
			ErrMsg.setLength(0);
			ErrMsg.append("檔案 " + Filename + " 為空值。");
			return false;
		}
		if(new File(Filename).isDirectory()) {
			ErrMsg.setLength(0);
			ErrMsg.append("名稱 " + Filename + " 為資料夾。");
			return false;			
		}
		if(FileNeedExists && !new File(Filename).exists()) {
			ErrMsg.setLength(0);
			ErrMsg.append("檔案 " + Filename + " 不存在。");
			return false;
		}
		if(isNeedCreateDir && new File(Filename).getParent() != null && !new File(new File(Filename).getParent()).exists())
			new File(new File(Filename).getParent()).mkdir();
		return true;
	}
	
	/**
	 * Fills Header with the first bytes of the built-in table chosen by IDforTableName, through
	 * Dec64UnzipHeader. The 256-byte minimum matches CheckTblHeader, so the filled buffer can then
	 * go to CheckTblHeader or GetTblVersion(byte[]). A null or short Header returns false without
	 * touching ErrMsg.
	 */
	public boolean GenNewTblHeader(int IDforTableName, byte[] Header) {
		if(IDforTableName >= TableCount || IDforTableName < 0) {
			ErrMsg.setLength(0);
			ErrMsg.append("輸入法表格值 " + IDforTableName + " ，不存在。");
			return false;
		}
		if(Header == null || Header.length < 256)
			return false;
				
		// Some IDs share data: 24 and 25 both use UniNewCj2007, and 19 and 20 use UniNewPhXP, the
		// same array as ID 17. IDs 26 to 31 have no case here, so they reach the final return
		// false with ErrMsg unchanged.
		switch(IDforTableName) {
		case CNS_BIG5_USER_TABLE :	return Dec64UnzipHeader(TblFile.Cns_b5u, Header);
		case BIG5_ID_CHANGJEI    :  return Dec64UnzipHeader(TblFile.Big5Cj, Header);
		case BIG5_ID_PHONETIC    :  return Dec64UnzipHeader(TblFile.Big5Ph, Header);
		case BIG5_ID_ARRAY30     :  return Dec64UnzipHeader(TblFile.Big5Array, Header);
		case BIG5_ID_DAYI        :  return Dec64UnzipHeader(TblFile.Big5Dayi, Header);
		case BIG5_ID_QUICK       :  return Dec64UnzipHeader(TblFile.Big5Quick, Header);
		case BIG5_ID_NEWPHONE98A :  return Dec64UnzipHeader(TblFile.Big5NewPh98a, Header);
		case BIG5_ID_NEWCHAJEI98A:  return Dec64UnzipHeader(TblFile.Big5NewCj98a, Header);
		case UNICODE_ID_NEWPHONE :  return Dec64UnzipHeader(TblFile.UniNewPh, Header);
		case UNICODE_ID_NEWCHAJEI:  return Dec64UnzipHeader(TblFile.UniNewCj, Header);
		case UNICODE_ID_NEWPHONE98A : return Dec64UnzipHeader(TblFile.UniNewPh98a, Header);
		case UNICODE_ID_NEWCHAJEI98A : return Dec64UnzipHeader(TblFile.UniNewCj98a, Header);
		case UNICODE_ID_CHANGJEI :  return Dec64UnzipHeader(TblFile.UniCj, Header);
		case UNICODE_ID_PHONETIC :  return Dec64UnzipHeader(TblFile.UniPh, Header);
		case UNICODE_ID_ARRAY30  :  return Dec64UnzipHeader(TblFile.UniArray, Header);
		case UNICODE_ID_DAYI     :  return Dec64UnzipHeader(TblFile.UniDayi, Header);
		case UNICODE_ID_QUICK    :  return Dec64UnzipHeader(TblFile.UniQuick, Header);
		case UNICODE_ID_NEWPHONEXP  : return Dec64UnzipHeader(TblFile.UniNewPhXP, Header);
		case UNICODE_ID_NEWCHAJEIXP : return Dec64UnzipHeader(TblFile.UniNewCjXP, Header);
		case UNICODE_ID_NEWPHONE2003 : return Dec64UnzipHeader(TblFile.UniNewPh2003, Header);
		case UNICODE_ID_NEWCHAJEI2003 : return Dec64UnzipHeader(TblFile.UniNewCj2003, Header);
		case UNICODE_ID_NEWPHONE2007 : return Dec64UnzipHeader(TblFile.UniNewPh2007, Header);
		case UNICODE_ID_NEWCHAJEI2007 : 
		case UNICODE_ID_NEWQUICK2007 : return Dec64UnzipHeader(TblFile.UniNewCj2007, Header);
		case UNICODE_ID_NEWPHONE2002 :
		case UNICODE_ID_NEWPHONE2002A : return Dec64UnzipHeader(TblFile.UniNewPhXP, Header);
		}
		return false;
	}
	
	/**
	 * Writes the chosen built-in table to OutputFileName, using the same ID-to-array mapping as
	 * GenNewTblHeader. Every case passes isNeedBackup true, so an existing file is kept as
	 * OutputFileName.Bak.
	 */
	public boolean GenNewTBLFile(int IDforTableName, String OutputFileName) {	
		if(IDforTableName >= TableCount || IDforTableName < 0) {
			ErrMsg.setLength(0);
			ErrMsg.append("輸入法表格值 " + IDforTableName + " ，不存在。");
			return false;
		}
		if(!FileCheck(OutputFileName, false, true))
			return false;
			
		switch(IDforTableName) {
		case CNS_BIG5_USER_TABLE :	return Dec64UnzipFile(TblFile.Cns_b5u, OutputFileName, true);
		case BIG5_ID_CHANGJEI    :  return Dec64UnzipFile(TblFile.Big5Cj, OutputFileName, true);
		case BIG5_ID_PHONETIC    :  return Dec64UnzipFile(TblFile.Big5Ph, OutputFileName, true);
		case BIG5_ID_ARRAY30     :  return Dec64UnzipFile(TblFile.Big5Array, OutputFileName, true);
		case BIG5_ID_DAYI        :  return Dec64UnzipFile(TblFile.Big5Dayi, OutputFileName, true);
		case BIG5_ID_QUICK       :  return Dec64UnzipFile(TblFile.Big5Quick, OutputFileName, true);
		case BIG5_ID_NEWPHONE98A :  return Dec64UnzipFile(TblFile.Big5NewPh98a, OutputFileName, true);
		case BIG5_ID_NEWCHAJEI98A:  return Dec64UnzipFile(TblFile.Big5NewCj98a, OutputFileName, true);
		case UNICODE_ID_NEWPHONE :  return Dec64UnzipFile(TblFile.UniNewPh, OutputFileName, true);
		case UNICODE_ID_NEWCHAJEI:  return Dec64UnzipFile(TblFile.UniNewCj, OutputFileName, true);
		case UNICODE_ID_NEWPHONE98A : return Dec64UnzipFile(TblFile.UniNewPh98a, OutputFileName, true);
		case UNICODE_ID_NEWCHAJEI98A : return Dec64UnzipFile(TblFile.UniNewCj98a, OutputFileName, true);
		case UNICODE_ID_CHANGJEI : return Dec64UnzipFile(TblFile.UniCj, OutputFileName, true);
		case UNICODE_ID_PHONETIC : return Dec64UnzipFile(TblFile.UniPh, OutputFileName, true);
		case UNICODE_ID_ARRAY30  : return Dec64UnzipFile(TblFile.UniArray, OutputFileName, true);
		case UNICODE_ID_DAYI     : return Dec64UnzipFile(TblFile.UniDayi, OutputFileName, true);
		case UNICODE_ID_QUICK    : return Dec64UnzipFile(TblFile.UniQuick, OutputFileName, true);
		case UNICODE_ID_NEWPHONEXP  : return Dec64UnzipFile(TblFile.UniNewPhXP, OutputFileName, true);
		case UNICODE_ID_NEWCHAJEIXP : return Dec64UnzipFile(TblFile.UniNewCjXP, OutputFileName, true);
		case UNICODE_ID_NEWPHONE2003 : return Dec64UnzipFile(TblFile.UniNewPh2003, OutputFileName, true);
		case UNICODE_ID_NEWCHAJEI2003 : return Dec64UnzipFile(TblFile.UniNewCj2003, OutputFileName, true);
		case UNICODE_ID_NEWPHONE2007 : return Dec64UnzipFile(TblFile.UniNewPh2007, OutputFileName, true);
		case UNICODE_ID_NEWCHAJEI2007 : 
		case UNICODE_ID_NEWQUICK2007 : return Dec64UnzipFile(TblFile.UniNewCj2007, OutputFileName, true);
		case UNICODE_ID_NEWPHONE2002 :
		case UNICODE_ID_NEWPHONE2002A : return Dec64UnzipFile(TblFile.UniNewPhXP, OutputFileName, true);

		}
		return false;
	}
	
	
	/**
	 * Writes the EudcFile data in the same way and with a backup; the path check happens inside
	 * Dec64UnzipFile.
	 */
	public boolean GenerateTTEFile(String OutputFileName) {
		return Dec64UnzipFile(TblFile.EudcFile, OutputFileName, true);
	}
	
	/**
	 * Removes a folder tree depth first: each sub-folder is emptied by recursion before its own
	 * delete, because File.delete removes only empty folders, and fp itself is deleted last.
	 */
	public void DeleteFiles(File fp) {
		File[] subs = fp.listFiles();
		for(int i=0; i<=subs.length - 1; i++) {
			if(subs[i].isDirectory())
				DeleteFiles(subs[i]);
			subs[i].delete();
		}
		fp.delete();
	}

	/**
	 * Accepts a table only when it has at least 256 bytes and its first 10 bytes equal the
	 * TblHeader signature; each kind of failure sets its own ErrMsg text. Bytes 10 and 11, right
	 * after the signature, hold the version that GetTblVersion reads.
	 */
	public boolean CheckTblHeader(byte[] Tbl) {
		if(Tbl == null) {
			ErrMsg.setLength(0);
			ErrMsg.append("表頭為空值，請檢查。");
			return false;
		}
		if(Tbl.length < 256) {
			ErrMsg.setLength(0);
			ErrMsg.append("表頭長度發生錯誤，請檢查。");
			return false;
		}
		// The length check above ensures that copyOf gets 10 real bytes here, so no zero padding
		// enters the comparison.
		if(!Arrays.equals(TblHeader, copyOf(Tbl, 10))) {
			ErrMsg.setLength(0);
			ErrMsg.append("不是正確的輸入法表格檔案，請檢查。");
			return false;
		}
		return true;
	}
	
	/**
	 * Returns 0.0 for any header that CheckTblHeader rejects, so 0.0 also serves as the failure
	 * value.
	 */
	public double GetTblVersion(byte[] Header) {
		if(!CheckTblHeader(Header))
			return 0.0;
		// Byte 10 is the whole part and byte 11 the tenths, each read as unsigned; for example,
		// bytes 3 and 2 give 3 + 2 * 0.1 = 3.2.
		return (Header[10] & 0xff) + (Header[11] & 0xff) * 0.1;
	}
	
	public double GetTblVersion(String Filename) {
		return GetTblVersion(new File(Filename));
	}
	
	/**
	 * Reads the whole file into memory to inspect its first 12 bytes. FileCheck requires the file
	 * to exist, and if ReadAllBytes returns null, CheckTblHeader's null test turns that into 0.0.
	 */
	private double GetTblVersion(File Filename) {
		byte[] Tbl = null;
		double Version;
		if(!FileCheck(Filename.toString(), true, false))
			return 0.0;
		Tbl = ReadAllBytes(Filename);
		if(!CheckTblHeader(Tbl))
			return 0.0;
		Version = (Tbl[10] & 0xff) + (Tbl[11] & 0xff) * 0.1;
		Tbl = null;
		return Version;
	}
	
	/**
	 * Copies Source to Destination in 8 KB chunks, overwriting Destination and creating its parent
	 * folder if needed. On an IOException both streams are closed through CloseStream and the
	 * message is stored in ErrMsg.
	 */
	public boolean FileCopy(String Source, String Destination) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		byte[] buffer = null;
		int count ;
		if(!FileCheck(Source, true, false))
			return false;
		if(!FileCheck(Destination, false, true))
			return false;
		try {
			fis = new FileInputStream(new File(Source));
			fos = new FileOutputStream(new File(Destination));
			buffer = new byte[8192];
			// read returns -1 only at end of file, and each partial count is written exactly, so
			// the last short chunk is not padded.
			while((count = fis.read(buffer)) != -1)
				fos.write(buffer, 0, count);
			fos.flush();
			fos.close();
			fis.close();
			fis = null;
			fos = null;
			buffer = null;
			return true;
		}catch(IOException ex) {
			CloseStream(fis);
			CloseStream(fos);
			fis = null;
			fos = null;
			buffer = null;
			ErrMsg.setLength(0);
			ErrMsg.append("檔案複製發生錯誤。\n" + ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Writes infile, without zipping, as lines of Java source that assign MIME Base64 text to
	 * SystemFile[0], SystemFile[1] and so on. A 57-byte chunk encodes to exactly 76 characters,
	 * which is the MIME line length, so each chunk stays on one line.
	 */
	public boolean enc64(String infile, String outfile) {
		Encoder Base64enc = null;
		StringBuffer B64String = null;
		byte[] FileBuff = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		int i, j, x=0;
		
		if(!FileCheck(infile, true, false))
			return false;
		if(!FileCheck(outfile, false, true))
			return false;
		
		try {
			Base64enc = java.util.Base64.getMimeEncoder();
			B64String = new StringBuffer();
			FileBuff = new byte[57];
			fis = new FileInputStream(infile);
			fos = new FileOutputStream(outfile);
			while((i = fis.read(FileBuff)) != -1) {
				B64String.setLength(0);
				// A shorter read, normally the file's tail, is copied into an array of exactly i
				// bytes so that stale bytes from the previous chunk are not encoded too; for
				// example, a 100-byte file gives a 57-byte chunk and then a 43-byte array.
				if(i != 57) {
					byte[] FileBuff2 = new byte[i];
					for(j=0; j<i; j++)
						FileBuff2[j] = FileBuff[j];
					B64String.append(Base64enc.encodeToString(FileBuff2));
					FileBuff2 = null;
				}else
					B64String.append(Base64enc.encodeToString(FileBuff));
				// trim removes any trailing line break from the encoder; the quote, semicolon and
				// CR LF make each line a complete Java statement.
				fos.write(("\tSystemFile[" + x + "] = \"" + B64String.toString().trim() + "\";\r\n").getBytes());
				x++;
			}
			fos.close();
			fis.close();
			
			Base64enc = null;
			B64String = null;
			FileBuff = null;
			return true;
		}catch(IOException ex) {
			CloseStream(fis);
			CloseStream(fos);
			Base64enc = null;
			B64String = null;
			FileBuff = null;		
			ErrMsg.setLength(0);
			ErrMsg.append("檔案產生時發生錯誤。\n" + ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Produces the input that Dec64UnzipFile and Dec64UnzipHeader read back. The whole of infile
	 * is deflated at level 9 into an in-memory zip with one entry named after the file, MIME
	 * Base64 encoded, and written as one SystemFile[i] assignment per encoded line.
	 */
	public boolean ZippingFiletoEnc64(String infile, String outfile) {
		
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		ZipOutputStream zos = null;
		Encoder Base64 = null;
		FileOutputStream fos = null;
		byte[] Buffer = null;
		byte[] EncZip = null;
		ZipEntry Entry = null;
		String[] EncString = null; 
		if(!FileCheck(infile, true, false))
			return false;
		if(!FileCheck(outfile, false, true))
			return false;
		try {
			fis = new FileInputStream(infile);
			baos = new ByteArrayOutputStream();
			zos = new ZipOutputStream(baos);
			Base64 = java.util.Base64.getMimeEncoder();			
			fos = new FileOutputStream(outfile);
			// The buffer is sized from available() and filled by one read, with that figure taken
			// as the file length.
			Buffer = new byte[fis.available()];
			Entry = new ZipEntry(new File(infile).getName());
			fis.read(Buffer);
			fis.close();
			zos.setLevel(9);
			zos.putNextEntry(Entry);
			zos.write(Buffer);
			// Closing zos finishes the entry and writes the zip's end records into baos, so
			// toByteArray must come after this call to get a complete archive.
			zos.close();
			EncZip = baos.toByteArray();
			// The MIME encoder separates its 76-character lines with CR LF; splitting on LF and
			// trimming each piece removes both characters. Because 76 is a multiple of 4, each
			// line later decodes on its own into whole bytes.
			EncString = Base64.encodeToString(EncZip).split("\n");
			for(int i=0; i<EncString.length; i++)
				fos.write(("\tSystemFile[" + i + "] = \"" + EncString[i].trim() + "\";\r\n").getBytes());
			fos.close();
			fis = null;
			baos = null;
			zos = null;
			Base64 = null;
			fos = null;
			Buffer = null;
			EncZip = null;
			Entry = null;
			EncString = null;			
			return true;
		}catch(IOException ex) {
			CloseStream(fis);
			CloseStream(fos);
			fis = null;
			baos = null;
			zos = null;
			Base64 = null;
			fos = null;
			Buffer = null;
			EncZip = null;
			Entry = null;
			EncString = null;
			ErrMsg.setLength(0);
			ErrMsg.append("檔案轉換時發生錯誤。\n" + ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Rebuilds a file from an array of Base64 lines: each element is decoded separately and
	 * appended, the joined bytes are read as a zip, and only the contents of the first entry are
	 * written to OutFile. A null or empty Source returns false without setting ErrMsg.
	 */
	public boolean Dec64UnzipFile(String[] Source, String OutFile, boolean isNeedBackup) {
		Decoder Decoder = null;
		ByteArrayOutputStream baos = null;
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		byte[] Buffer = new byte[512];
		int i;
		if(Source == null || Source.length == 0)
			return false;
		if(!FileCheck(OutFile, false, true))
			return false;
		// When backup is requested, an existing output file is renamed to "<name>.Bak" before the
		// new file is written, in place of an older backup.
		if(isNeedBackup) {
			if(new File(OutFile).exists()) {
				new File(OutFile + ".Bak").delete();
				new File(OutFile).renameTo(new File(OutFile + ".Bak"));
			}
		}
		try {
			Decoder = java.util.Base64.getMimeDecoder();
			baos = new ByteArrayOutputStream();
			// Decoding element by element works because each stored line holds whole 4-character
			// groups, as the two writers above produce; text that fails to decode makes the
			// decoder throw IllegalArgumentException rather than IOException.
			for(i=0; i<Source.length; i++)
				baos.write(Decoder.decode(Source[i]));
			// The output file is opened, and so truncated, before the zip is read; if a failure
			// happens after this point, the earlier file remains only as OutFile.Bak.
			fos = new FileOutputStream(OutFile);
			zis = new ZipInputStream(new ByteArrayInputStream(baos.toByteArray()));
			zis.getNextEntry();
			// Reading stops at the end of the first entry, so any later entries are ignored.
			while((i = zis.read(Buffer)) > 0)
				fos.write(Buffer, 0, i);
			fos.close();
			zis.close();
			Decoder = null;
			Buffer = null;
			fos = null;
			zis = null;
			baos = null;
			return true;
		}catch(IOException ex) {
			// Only fos needs closing here, since zis wraps an in-memory byte array.
			CloseStream(fos);
			Decoder = null;
			Buffer = null;
			fos = null;
			zis = null;
			baos = null;
			ErrMsg.setLength(0);
			ErrMsg.append("檔案產生時發生錯誤。\n" + ex.getMessage());
			return false;
		}
		
	}
	
	/**
	 * Uses the same decoding as Dec64UnzipFile, but reads the first entry into the caller's Header
	 * array with a single read call instead of writing a file. This gives the bytes that
	 * CheckTblHeader and GetTblVersion(byte[]) inspect.
	 */
	public boolean Dec64UnzipHeader(String[] Source, byte[] Header) {
		Decoder Decoder = null;
		ByteArrayOutputStream baos = null;
		ZipInputStream zis = null;
		int i;
		if(Source == null || Header == null || Source.length == 0 || Header.length < 256)
			return false;
		try {
			Decoder = java.util.Base64.getMimeDecoder();
			baos = new ByteArrayOutputStream();
			for(i=0; i<Source.length; i++)
				baos.write(Decoder.decode(Source[i]));
			zis = new ZipInputStream(new ByteArrayInputStream(baos.toByteArray()));
			zis.getNextEntry();
			zis.read(Header);
			zis.close();
			Decoder = null;
			zis = null;
			baos = null;
			return true;
		}catch(IOException ex) {
			Decoder = null;
			zis = null;
			baos = null;
			ErrMsg.setLength(0);
			ErrMsg.append("檔案產生時發生錯誤。" + ex.getMessage());
			return false;
		}		
	}

	/**
	 * Returns the whole file as an array sized from File.length; it returns null with ErrMsg set
	 * when the file is missing or reading fails.
	 */
	public byte[] ReadAllBytes(File Filename) {
		if(!Filename.exists()) {
			ErrMsg.setLength(0);
			ErrMsg.append("檔案 " + Filename.toString() + " 不存在或長度為0。");
			return null;
		}
		byte[] buffer = null;
		FileInputStream fis = null;
		try {
			buffer = new byte[(int)Filename.length()];
			fis = new FileInputStream(Filename);
			fis.read(buffer);
			fis.close();
			fis = null;
			return buffer;
		}catch(IOException ex) {
			CloseStream(fis);
			buffer = null;
			ErrMsg.setLength(0);
			ErrMsg.append("檔案" + Filename.toString() + "讀取時發生錯誤。\n" + ex.getMessage());
			return null;
		}
	}

	/**
	 * Unlike the File overload, this one also rejects a zero-length file before delegating.
	 */
	public byte[] ReadAllBytes(String Filename) {
		if(!new File(Filename).exists() || new File(Filename).length() == 0) {
			ErrMsg.setLength(0);
			ErrMsg.append("檔案 " + Filename + " 不存在或長度為0。");
			return null;
		}
		return ReadAllBytes(new File(Filename));
	}

	
	/**
	 * Builds an int from Count bytes starting at StartPos, reading each byte as unsigned; isLSB
	 * true means little-endian, and positions out of range return 0. For bytes 0x12 0x34,
	 * big-endian gives (0x12 << 8) + 0x34 = 0x1234, and little-endian gives 0x12 + (0x34 << 8) =
	 * 0x3412.
	 */
	public int BytesToInt(byte[] baByte, int StartPos, int Count, boolean isLSB) {
		int TmpInt = 0, Shift=0;
		if(StartPos > baByte.length || StartPos + Count > baByte.length)
			return TmpInt;
		// For big-endian the first byte is shifted by 8 bits for each byte after it, so a Count of
		// 4 fills the int from its top byte down.
		if(!isLSB) {  //Big-Endian
			Shift = (Count - 1) * 8;
		}
		for(int i=StartPos; i<StartPos + Count; i++) {
			TmpInt = TmpInt + ((baByte[i] & 0xff) << Shift);
			if(!isLSB)
				Shift  -= 8;
			else
				Shift  += 8;
		}
		return TmpInt;
	}
	
	/**
	 * Reverses BytesToInt by writing the low Count bytes of SrcData, highest first for big-endian;
	 * 0x1234 with Count 2 gives 0x12 0x34, or 0x34 0x12 for little-endian. A Count above 4 returns
	 * null, because an int has only four bytes.
	 */
	public byte[] IntToBytes(int SrcData, int Count, boolean isLSB) {
		byte baByte[] = new byte[Count];
		int Shift =0;
		if(Count > 4) return null;
		if(!isLSB) {
			Shift = (Count - 1) * 8;
		}
		for(int i=0; i<Count; i++) {
			baByte[i] = (byte)((SrcData >> Shift ) & 0xff);
			if(!isLSB)
				Shift -= 8;
			else
				Shift += 8;
		}		
		return baByte;
	}
	
	/**
	 * Returns newLength bytes from the start of original, padded with zeros when original is
	 * shorter.
	 */
	public byte[] copyOf(byte[] original, int newLength) {
	    byte[] copy = new byte[newLength];
	    System.arraycopy(original, 0, copy, 0,
	                     Math.min(original.length, newLength));
	    return copy;
	}
	/**
	 * Returns the bytes from index from up to but not including to, padded with zeros past the end
	 * of original; a to below from throws IllegalArgumentException.
	 */
	public static byte[] copyOfRange(byte[] original, int from, int to) {
		int newLength = to - from;
		if (newLength < 0)
			throw new IllegalArgumentException(from + " > " + to);
		byte[] copy = new byte[newLength];
		System.arraycopy(original, from, copy, 0,
		Math.min(original.length - from, newLength));
		return copy;
	}	
	/**
	 * Closes a stream that an error left open; a second error on closing is ignored.
	 */
	void CloseStream(Closeable Stream) {
		if(Stream == null)
			return;
		try {
			Stream.close();
		}catch(IOException ex) {
		}
	}

	/**
	 * Returns the text set by the latest failure that recorded one; successful calls do not clear
	 * it.
	 */
	public String getErrMsg() {
		return ErrMsg.toString();
	}
}
