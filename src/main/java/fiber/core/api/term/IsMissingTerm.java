package fiber.core.api.term;

import fiber.core.api.term.ref.Reference;

/**
 * Represents a term that returns true if its single reference is missing, false 
 * otherwise.
 * 
 *
 */
public interface IsMissingTerm extends Term {
   /**
    * Returns the reference we use to check if we are missing
    * 
    * @return
    */
   public Reference getReference();
}
