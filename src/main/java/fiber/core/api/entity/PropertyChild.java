/*
 * Element under a property with a source location, tested as either an expression or a style.
 */
package fiber.core.api.entity;

import fiber.core.api.Location;

public interface PropertyChild {

  Location getLocation();

  boolean isExpression();

  boolean isStyle();
}
