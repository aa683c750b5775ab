/*
 * A reference to a parameter by name, paired with a FunctionType.
 */
package fiber.core.api.term.ref;

import fiber.core.api.type.FunctionType;

public interface ParamReference extends Reference
{
    String getParamName();

    FunctionType getFunctionType();
}
