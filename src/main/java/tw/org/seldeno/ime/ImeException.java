/*
 * Checked exception for input-method errors, carrying a message, a cause, or both.
 */
package tw.org.seldeno.ime;

public class ImeException extends Exception{
	private static final long serialVersionUID = 2845939602697613406L;
	public ImeException(String msg) {
		super(msg);
	}
    public ImeException(Throwable throwable) {
        super(throwable);
    }
    public ImeException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
