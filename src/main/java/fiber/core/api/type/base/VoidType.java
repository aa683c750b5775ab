package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * Abstract void type.
 * 
 */
public interface VoidType extends Type {
	
}
