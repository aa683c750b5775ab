package fiber.core.api.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.FloatLiteral;
import fiber.core.api.type.Type;

/**
 * Abstract float type.
 * 
 */
public interface FloatType extends Type {

	/**
	 * Creates a new float constant.
	 * 
	 * @param location The Location of the type declaration.
	 * @param value The value of the constant.
	 * @returns The float constant.
	 */
	 public FloatLiteral newConstant(Location location, float value);
}
