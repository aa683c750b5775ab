/*
 * Describes a stored property through a set of flags: id, version, generated, mutable, unique and
 * optional. It also has a length, an optional default value as text and as a term, an association
 * cardinality, and a mapped-by property and expression.
 */
package fiber.core.api.entity;

import fiber.core.api.term.Term;

public interface DataProperty extends Property {

  public boolean isId();

  public boolean isVersion();

  public DataProperty getMappedByProperty();

  public String getMappedByExpression();

  public boolean isGenerated();

  public boolean isMutable();

  public boolean isUnique();

  public boolean isOptional();

  public int getLength();

  public boolean hasDefaultValue();

  public String getDefaultValue();

  public Term getDefaultValueTerm();

  public DataProperty.AssociationCardinality getAssociationCardinality();

  public DataProperty.AssociationCardinality getCardinalityExpression();

  public enum AssociationCardinality {
    ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY;

    @Override
    public String toString() {
      // Lowercases the constant name and swaps underscores for hyphens, so MANY_TO_ONE prints as
      // many-to-one.
      return super.toString().toLowerCase().replace('_', '-');
    }
  }

}
