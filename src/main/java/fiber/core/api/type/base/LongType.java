package fiber.core.api.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.LongLiteral;
import fiber.core.api.type.Type;

/**
 * Abstract long type.
 * 
 */
public interface LongType extends Type {

	/**
	 * Creates a new long constant.
	 * 
	 * @param location The Location of the type declaration.
	 * @param value The value of the long constant.
	 * @returns The long constant.
	 */
	 public LongLiteral newConstant(Location location, long value);
}
