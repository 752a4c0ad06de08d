/*
 * Lists the input methods, each with a numeric id and a string name, and finds a constant from
 * either.
 */
package tw.org.seldeno.ime;

public enum Ime{
	CMEX_PHONETIC(1, "phonetic"),
	CMEX_CHANGJIE(2, "changjei"),
	CMEX_TCC(3, "tcc"),
	CMEX_EUC(4, "euc"),
	CMEX_LIU(9, "liu"),
	WIN_PHONETIC(5, "windowsPhonetic"),
	WIN_CHANGJIE(6, "windowsChangjei"),
	WIN_NEW_PHONETIC(7, "windowsNewPhonetic"),
	WIN_NEW_CHANGJIE(8, "windowsNewChangjei"),
	NULL(-1, "NULL");
	
	private int id;
	private String name;
	private Ime(int id, String name) {
		this.id = id;
		this.name = name;
	}
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	
	/**
	 * Every constant is scanned and no two ids are equal, so at most one matches. An unknown id
	 * such as 10 gives NULL rather than null.
	 */
	public static Ime parse(int id){
		Ime ime = null;
		for(Ime tmp : values()){
			if(id == tmp.getId()){
				ime = tmp;
			}
		}
		if(ime == null) ime = NULL;
		return ime;
	}

	/**
	 * A null name throws NullPointerException. Matching is case-sensitive, so "Phonetic" gives
	 * NULL.
	 */
	public static Ime parse(String name){
		Ime ime = null;
		for(Ime tmp : values()){
			if(name.equals(tmp.getName())){
				ime = tmp;
			}
		}
		if(ime == null) ime = NULL;
		return ime;
	}
}
