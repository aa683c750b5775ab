/*
 * Each method passes its arguments unchanged to the commons-lang3 method of the same name and
 * parameters, so null input and empty input behave as that library defines.
 */
package fiber.core.util;

import java.util.Iterator;

/**
 * The string helpers the code calls, handed on to commons-lang3.
 */
public class StringUtils
{
	public static String join( Object[] array )
	{
		return org.apache.commons.lang3.StringUtils.join( array );
	}

	/**
	 * Example: {"a", "b"} with ", " gives "a, b".
	 */
	public static String join( Object[] array, String separator )
	{
		return org.apache.commons.lang3.StringUtils.join( array, separator );
	}

	public static String join( Iterator<?> iterator, String separator )
	{
		return org.apache.commons.lang3.StringUtils.join( iterator, separator );
	}

	/**
	 * commons-lang3 treats adjacent separators as one, so "a,,b" split on ',' gives ["a", "b"]
	 * with no empty token.
	 */
	public static String[] split( String s, char separator )
	{
		return org.apache.commons.lang3.StringUtils.split( s, separator );
	}

	public static String capitalize( String s )
	{
		return org.apache.commons.lang3.StringUtils.capitalize( s );
	}
}
