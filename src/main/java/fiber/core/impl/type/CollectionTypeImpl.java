/*
 * Collection type over an element type, optionally with a fixed size; its expression is the
 * element expression followed by brackets holding the size. Most type questions (equality,
 * ordering, variables, leaf type) are answered by the element type, and subtyping, unification and
 * substitution recurse into it. Only variable-size collections have a default value, a collection
 * literal created lazily and cached per instance.
 */
package fiber.core.impl.type;

import fiber.core.api.BuildContext;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;
import fiber.core.api.type.TypeVisitor;
import fiber.core.api.type.base.CharType;
import fiber.core.api.type.base.StringType;
import fiber.core.impl.term.literal.CollectionLiteralImpl;

import java.util.Map;

/**
 * Collection type implementation.
 */
public class CollectionTypeImpl extends AbstractType implements CollectionType
{
    private final Type elementType;
    /**
     * A value of zero or less means variable size, since isFixedSize is true only for positive
     * values.
     */
    private final int fixedSize;
    /**
     * Lazily filled by getDefaultValue; it stays null for fixed-size collections.
     */
    private CollectionLiteral defaultValue;

    public CollectionTypeImpl(Type elementType) {
        this(elementType, 0);
    }

    public CollectionTypeImpl(Type elementType, int size) {
        // For example, element expression int with size 3 gives "int[3]", and size 0 gives
        // "int[]".
        super(elementType.getExpression() + "[" + (size > 0 ? size : "") + "]");

        this.elementType = elementType;
        this.fixedSize = size;
    }

    public boolean isSubtypeOf(Type type) {
        if (type.isCollectionType()) {
            CollectionType collectionType = (CollectionType) type;
            if (elementType.isSubtypeOf(collectionType.getElementType())) {
                // Sizes must match only when both sides are fixed: int[3] is a subtype of int[],
                // int[] is a subtype of int[3], and int[3] is not a subtype of int[4].
                return !isFixedSize() || !collectionType.isFixedSize() || collectionType.getFixedSize() == fixedSize;
            }
        }
        return false;
    }

    /**
     * Beyond subtyping, a char collection coerces to a string or to a collection of strings, and a
     * collection whose element type is variable coerces to any collection whose element type is
     * not variable.
     */
    public boolean canCoerceTo(Type type) {
        return super.canCoerceTo(type)
            // char[] to string
            || (elementType instanceof CharType && type instanceof StringType)
            // char[] to a collection of strings
            || (elementType instanceof CharType && type.isCollectionType() && ((CollectionType) type).getElementType() instanceof StringType)
            // variable collection (to another collection)
            || elementType.isVariable() && type.isCollectionType() && !type.isVariable();

    }

    public boolean isFiniteType() {
        return elementType.isFiniteType() && isFixedSize();
    }

    public int getCardinality() {
        // The cardinality is the element cardinality raised to the size; for example, 2 element
        // values in a size-3 collection give 2^3 = 8. The int cast turns results above the int
        // range into Integer.MAX_VALUE.
        return isFiniteType() ? (int) Math.pow(elementType.getCardinality(), fixedSize) : 0;
    }

    public boolean isEqualityType() {
        return elementType.isEqualityType();
    }

    public boolean isOrderedType() {
        return elementType.isOrderedType();
    }

    public boolean isCollectionType() {
        return true;
    }

    public boolean isVariable() {
        return elementType.isVariable();
    }

    /**
     * Fixed sizes are not compared, so int[3] unifies with int[] whenever the element types unify.
     */
    public boolean unify(Type type, Map<String, Type> bindings, BuildContext buildContext) {
        // for collection types: just unify elements
        return type.isCollectionType() &&
            elementType.unify(((CollectionType) type).getElementType(), bindings, buildContext);
    }

    public Type subst(Map<String, Type> bindings) {
        Type elementTypeSubst = elementType.subst(bindings);
        // A new instance is built only when substitution changed the element type, and it keeps
        // the size; otherwise this same object is returned.
        if (!elementType.equals(elementTypeSubst)) {
            return new CollectionTypeImpl(elementTypeSubst, fixedSize);
        } else {
            return this;
        }
    }

    public boolean hasDefaultValue() {
        return !isFixedSize();
    }

    public Term getDefaultValue() {
        if (hasDefaultValue()) {
            // The literal is cached in a field, so repeated calls return the same object.
            if (defaultValue == null) {
                defaultValue = new CollectionLiteralImpl(null, this);
            }
            return defaultValue;
        } else {
            return null;
        }
    }

    public Object accept(TypeVisitor typeVisitor) {
        return typeVisitor.visitCollectionType(this);
    }

    public Type getElementType() {
        return elementType;
    }

    public Type getLeafType() {
        return elementType.getLeafType();
    }

    public int getFixedSize() {
        return fixedSize;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CollectionTypeImpl that = (CollectionTypeImpl) o;

        if (fixedSize != that.fixedSize) return false;
        return elementType.equals(that.elementType);
    }

    public int hashCode() {
        // The hash uses only the expression, which already encodes the element expression and the
        // size, so it stays consistent with equals.
        return super.hashCode();
    }

    public boolean isFixedSize() {
        return fixedSize > 0;
    }
}
