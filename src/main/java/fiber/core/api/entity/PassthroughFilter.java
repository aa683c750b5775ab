/*
 * Filter described by an arguments expression and a query string, both as text.
 */
package fiber.core.api.entity;

public interface PassthroughFilter extends Filter {

  public String getArgumentsExpression();

  public String getQuery();
}
