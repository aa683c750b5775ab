/*
 * Scope backed by a stack of scopes that it pushes, pops and iterates. It reports the ambient
 * type, style validation property and function signature taken from those scopes.
 */
package fiber.core.api.scope;

import fiber.core.api.entity.Property;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;

public interface ScopeStack extends Scope {

  public void pushScope(Scope scope);

  public Scope popScope();

  public Iterable<Scope> getScopes();

  public Type getAmbientType();

  public Property getAmbientStyleValidationProperty();

  public FunctionType getAmbientFunctionSignature();
}
