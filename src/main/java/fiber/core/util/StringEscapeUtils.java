package fiber.core.util;

/**
 * Resolves Java escapes in string literals, handed on to commons-text.
 */
public class StringEscapeUtils
{
	public static String unescapeJava( String s )
	{
		// A null input comes back as null, as with the commons-text method.
		return org.apache.commons.text.StringEscapeUtils.unescapeJava( s );
	}
}
