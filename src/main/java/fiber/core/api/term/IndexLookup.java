package fiber.core.api.term;

/**
 * Represents a group of tokens that encode an index lookup.    Expected to be used in
 * conjunction with dot references to support compound indexed references 
 * such as contacts[0].movist(3)
 * 
 *
 */
public interface IndexLookup extends Term {
   /**
    * Returns the term being subscripted
    * 
    * @return
    */
   public Term getBase();

   /**
    * Returns the term that denotes the subscript to apply to the base
    * 
    * @return
    */
   public Term getIndex();
}
