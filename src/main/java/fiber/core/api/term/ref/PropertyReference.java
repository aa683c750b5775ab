/*
 * Specialises EntityChildReference for properties, adding the property's name and its Property
 * object.
 */
package fiber.core.api.term.ref;

import fiber.core.api.entity.Property;

public interface PropertyReference extends EntityChildReference
{
    String getPropertyName();

    Property getProperty();
}
