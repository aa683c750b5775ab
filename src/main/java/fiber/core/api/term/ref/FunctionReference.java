/*
 * A reference that names a function and exposes both its Service and its Function.
 */
package fiber.core.api.term.ref;

import fiber.core.api.service.Function;
import fiber.core.api.service.Service;

public interface FunctionReference extends Reference
{
    String getFunctionName();

    Service getService();

    Function getFunction();
}
