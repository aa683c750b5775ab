/*
 * Narrows Lambda so getType returns a MethodType, a covariant override of the inherited
 * FunctionType result.
 */
package fiber.core.api.term.function;

import fiber.core.api.type.MethodType;

public interface MethodLambda extends Lambda
{
    MethodType getType();
}
