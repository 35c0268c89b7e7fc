/*
 * Unchecked exception for a failed lookup. Its constructors pass the message and cause straight
 * through.
 */
package e3view.factoryview.main.exception;

public class CFileSelectException extends RuntimeException {

	public CFileSelectException(String msg, Throwable t) {
		super(msg, t);
	}

	public CFileSelectException(String msg) {
		super(msg);
	}

	public CFileSelectException() {
		super();
	}
}
