package fiber.core.api.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.Type;

/**
 * Represents a term in an expression
 * 
 *
 */
public interface Term {
   /**
    * Returns the location where this term was parsed from
    * 
    * @return
    */
   public Location getLocation();
   
   /**
    * Returns true if this term is a literal, or false otherwise
    * 
    * @return
    */
   public boolean isLiteral();
   
   /**
    * Realizes the term based on type information known, setting
    * the type for this term and notifying caller to cause any additional references
    * to be realized.  This method should be idempotent.
    * 
    * @param resolver
    * @param context
    * 
    * @return
    * true if the realization was successful, or false otherwise
    */
   public boolean calculateType(Resolver resolver, BuildContext context);
   
   /**
    * Returns true if the type fully known, or false otherwise
    * 
    * @return
    */
   public boolean isTyped();
   
   /**
    * Returns the calculated type associated with this term
    * 
    * @return
    */
   public Type getType();

   /**
    * Coerces the term if possible to the given type or returns 
    * the term as is if the coercion isn't possible.  If the 
    * coercion is possible and the types are the same, the coercion 
    * may simply return this object.
    * 
    * @param type
    * @return
    */
   public Term asType(Type type);
   
   /**
    * Accepts a term visitor, visiting this term and each of its
    * children, as necessary and returning the final value that is 
    * returned by the visitor.
    * 
    * @param visitor
    * @return
    */
   public Object accept(TermVisitor visitor);
}
