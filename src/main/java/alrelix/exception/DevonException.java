/*
 * Unchecked exception whose message is the code in square brackets, then the text.
 */
package alrelix.exception;

public class DevonException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DevonException(String code, String message) {
		// Code "E1" with message "bad" gives the message "[E1] bad".
		super("[" + code + "] " + message);
	}

	public DevonException(String code, String message, Throwable cause) {
		super("[" + code + "] " + message, cause);
	}

}
