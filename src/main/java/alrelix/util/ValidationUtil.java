package alrelix.util;

public class ValidationUtil {

	/** false when the value holds a character used for script injection. */
	public static boolean checkXSS(String value) {
		// (?s) lets "." cross line breaks, so a character after a newline is still caught. Null
		// passes.
		return value == null || !value.matches("(?s).*[<>\"'&].*");
	}

}
