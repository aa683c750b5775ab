package fiber.core.api.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.StringLiteral;
import fiber.core.api.type.Type;

/**
 * Abstract string type.
 * 
 */
public interface StringType extends Type {

	 /**
	  * Creates a new string constant.
	  * 
	  * @param location The Location of the string constant.
	  * @param value The value of the string constant.
	  * @returns The string constant.
	  */
	 public StringLiteral newConstant(Location location, String value);
}
