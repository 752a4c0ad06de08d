package org.seldeno.TBL_API3.IMEUtil;

/**
 * Blank placeholders for the built-in input-method tables and the EUDC font, whose real data
 * cannot be had here. Each field holds the lines that ZippingFiletoEnc64 writes: Base64 of a zip
 * with one entry. Every table is a blank Windows table, a 256-byte header of version 1.0 with no
 * entries; EudcFile is an empty file.
 */
public class ZippedTblFile {

	/**
	 * The three lines together are one Base64 text and must stay in this order. The decoded table
	 * is only the blank 256-byte header.
	 */
	private static final String[] BlankTbl = {
		"UEsDBBQACAgIAEItjF0AAAAAAAAAAAAAAAAJAAAAYmxhbmsudGJsY2B0Dvf0iw9x8mFkGIkAAFBL",
		"BwguWhzUEAAAAAABAABQSwECFAAUAAgICABCLYxdLloc1BAAAAAAAQAACQAAAAAAAAAAAAAAAAAA",
		"AAAAYmxhbmsudGJsUEsFBgAAAAABAAEANwAAAEcAAAAAAA==" };

	private static final String[] BlankEudc = {
		"UEsDBBQACAgIAEItjF0AAAAAAAAAAAAAAAAJAAAAYmxhbmsudHRlAwBQSwcIAAAAAAIAAAAAAAAA",
		"UEsBAhQAFAAICAgAQi2MXQAAAAACAAAAAAAAAAkAAAAAAAAAAAAAAAAAAAAAAGJsYW5rLnR0ZVBL",
		"BQYAAAAAAQABADcAAAA5AAAAAAA=" };

	/**
	 * Every table field shares the one BlankTbl array, so a change to an element of one field
	 * shows in all of them.
	 */
	String[] Cns_b5u = BlankTbl;
	String[] Big5Cj = BlankTbl;
	String[] Big5Ph = BlankTbl;
	String[] Big5Array = BlankTbl;
	String[] Big5Dayi = BlankTbl;
	String[] Big5Quick = BlankTbl;
	String[] Big5NewPh98a = BlankTbl;
	String[] Big5NewCj98a = BlankTbl;
	String[] UniNewPh = BlankTbl;
	String[] UniNewCj = BlankTbl;
	String[] UniNewPh98a = BlankTbl;
	String[] UniNewCj98a = BlankTbl;
	String[] UniCj = BlankTbl;
	String[] UniPh = BlankTbl;
	String[] UniArray = BlankTbl;
	String[] UniDayi = BlankTbl;
	String[] UniQuick = BlankTbl;
	String[] UniNewPhXP = BlankTbl;
	String[] UniNewCjXP = BlankTbl;
	String[] UniNewPh2003 = BlankTbl;
	String[] UniNewCj2003 = BlankTbl;
	String[] UniNewPh2007 = BlankTbl;
	String[] UniNewCj2007 = BlankTbl;
	/**
	 * EudcFile alone uses BlankEudc, which unzips to an empty file rather than a table header.
	 */
	String[] EudcFile = BlankEudc;
}
