package fiber.core.util;

import fiber.core.api.Definition;

/*
 * NameUtil collects methods that are useful in various contexts where Strings are
 * used as identifiers for entities and services. The methods do a variety of interesting
 * things from dealing with fully qualified names, handling notional name errors, and
 * converting quasi-symbolic names to simple readable text.
 */
public class NameUtil
{
	private static final String STYLE_STRING = "style";
	private static final String SERVICE_STRING = "service";
	private static final String ENTITY_STRING = "entity";

	/**
	 * Used in absence of an essential name piece.
	 */
	public static final String DEFAULT_NAME = "_default_";

	/**
	 * Basic identifier types in the language.
	 */
	public enum NameType
	{
		GENERAL, ENTITY, SERVICE, PROPERTY, FUNCTION
	}

	/**
	 * Convert a name that is qualified to an unqualified name.
	 * @param s - name to unqualify
	 * @return the unqualified name, all that was after the last dot (if any)
	 */
	public static String unqualify( String s )
	{
		int lastDot = s.lastIndexOf( '.' );
		// For "a.b.C" this gives "C"; a name with no dot comes back whole, and a trailing dot
		// gives "".
		return lastDot >= 0 ? s.substring( lastDot + 1 ) : s;
	}

	/**
	 * Return the qualifier part of the presumably qualified name. The qualifier starts at the beginning of the
	 * string and ends before the last dot that occurs in the string.
	 * @param s - qualified name
	 * @return the qualifier, all that was before the last dot (if any)
	 */
	public static String qualifier( String s )
	{
		int lastDot = s.lastIndexOf( '.' );
		// For "a.b.C" this gives "a.b"; with no dot the qualifier is "", never null.
		return lastDot >= 0 ? s.substring( 0, lastDot ) : "";
	}

	/**
	 * Get the file's stem name given the full path to a file.
	 * @param path - path to file
	 * @return String; the stem of the file in the path
	 */
	public static String getFilenameStemFromPath( String path )
	{
		// cut off everything before last slash (if there is one)
		int lastSlash = path.lastIndexOf( '/' );
		if (lastSlash >= 0)
		{
			path = path.substring( lastSlash + 1 );
		}

		// cut off everything after first dot period (if there is one)
		int firstDot = path.indexOf( '.' );
		// The first dot is used, not the last, so "dir/x.tar.gz" gives "x"; only '/' is treated as
		// a separator.
		if (firstDot >= 0)
		{
			path = path.substring( 0, firstDot );
		}

		return path;
	}

	/**
	 * Predicate indicating that the given name is valid under the context of the name type. The
	 * rules for names in this system are fairly simplistic. Names start with an '_' or a letter,
	 * then contain any number of numbers, letters and underscore characters. Entity and Service
	 * names aren't allowed to start with a lower-case letter.
	 * @param s - name string to be validated
	 * @param nameType - context for the name evaluation
	 * @return boolean; true if the name is considered valid and acceptable for use.
	 */
	public static boolean isValidName( String s, NameType nameType )
	{
		// An empty name is never valid; a null name throws.
		if (s.length() == 0)
			return false;

		if (!isNameFirstChar( s.charAt( 0 ) ))
			return false;

		// Only lower-case starts are rejected, so "_x" is still a valid entity or service name.
		if (( nameType == NameType.ENTITY || nameType == NameType.SERVICE ) && Character.isLowerCase( s.charAt( 0 ) ))
			return false;

		for (int i = 1; i < s.length(); i++)
		{
			if (!isNameFollowChar( s.charAt( i ) ))
				return false;
		}
		return true;
	}

	/**
	 * This method forces illegal characters to be '_' and then also makes sure
	 * that the first character is a letter or an '_' if the original name isn't
	 * coming out that way.
	 */
	public static String makeValidName( String name )
	{
		// if name length is 0, use default name string
		if (name.length() == 0)
		{
			// An empty input gives DEFAULT_NAME; otherwise the output has the same length as the
			// input because every character maps to exactly one.
			return DEFAULT_NAME;
		}

		// create StringBuilder object for string that will be built
		StringBuilder newString = new StringBuilder( name.length() );

		// first character in newString should always be a letter (upper
		// or lower case) or an '_'
		if (!isNameFirstChar( name.charAt( 0 ) ))
		{
			// An invalid first character is replaced rather than prefixed, so "9ab" becomes "_ab",
			// not "_9ab".
			newString.append( '_' );
		}
		else
		{
			newString.append( name.charAt( 0 ) );
		}

		// appending the rest of the original string to newString
		for (int i = 1; i < name.length(); i++)
		{
			if (!isNameFollowChar( name.charAt( i ) ))
			{
				newString.append( '_' );
			}
			else
			{
				newString.append( name.charAt( i ) );
			}
		}

		return newString.toString();
	}

	private static boolean isNameFirstChar( char ch )
	{
		return Character.isLetter( ch ) || ch == '_';
	}

	private static boolean isNameFollowChar( char ch )
	{
		return isNameFirstChar( ch ) || Character.isDigit( ch );
	}

