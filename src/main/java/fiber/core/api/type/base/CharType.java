package fiber.core.api.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.CharacterLiteral;
import fiber.core.api.type.Type;

/**
 * Abstract character type.
 * 
 */
public interface CharType extends Type {

	/**
	 * Creates a new character constant.
	 * 
	 * @param location The Location of the character type declaration.
	 * @param value The value of the character constant.
	 * @returns The character constant.
	 */
	 public CharacterLiteral newConstant(Location location, char value);
}
