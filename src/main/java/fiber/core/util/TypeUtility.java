package fiber.core.util;

/*
 * TypeUtility is a module that holds some type utilities.
 * The isTypeExpressionNumeric method is a convenient predicate that considers whether a type
 * expression is numeric, in which case some of the common arithmetic operators can be used.
 */
public class TypeUtility
{
	/**
	 * Predicate used primarily to determine whether the type of this expression value
	 * is presently compatible with a numeric operation.
	 * @return true if, and only if, the type expression is 'float', 'double', 'integer'
	 *         or 'long'.
	 */
	public static boolean isTypeExpressionNumeric( String typeExpression )
	{
		// The match is exact and case-sensitive, so "Integer" or "int" are not numeric; a null
		// argument gives false.
		return "double".equals( typeExpression ) //
				|| "float".equals( typeExpression ) //
				|| "integer".equals( typeExpression ) //
				|| "long".equals( typeExpression );
	}
}
