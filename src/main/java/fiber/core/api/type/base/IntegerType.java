package fiber.core.api.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.IntegerLiteral;
import fiber.core.api.type.Type;

/**
 * Abstract integer type.
 * 
 */
public interface IntegerType extends Type {

	/**
	 * Creates a new integer constant.
	 * 
	 * @param location The Location of the type declaration.
	 * @param value The value of the constant.
	 * @returns The integer constant.
	 */
	 public IntegerLiteral newConstant(Location location, int value);
}
