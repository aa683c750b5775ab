package fiber.core.api.style;

import fiber.core.api.BuildContext;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;

import java.util.Collection;

/**
 * Represents a validation to apply to a property
 * 
 *
 */
public interface Validation extends LocalizeableStyleMessage {
   
   /**
    * Returns the validation expression associated with this validation
    * 
    * @return
    */
   public String getValidationExpression();

   /**
    * Sets the term to use for validation.
    */
   public void setValidationExpression(Term subTerm);
   
   /**
    * Returns the sub-term of the validation expression term
    * 
    * @return
    */
   public Term getValidationTerm();
   
   /**
    * Creates a deep copy of this validation.  Note that this validation must
    * be atomized with its parse string, but need not be resolved yet.
    * 
    * @return
    */
   public Validation copyStructure();
   
   /**
    * Parses the validation expression term for this validation - 
    * returning true if our parsed validation expression is valid
    * 
    * @param resolver
    * @param context
    * @return
    */
   public boolean parseExpressionTerm(Resolver resolver, BuildContext context);
   
   /**
    * Gets the service dependencies for this validation
    * 
    * @return
    */
   public Collection<Service> getServiceDependencies();
   
   /**
    * Returns a collection of all invocations that dot-bind to services.  Note that
    * this may return calls that do not correspond to function calls, eg "someservice.someoperation.someoperation2"
    * 
    * @return
    */
   public Collection<Invocation> getServiceInvocations();
   
   /**
    * Returns a unique identifier for this validation that never changes 
    * for its life time.
    * 
    * @return
    */
   public String uniqueIdentifier();
}
