/*
 * A function type that also exposes an Entity.
 */
package fiber.core.api.type;

import fiber.core.api.entity.Entity;

public interface MethodType extends FunctionType
{
    Entity getEntity();
}
