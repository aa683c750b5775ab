/*
 * Specialises EntityChildReference for methods, adding the method's name and its Method object.
 */
package fiber.core.api.term.ref;

import fiber.core.api.entity.Method;

public interface MethodReference extends EntityChildReference
{
    String getMethodName();

    Method getMethod();
}
