/*
 * A reference that reaches a named child of an entity through a base term and that base's Entity.
 */
package fiber.core.api.term.ref;

import fiber.core.api.entity.Entity;
import fiber.core.api.entity.NamedEntityChild;
import fiber.core.api.term.Term;

public interface EntityChildReference extends Reference
{
    Term getBaseTerm();

    Entity getBaseType();

    NamedEntityChild getEntityChild();
}
