/*
 * Unchecked exception for a failed delete. Its constructors pass the message and cause straight
 * through.
 */
package e3view.factoryview.main.exception;

public class CFileDeleteException extends RuntimeException {
	public CFileDeleteException(String msg, Throwable t) {
		super(msg, t);
	}

	public CFileDeleteException(String msg) {
		super(msg);
	}

	public CFileDeleteException() {
		super();
	}
}
