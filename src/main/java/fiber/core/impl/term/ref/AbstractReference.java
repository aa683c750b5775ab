/*
 * Common base for reference terms. It passes the location and an optional type to the term base,
 * and getResolved returns the reference itself, so subclasses that do not override it count as
 * already resolved.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.Location;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractTerm;

public abstract class AbstractReference
    extends AbstractTerm
    implements Reference
{
    public AbstractReference(Location location, Type type) {
        super(location, type);
    }

    public AbstractReference(Location location) {
        super(location);
    }

    public Reference getResolved() {
        return this;
    }
}
