/*
 * Function type bound to an owning entity; its expression is prefixed by the entity's expression
 * and a dot, as in "E.R(x : A)". It is a subtype only of other method types whose entity is a
 * subtype of this one's entity and whose function part passes the function subtyping rules.
 * Equality adds the entity to the function comparison.
 */
package fiber.core.impl.type;

import fiber.core.api.entity.Entity;
import fiber.core.api.type.MethodType;
import fiber.core.api.type.Type;
import fiber.core.api.type.TypeVisitor;

/**
 * Implementation of a method type.
 */
public class MethodTypeImpl extends FunctionTypeImpl implements MethodType
{
    private final Entity entity;

    public MethodTypeImpl(Entity entity) {
        // The implicit no-argument parent constructor runs first, so the type starts with empty
        // parameter lists, no return type and a null expression.
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isSubtypeOf(Type type) {
        if (!(type instanceof MethodType)) {
            return false;
        }

        MethodType methodType = (MethodType) type;

        // The entity check runs in the same reversed direction as the parameters: the other method
        // type's entity must be a subtype of this one's entity.
        return methodType.getEntity().isSubtypeOf(entity) && super.isSubtypeOf(methodType);
    }

    public Object accept(TypeVisitor typeVisitor) {
        return typeVisitor.visitMethodType(this);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        MethodTypeImpl that = (MethodTypeImpl) o;

        return entity.equals(that.entity);
    }

    public int hashCode() {
        return super.hashCode();
    }

    protected String buildTypeExpression() {
        return entity.getExpression() + "." + super.buildTypeExpression();
    }
}