	/**
	 * Convert a string as separated by hyphens (-) to a camel case version
	 * @param s - string to convert
	 * @return camel-cased version of the input
	 */
	public static String hyphensToCamelCase( String s )
	{
		return separatedToCamelCase( s, "-" );
	}

	/**
	 * Convert a string as separated by underscores (_) to a camel case version
	 * @param s - string to convert
	 * @return camel-cased version of the input
	 */
	public static String underscoresToCamelCase( String s )
	{
		return separatedToCamelCase( s, "_" );
	}

	/**
	 * Convert a string as separated by the provided separator to a camel case version
	 * @param s - string to convert
	 * @return camel-cased version of the input
	 */
	public static String separatedToCamelCase( String s, String sep )
	{
		return separatedToCompound( s, sep, false );
	}

	public static String hyphensToCaps( String s )
	{
		return separatedToCaps( s, "-" );
	}

	public static String underscoresToCaps( String s )
	{
		return separatedToCaps( s, "_" );
	}

	public static String separatedToCaps( String s, String sep )
	{
		return separatedToCompound( s, sep, true );
	}

	public static String separatedToCompound( String s, String sep, boolean upperInitial )
	{
		StringBuffer sb = new StringBuffer();
		// split takes sep as a regular expression, and a leading separator yields an empty first
		// part, so charAt(0) would throw on input like "-a" or on an empty s; doubled separators
		// likewise give an empty part.
		String[] parts = s.split( sep );
		String part = parts[0];
		// The first part keeps its own initial case unless upperInitial is set. For example,
		// "foo-bar" gives "fooBar", or "FooBar" with upperInitial.
		sb.append( upperInitial ? Character.toUpperCase( part.charAt( 0 ) ) : part.charAt( 0 ) ).append( part.substring( 1 ) );
		for (int i = 1; i < parts.length; i++)
		{
			part = parts[i];
			sb.append( Character.toUpperCase( part.charAt( 0 ) ) ).append( part.substring( 1 ) );
		}
		return sb.toString();
	}

	/**
	 * Converts the provided name (ignoring initial case) to hyphenated lower-case name.
	 * @param s - a name containing adjacent letters that are are case-distinct.
	 */
	public static String compoundToHyphens( String s )
	{
		return compoundToSeparated( s, "-" ).toLowerCase();
	}

	/**
	 * Converts the provided name (ignoring initial case) to an underscored upper-case name.
	 * @param s - a name containing adjacent letters that are are case-distinct.
	 */
	public static String compoundToUnderscores( String s )
	{
		return compoundToSeparated( s, "_" ).toUpperCase();
	}

	/**
	 * Converts the provided name (ignoring initial case) to a separated version in the original
	 * case.
	 * @param s - a name containing adjacent letters that are are case-distinct.
	 */
	public static String compoundToSeparated( String s, String sep )
	{
		if (s.length() > 0)
		{
			StringBuffer sb = new StringBuffer();
			char[] chars = s.toCharArray();
			sb.append( chars[0] );
			for (int i = 1; i < chars.length; i++)
			{
				char c = chars[i];
				// A break goes before every upper-case letter after the first, so "HTTPServer"
				// becomes "H-T-T-P-Server" before the case change.
				if (Character.isUpperCase( c ))
				{
					sb.append( sep );
				}
				sb.append( c );
			}
			return sb.toString();
		}
		return s;
	}

	public static String unpack( String s )
	{
		if (s.length() == 0)
			return s;

		if (s.contains( "_" ))
		{
			// Underscores take priority over hyphens, and only one kind of separator is split; for
			// example, "max_value" gives "MaxValue" joined by StringUtils.join.
			return StringUtils.join( capitalizeEach( StringUtils.split( s.replace( '_', ' ' ), ' ' ) ) );
		}

		if (s.contains( "-" ))
		{
			return StringUtils.join( capitalizeEach( StringUtils.split( s.replace( '-', ' ' ), ' ' ) ) );
		}

		String phrase = compoundToSeparated( s, " " );
		// Camel case is split at capitals and only the first letter is raised, so "maxValue" gives
		// "Max Value".
		return phrase.substring( 0, 1 ).toUpperCase() + phrase.substring( 1 );
	}

	/**
	 * Create a copy of the provided array of strings but with each capitalized
	 * @param strings
	 * @return array of capitalized strings
	 */
	public static String[] capitalizeEach( String[] strings )
	{
		String[] result = new String[strings.length];
		for (int i = 0; i < strings.length; i++)
		{
			result[i] = StringUtils.capitalize( strings[i] );
		}
		return result;
	}

	/**
	 * Special description name needed for error messages about a definition.
	 * @param definition - an entity, service or style definition.
	 */
	public static String getDefinitionNameForError( Definition definition )
	{
		if (definition.isEntity())
			return ENTITY_STRING;
		if (definition.isService())
			return SERVICE_STRING;
		if (definition.isStyle())
			return STYLE_STRING;
		// A single space is returned for a definition that is none of the three kinds, rather than
		// an empty string or null.
		return " ";
	}
}
