/*
 * Reference term for the current object, whose type is fixed at construction; calculating its type
 * just returns that stored type. Two such references are equal when their types are equal, and the
 * hash follows the type so that it matches equals.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.type.Type;

public class ThisReferenceImpl
    extends AbstractReference
    implements ThisReference
{
    public ThisReferenceImpl(Location location, Type type) {
        super(location, type);
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        return type;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitThisReference(this);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThisReferenceImpl that = (ThisReferenceImpl) o;

        if (!type.equals(that.type)) return false;

        return true;
    }

    public int hashCode() {
        return type.hashCode();
    }
}
