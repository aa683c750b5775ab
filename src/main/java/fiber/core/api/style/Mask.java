package fiber.core.api.style;

import fiber.core.api.term.Term;
import fiber.core.impl.style.MaskImpl;

/**
 * Represents a mask to apply to a property.
 * 
 *
 */
public interface Mask extends StyleChild {
   /**
    * Returns the mask type - necessary to determine the formatting to use
    * for the mask
    *
    * @return
    */
   public String getMaskType();

   /**
    * If this mask does not provide an expression, returns the folded literal string
    * for the mask expression.  Otherwise, this returns null.
    * 
    * @return
    */
   public String getMask();
   
   /**
    * Returns the mask term for this mask
    * 
    * @return
    */
   public Term getMaskTerm();

   /**
    * Sets the mask expression for this term
    * 
    * @param term
    */
   public void setMaskTerm(Term term);
   
   /**
    * Creates a deep copy of this mask.  Note that this mask must
    * be atomized with its parse string, but need not be resolved yet.
    * 
    * @return
    */
   public Mask copyStructure();
   
   /**
    * Gets the mask data type for this mask
    * @return
    */
   public MaskImpl.MaskDataType getMaskDataType();
}
