package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * Abstract date type.
 * 
 */
public interface DateType extends Type {

}
