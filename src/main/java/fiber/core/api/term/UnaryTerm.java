package fiber.core.api.term;

/**
 * Describes a term with a single sub-term
 * 
 *
 */
public interface UnaryTerm extends Term {
   /**
    * Gets the single sub-term of this term
    * 
    * @return
    */
   public Term getOperand();
   
   /**
    * Sets the single sub-term of this term
    * 
    * @param term
    */
   public void setOperand(Term term);
}
