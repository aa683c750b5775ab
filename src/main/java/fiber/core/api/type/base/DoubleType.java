package fiber.core.api.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.DoubleLiteral;
import fiber.core.api.type.Type;

/**
 * Abstract double type.
 * 
 */
public interface DoubleType extends Type {

	/**
	 * Creates a new double constant.
	 * 
	 * @param location The Location of the type declaration.
	 * @param value The value of the double constant.
	 * @returns The double constant.
	 */
	 public DoubleLiteral newConstant(Location location, double value);
}
