package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * Abstract opaque type.
 * 
 */
public interface OpaqueType extends Type {

}
