package tw.org.seldeno.ime.dic;

import tw.org.seldeno.ime.ImeException;

/**
 * <p>
 * CMEX输入法字库数据库异常。
 * </p>
 * 
 */
public class CmexImeDictionaryException extends ImeException {
	private static final long serialVersionUID = 6073209202119111137L;

	/**
	 * <p>
	 * 构造方法
	 * </p>
	 * 
	 * @param msg
	 *            异常内容描述。
	 */
	public CmexImeDictionaryException(String msg) {
		super(msg);
	}

	/**
	 * <p>
	 * 构造方法
	 * </p>
	 * 
	 * @param throwable
	 *            {@link Throwable}
	 */
	public CmexImeDictionaryException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * <p>
	 * 构造方法
	 * </p>
	 * 
	 * @param msg
	 *            异常内容描述。
	 * @param throwable
	 *            {@link Throwable}
	 */
	public CmexImeDictionaryException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

}
