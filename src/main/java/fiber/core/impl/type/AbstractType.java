package fiber.core.impl.type;

import fiber.core.api.BuildContext;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

import java.util.Map;

public abstract class AbstractType implements Type {
    protected String expression;

    public AbstractType(String expression) {
        this.expression = expression;
    }

    /**
     * Returns the string representation of this type.
     *
     * @return a string
     */
    public String getExpression() {
        return expression;
    }

    /**
     * Whether this type is a sub type of <code>type</code>
     * @param type
     */
    public boolean isSubtypeOf(Type type) {
        return equals(type);
    }

    /**
     * Returns whichever of this type and <code>type</code> is a super type of the other, or null if neither is.
     * @param type
     */
    public Type getCommonSuper(Type type) {
        // Yields the wider of the two types when one contains the other, checking this type first;
        // null if unrelated.
        return isSubtypeOf(type) ? type : type.isSubtypeOf(this) ? this : null;
    }

    /**
     * Whether a value of this type can be converted to a value of <code>another</code> type.
     * @param type
     */
    public boolean canCoerceTo(Type type) {
        return isSubtypeOf(type);
    }

    /**
     * Prefers a common supertype; otherwise coerces toward whichever side the other can convert
     * to, this one first.
     */
    public Type getCommonCoercion(Type type) {
        Type commonSuper = getCommonSuper(type);
        return commonSuper != null ? commonSuper : canCoerceTo(type) ? type : type.canCoerceTo(this) ? this : null;
    }

    /**
     * A cardinality of 0 means unbounded, so only types with a positive count are finite.
     */
    public boolean isFiniteType() {
        // default implementation
        return getCardinality() > 0;
    }

    public int getCardinality() {
        // default implementation
        return 0;
    }

    public Type getLeafType() {
        return this;
    }

    public boolean isEqualityType() {
        // default implementation, override if appropriate
        return false;
    }

    public boolean isOrderedType() {
        // default implementation, override if appropriate
        return false;
    }

    public boolean isNumericType() {
        return false;
    }

    public boolean isEntity() {
        return false;
    }

    public boolean isPersistentEntity() {
        return false;
    }

    public boolean isNonPersistentEntity() {
        return false;
    }

    public boolean isCollectionType() {
        return false;
    }

    public boolean isVariable() {
        return false;
    }

    /**
     * Types without variables bind nothing; unification succeeds when the given type converts to
     * this one.
     */
    public boolean unify(Type type, Map<String, Type> bindings, BuildContext buildContext) {
        // default: use 'canCoerceTo'
        return type.canCoerceTo(this);
    }

    public Type subst(Map<String, Type> bindings) {
        // default: no substitution for any variables found
        return this;
    }

    public boolean hasDefaultValue() {
        // default implementation
        return false;
    }

    public Term getDefaultValue() {
        // default implementation
        return null;
    }

    /**
     * Equality is by class and expression text; subclasses with null expressions must override
     * before this is reached.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AbstractType that = (AbstractType) o;
        return expression.equals(that.expression);
    }

    public int hashCode() {
        if (expression != null) {
            return expression.hashCode();
        } else {
            return 0;
        }
    }
}
