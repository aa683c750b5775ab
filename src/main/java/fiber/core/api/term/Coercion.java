package fiber.core.api.term;

/**
 * Represents an (implicit) coercion of a term to a given value.
 * 
 *
 */
public interface Coercion extends Term {
   /**
    * Returns the term that is coerced.
    * 
    * @return
    */
   public Term getTerm();
}
