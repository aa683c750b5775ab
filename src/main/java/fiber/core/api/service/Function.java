package fiber.core.api.service;

import fiber.core.api.Annotations;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.type.FunctionType;

/**
 * Represents a service function.
 * 
 *
 */
public interface Function extends Declaration, Annotations {
   /**
    * Returns the location where this function was parsed from
    * 
    * @return
    */
   public Location getLocation();
   
   /**
    * Returns the name of this function
    * 
    * @return
    */
   public String getName();

   /**
    * Returns the argument list expression for this function
    * 
    * @return
    */
   public String getArgumentListExpression();

   /**
    * Returns the untyped function body expression
    * @return
    */
   public String getBodyExpression();

   /**
    * Returns the return type expression for this function
    * 
    * @return
    */
   public String getReturnTypeExpression();

   /**
    * Gets a flag indicating whether this function is explicitly typed or not.  If a function
    * is explicitly typed, we will not infer it's types and instead rely upon those types declared
    * explicitly.
    * 
    * @return
    */
   public boolean isExplicitlyTyped();

   /**
    * Returns the function signature for this function.  The signature includes the types of all
    * arguments and return type.  It does not include argument names, concrete expressions, or
    * the function name.
    *  
    * @return
    */
   public FunctionType getSignature();
   
   /**
    * Returns true if this function is a prototype function - eg, a function that has not yet 
    * been associated with service code.
    * 
    * @return
    */
   public boolean isPrototype();
   
   /**
    * Returns the body for this function, bound to its service such that service 
    * references resolve to this service
    *   
    * @return
    */
   public Term getBody();
}
