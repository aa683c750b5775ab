package fiber.core.api.parse;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

/**
 * Turns expression and type text into terms and types.
 */
public interface ExpressionParser {

  /**
   * Takes an expression/text String, a Location, and a BuildContext, and
   * returns a resulting Term. The Location is generally the location of the
   * entity or property to which the expression is being associated.
   */
  public Term parseValueExpression(String expression, Location location,
      BuildContext buildContext);

  /**
   * Takes a type expression/text String, a Location, and a BuildContext, and
   * returns a resulting Type. The Location is generally the location of the
   * property to which the type expression is being associated.
   * TODO: TypeVariables?
   */
  public Type parseTypeExpression(String expression, Location location,
      BuildContext buildContext);
}
