/*
 * Scope pushed to validate a property's style, exposing that property.
 */
package fiber.core.api.scope;

import fiber.core.api.entity.Property;

public interface StyleValidationScope extends Scope {

  Property getProperty();
}
