package fiber.core.api.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.type.Type;

/**
 * Abstract boolean type.
 * 
 */
public interface BooleanType extends Type {
	
	/**
	 * Fetches (or creates) a boolean constant.
	 * 
	 * @param value The value of the boolean constant.
	 * @returns The boolean constant.
	 */
	public BooleanLiteral getConstant(boolean value);

	/**
	 * Creates a new boolean constant.
	 * 
	 * @param location The Location of the boolean constant.
	 * @param value The value of the boolean constant.
	 * @returns The boolean constant.
	 */
	public BooleanLiteral newConstant(Location location, boolean value);
}
