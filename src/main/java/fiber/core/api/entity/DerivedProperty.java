/*
 * Describes a property whose value comes from an expression, held both as text and as a parsed
 * term. The term can be replaced through setValueTerm. The property lists the function references,
 * service invocations, property references and property roots involved, with the references and
 * roots that reach data properties also available separately. getServiceReferences widens its
 * result with the two flags documented on it.
 */
package fiber.core.api.entity;

import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.PropertyReference;

import java.util.Collection;

public interface DerivedProperty extends Property {

  boolean isConstraint();

  public String getValueExpression();

  public Term getValueTerm();

  public void setValueTerm(Term newValueTerm);

  public Collection<FunctionReference> getFunctionReferences();

  public Collection<Invocation> getServiceInvocations();

  /**
   * includeStandard keeps the built-in functions service; closure also takes the services of the
   * derived properties this one depends on.
   */
  public Collection<Service> getServiceReferences(boolean includeStandard,
      boolean closure);

  public Collection<PropertyReference> getPropertyReferences();

  public Collection<Property> getPropertyRoots();

  /**
   * Counterpart of getPropertyReferences limited to data properties, as getDataPropertyRoots is to
   * getPropertyRoots.
   */
  public Collection<PropertyReference> getDataPropertyReferences();

  public Collection<DataProperty> getDataPropertyRoots();

  public static final String AdobePatentID_B933 = "AdobePatentID=\"B933\"";
}
