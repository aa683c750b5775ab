package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * Abstract blob type.
 * 
 */
public interface BlobType extends Type {

}
