package tw.org.seldeno.ime.tbl;

import tw.org.seldeno.ime.ImeException;

/**
 * Be thrown when occurrs something error during loading, parsing table data.
 *
 */
public class CmexImeTableException extends ImeException {

	/**
	 * Fixed serial version so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -5662463753375989231L;


	/** Creates the exception with a message. */
	public CmexImeTableException(String msg) {
		// The message and cause are passed unchanged to ImeException.
		super(msg);
	}

	/** Creates the exception with a cause. */
	public CmexImeTableException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Creates the exception with a message and a cause.
	 */
	public CmexImeTableException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

}
