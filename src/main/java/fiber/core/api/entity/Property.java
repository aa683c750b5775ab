/*
 * Named entity child with a type, given both as a type expression and as a Type. It has an
 * optional style, found by name or set directly, along with the properties its style expressions
 * refer to. It also holds an ordered list of property children that can be added, inserted and
 * removed by position. Flags distinguish data from derived properties and mark associations and
 * aggregations.
 */
package fiber.core.api.entity;

import fiber.core.api.style.Style;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.Type;

import java.util.Collection;
import java.util.List;

public interface Property extends NamedEntityChild {

  boolean isData();

  boolean isDerived();

  Type getType();

  String getTypeExpression();

  Collection<Property> getStyleExpressionReferences();

  Collection<PropertyReference> getStyleExpressionPropertyReferences();

  boolean isAssociation();

  boolean isAggregation();

  /**
   * Equality test that leaves terms and styles out of the comparison.
   */
  boolean equalsModuloTermsAndStyles(Property property);

  String getStyleName();

  Style getStyle();

  void setStyle(Style style);

  PropertyChild addChild(PropertyChild child);

  PropertyChild addChildAtPosition(int position, PropertyChild child);

  List<PropertyChild> getChildList();

  PropertyChild removeChildByPosition(int position);

  void setRequiresCoreResolution(boolean requiresCoreResolution);

}
