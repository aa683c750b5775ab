/*
 * Resolves type expressions and value expressions into types and terms against a stack of scopes.
 * Callers push a type, style validation or function scope before resolving and call popScope
 * afterwards, so names resolve within that context. The resolver also supplies the model, base
 * types and the factories used while building terms. The ambient entity and style validation
 * property it reports come from the current scopes. checkGuardSatisfaction tests whether one guard
 * implies the guards of the members a term refers to.
 */
package fiber.core.api.scope;

import fiber.core.api.BuildContext;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;

public interface Resolver {

  public Model getModel();

  public BaseTypes getBaseTypes();

  public DefinitionFactory getDefinitionFactory();

  public TermFactory getTermFactory();

  public void pushTypeScope(Type type);

  public void pushStyleValidationScope(Property property);

  public void pushFunctionScope(FunctionType functionType);

  /**
   * Pushes and pops must pair up; an unmatched push leaves later lookups and the ambient entity or
   * property tied to a stale context.
   */
  public Scope popScope();

  public Type resolveTypeExpression(
      String typeExpression,
      Location location,
      BuildContext buildContext);

  public Term parseTerm(
      String expression,
      Location location,
      BuildContext buildContext);

  public Term buildTerm(
      String expression,
      Location location,
      BuildContext buildContext);

  /**
   * Unlike buildTerm, this takes the entity that the expression is built against.
   */
  public Term buildEntityTerm(
      String expression,
      Location location,
      Entity ambientEntity, // TODO: superfluous?
      BuildContext buildContext);

  /**
   * Tells whether the given guard implies the guards of the members that toCheck refers to.
   */
  public boolean checkGuardSatisfaction(
      BuildContext buildContext,
      Term guard,
      Term toCheck);

  public Entity getAmbientEntity();

  public Property getAmbientStyleValidationProperty();

}
