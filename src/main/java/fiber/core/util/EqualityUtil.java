package fiber.core.util;

import fiber.core.api.Declaration;

/*
 * EqualityUtil provides a simple method to handle the testing of two object references for equality when neither or both may be null.
 */
public class EqualityUtil
{
	/**
	 * Determine whether the two references point to objects that are equivalent as judged by
	 * the equals() method.  null is considered equivalent to null only and not to any
	 * non-null reference.
	 * @param obj1
	 * @param obj2
	 * @return true if both are null, or if they are non-null and equal() says they are equal.
	 */
	public static boolean areEquivalent(Object obj1, Object obj2)
	{
		// Checking both non-null first means equals() is only ever called on a non-null receiver,
		// so a null argument can never throw here.
		if (obj1 != null && obj2 != null)
			return obj1.equals(obj2);

		if (obj1 == null && obj2 != null || obj1 != null && obj2 == null)
			return false;

		return true;
	}
	
	/**
	 * Same null rules as areEquivalent, but compares with unresolvedEquals instead of equals; two
	 * nulls are equivalent, one null is not.
	 */
	public static boolean areUnresolvedEquivalent(Declaration dec1, Declaration dec2)
	{
		if (dec1 != null && dec2 != null)
			return dec1.unresolvedEquals(dec2);
		if (dec1 == null && dec2 != null || dec1 != null && dec2 == null)
			return false;
		return true;
	}
}
