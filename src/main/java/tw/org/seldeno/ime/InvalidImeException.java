/*
 * ImeException for an input method that can't be used, built from the Ime, a message, or a cause.
 */
package tw.org.seldeno.ime;

public class InvalidImeException extends ImeException{

	private static final long serialVersionUID = 8096786129513368855L;
	/**
	 * The message comes from the constant's id and name, e.g. NULL gives "Invlid Ime. id=-1
	 * ,name=NULL".
	 */
	public InvalidImeException(Ime ime) {
		this(String.format("Invlid Ime. id=%s ,name=%s", ime.getId(),ime.getName()));
	}
	public InvalidImeException(String msg) {
		super(msg);
	}
    public InvalidImeException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
    public InvalidImeException(Throwable throwable) {
        super(throwable);
    }
}
