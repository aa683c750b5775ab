/*
 * Entity child that selects among cases by a selector, given both as an expression and as a term.
 * Each case is keyed by its literal selector value in getCaseMap, and a default case can be set
 * separately. The services used by the selector can be listed, with flags controlling what is
 * included.
 */
package fiber.core.api.entity;

import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.Literal;

import java.util.Collection;
import java.util.Map;

public interface Variant extends EntityChild {

  String getSelectorExpression();

  Term getSelectorTerm();

  Collection<VariantCase> getCases();

  Map<Literal, VariantCase> getCaseMap();

  VariantDefault getDefault();

  VariantCase addCase(VariantCase selectorCase);

  void setDefault(VariantDefault variantDefault);

  Collection<Service> getSelectorServiceReferences(boolean includeStandard, boolean includeImpliedServices);

  public static final String AdobePatentID_B935 = "AdobePatentID=\"B935\"";
}
