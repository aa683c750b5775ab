/*
 * Describes a filter defined by a criteria expression and an order expression. Each is exposed
 * both as source text and in parsed form: the criteria as one term, and the order as a collection
 * of invocations. The filter also reports the references and roots that reach data properties.
 */
package fiber.core.api.entity;

import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.PropertyReference;

import java.util.Collection;

public interface CriteriaFilter extends Filter {

  public String getCriteriaExpression();

  public Term getCriteriaTerm();

  public String getOrderExpression();

  /**
   * Ordering is a collection of invocations, not a single term, so one filter can carry several
   * order terms.
   */
  public Collection<Invocation> getOrderTerms();

  public Collection<PropertyReference> getDataPropertyReferences();

  public Collection<DataProperty> getDataPropertyRoots();

  public static final String GET_BY_PREFIX = "getBy";

  public static final String GET_ALL_NAME = "getAll";
}
