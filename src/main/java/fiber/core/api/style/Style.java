package fiber.core.api.style;

import fiber.core.api.BuildContext;
import fiber.core.api.Definition;
import fiber.core.api.entity.PropertyChild;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a style definition.
 * 
 *
 */
public interface Style extends Definition, PropertyChild {

   /**
    * Aspect names used as keys for getMessageAspect, addMessageAspect, removeMessageAspect and the
    * aspect term accessors. A key spelled differently here and at a caller silently finds no
    * aspect, so callers should use these constants.
    */
   public static final String DISPLAY_MASK_ASPECT="displayMask";
   /**
    * The edit mask aspect key. It sits beside the display mask key because a style carries the
    * edit and display masks separately, each with its own setter and getter.
    */
   public static final String EDIT_MASK_ASPECT="editMask";
   /**
    * The validation aspect key. Validations themselves are also kept as a set and as children, so
    * this key names only the message aspect, not the set returned by getValidations.
    */
   public static final String VALIDATION_ASPECT="validation";

   /**
    * Returns true if this style is a top level style (defined outside of a property 
    * or service context).
    * 
    * @return
    */
   public boolean isTopLevel();

   /**
    * Returns the message aspect with the given name
    * 
    * @param aspect
    * @return
    */
   public LocalizeableStyleMessage getMessageAspect(String aspect);

   /**
    * Returns the formatting aspects on this style
    * 
    * @return
    */
   public Map<String, LocalizeableStyleMessage> getMessageAspects();

   /**
    * Returns the editMask associated with this style
    * 
    * @return
    */
   public Mask getEditMask();

   /**
    * Sets the edit mask
    * 
    * @param mask
    */
   public void setEditMask(Mask mask);

   /**
    * Sets the display mask
    * 
    * @param mask
    */
   public void setDisplayMask(Mask mask);

   /**
    * Gets the display mask associated with this style
    * 
    * @return
    */
   public Mask getDisplayMask();

   /**
    * Returns the validations associated with this style
    * 
    * @return
    */
   public Set<Validation> getValidations();

   /**
    * Adds a message aspect to this style
    * 
    * @param aspect
    * @param message
    */
   public void addMessageAspect(String aspect, LocalizeableStyleMessage message);

   /**
    * Adds a validation to this style
    * 
    * @param validation
    */
   public void addValidation(Validation validation);
   
   /**
    * Returns the ordered list of child masks 
    * 
    * @return
    */
   public List<StyleChild> getChildList();
   
   /**
    * Adds a child to this style
    * @param child
    * @return the added child
    */
   public StyleChild addChild(StyleChild child);
   
   /**
    * Removes a child by position and returns it.  If no child exists at the given position,
    * null will be returned.
    * 
    * @param position
    * @return
    */
   public StyleChild removeChildByPosition(int position);
   
   /**
    * Removes the message aspect with the given name, returning the message aspect.
    * 
    * @param aspectName
    * @return
    */
   public LocalizeableStyleMessage removeMessageAspect(String aspectName);

   /**
    * Creates a deep copy of this style
    * 
    * @param deep
    * if true, we even duplicate the contents of validations.  Otherwise, we leave the validations
    * themselves untouched.
    * @return
    */
   public Style copyStructure(boolean deep);

   /**
    * Returns the first child with the given mask type
    * 
    * @param maskType
    * @return
    */
   public StyleChild getMaskChildByType(String maskType);

   /**
    * Returns the latest mask with the given mask type (in order of last added), or null if there exists
    * no mask with the given mask type
    * 
    * @param maskType
    * @return
    */
   public Mask getMaskByType(String maskType);
   
   /**
    * Returns the full string of extend artifact names.
    * 
    * @return
    */
   public String getExtendsString();
      
   /**
    * Returns the term associated with the given aspect message attribute.
    * 
    * @param name
    * @param attribute
    * @return
    */
   public Term getAspectTerm(String name, String attribute);
   
   /**
    * Sets the term associated with the given aspect message attribute.
    * 
    * @param name
    * the aspect name
    * @param attribute
    * the attribute to set
    * @param term
    * the term to set
    * @param model
    * if non-null, we will create the aspect message by name if the message is missing.  If 
    * null - we may error if the corresponding aspect message is missing.
    */
   public void setAspectTerm(String name, String attribute, Term term, LocalizeableStyleMessage model);
   
   /**
    * Parses all validation expressions, throwing out those validations that do not parse.
    * Returns true if all expressions are good, or false otherwise.
    */
   public boolean parseValidationTerms(Resolver resolver, BuildContext context);
}
