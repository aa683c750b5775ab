package fiber.core.api.term;

/**
 * A term with two sub-terms
 * 
 *
 */
public interface BinaryTerm extends Term {
   /**
    * Gets the left sub-term
    * 
    * @return
    */
   public Term getLeft();
   
   /**
    * Sets the left sub-term
    * 
    * @param term
    */
   public void setLeft(Term term);
   
   /**
    * Gets the right sub-term
    * 
    * @return
    */
   public Term getRight();
   
   /**
    * Sets the right sub-term
    * 
    * @param term
    */
   public void setRight(Term term);
}
