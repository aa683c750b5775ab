package fiber.core.api.style;

import fiber.core.api.term.Term;

/**
 * A common base class for any style child that has a localized message offering.
 * 
 *
 */
public interface LocalizeableStyleMessage extends StyleChild {
   /**
    * Gets the name for this entity
    * 
    * @return
    */
   public String getName();
   
   /**
    * Returns the bundle URI expression associated with this validation
    * 
    * @return
    */
   public String getBundle();

   /**
    * Returns the bundle URI term
    * 
    * @return
    */
   public Term getBundleTerm();
   
   /**
    * Returns the key expression associated with this validation
    * 
    * @return
    */
   public String getKey();

   /**
    * Returns the key sub term
    * 
    * @return
    */
   public Term getKeyTerm();
   
   /**
    * Returns the default text only for this validation (or null if 
    * the default text is not a constant)
    * 
    * @return
    */
   public String getText();

   /**
    * Returns the default text term (or null if missing)
    * 
    * @return
    */
   public Term getTextTerm();
   
   /**
    * Returns the substitution tokens for the default text for
    * this validation 
    * 
    * @return
    */
   public String getTokens();

   /**
    * Returns the substitution tokens term for the default text
    * 
    * @return
    */
   public Term getTokensTerm();
   
   /**
    * Creates a deep copy of this validation.  Note that this validation must
    * be atomized with its parse string, but need not be resolved yet.
    * 
    * @return
    */
   public LocalizeableStyleMessage copyStructure();

   /**
    * Sets the key sub-term on this message
    * 
    * @param term
    */
   public void setKeyTerm(Term term);
   
   /**
    * Sets the bundle sub-term on this message
    * 
    * @param term
    */
   public void setBundleTerm(Term term);

   /**
    * Sets the default text sub-term on this message
    * 
    * @param term
    */
   public void setTextTerm(Term term);

   /**
    * Sets a message attribute's value to the give term.
    * 
    * @param attribute 
    * the attribute to set
    * @param term
    * the term to use for value expression.  If null, the attribute will be cleared.
    */
   public void setAttributeTerm(String attribute, Term term);
   
   /**
    * Returns the term for a message attribute
    * 
    * @param attribute
    * @return
    */
   public Term getAttributeTerm(String attribute);
   
   /**
    * Extends the values of this message from another message (mask, validation, or messageAspect) of the same
    * type.  The fields of the extends message are inherited into this corresponding field on this mask
    * only if the fields on this message are unset.
    * 
    * @param message
    */
   public LocalizeableStyleMessage extendFrom(LocalizeableStyleMessage message);
}
