package fiber.core.api.style;

import fiber.core.api.Annotations;
import fiber.core.api.Declaration;
import fiber.core.api.Location;

/**
 * Represents any child of a style
 * 
 *
 */
public interface StyleChild extends Annotations, Declaration {
   /**
    * Returns the location where this child was defined
    * 
    * @return
    */
   public Location getLocation();

   /**
    * Returns true if this style child is a message
    * 
    * @return
    */
   public boolean isMessage();
   
   /**
    * Returns true if this style child is a mask
    * 
    * @return
    */
   public boolean isMask();
   
   /**
    * Returns true if this style child is a validation
    * 
    * @return
    */
   public boolean isValidation();
   
   /**
    * Creates a deep copy of this style child
    * 
    * @return
    */
   public StyleChild copyStructure();
}
