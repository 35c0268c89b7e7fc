/*
 * Unchecked exception type whose three constructors each hand the message and cause, the message
 * alone, or nothing straight to RuntimeException.
 */
package e3view.factoryview.main.exception;

public class CFileDownloadException extends RuntimeException {
	public CFileDownloadException(String msg, Throwable t) {
		super(msg, t);
	}

	public CFileDownloadException(String msg) {
		super(msg);
	}

	public CFileDownloadException() {
		super();
	}
}
