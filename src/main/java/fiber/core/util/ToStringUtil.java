package fiber.core.util;

import java.lang.reflect.Field;

/*
 * ToStringUtil provides a useful service for any class that either doesn't want or doesn't need
 * to write its own toString method but still wants to keep a breadcrumb trail for debugging.
 */
public class ToStringUtil
{
	/**
	 * Generate a field dump string based on the fields and field values of the
	 * given object. Uses reflection.
	 * @param object of which to dump the field contents
	 * @return string dump of the fields this value holds.
	 */
	public static String fieldDump( Object object )
	{
		// Only fields declared by this exact class are listed; inherited fields are left out, and
		// static fields are included.
		Class cls = object.getClass();
		Field[] fields = cls.getDeclaredFields();
		String[] fieldValues = new String[fields.length];
		for (int i = 0; i < fields.length; i++)
		{
			fieldValues[i] = fields[i].getName() + "=";
			try
			{
				fields[i].setAccessible( true );
				// The field value is turned into text with string concatenation, so a null shows
				// as "null" and nested objects use their own toString.
				fieldValues[i] += fields[i].get( object );
			}
			catch (IllegalAccessException e)
			{
				// should not be possible.
				fieldValues[i] += "?";
			}
		}
		return cls.getName() + "(" + StringUtils.join( fieldValues, ", " ) + ")";
	}
}
