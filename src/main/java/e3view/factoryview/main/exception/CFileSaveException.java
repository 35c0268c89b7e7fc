/*
 * Unchecked exception for a failed save. Its constructors pass the message and cause straight
 * through.
 */
package e3view.factoryview.main.exception;

public class CFileSaveException extends RuntimeException {
	public CFileSaveException(String msg, Throwable t) {
		super(msg, t);
	}

	public CFileSaveException(String msg) {
		super(msg);
	}

	public CFileSaveException() {
		super();
	}
}
