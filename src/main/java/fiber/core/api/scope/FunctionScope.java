/*
 * Scope that exposes the function type it was created for, as pushed through
 * Resolver.pushFunctionScope.
 */
package fiber.core.api.scope;

import fiber.core.api.type.FunctionType;

public interface FunctionScope extends Scope {
  
  public FunctionType getFunctionSignature();
}
