/*
 * Checked exception whose only content is a message passed to Exception.
 */
package fiber.core.impl.parse.sable.lexer;

public class LexerException extends Exception {
	public LexerException(String message) {
		super(message);
	}
}
