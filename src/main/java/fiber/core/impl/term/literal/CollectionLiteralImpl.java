package fiber.core.impl.term.literal;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractTerm;
import fiber.core.impl.term.CoercionImpl;
import fiber.core.impl.type.CollectionTypeImpl;
import fiber.core.impl.type.TypeVariableImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link CollectionLiteral}.
 */
public class CollectionLiteralImpl extends AbstractTerm implements CollectionLiteral {
    /** The elements. */
    private final List<Term> elements;

    /**
     * @param location the location of the literal in the source code; may not be null
     * @param elements the elements; may be null or empty.
     * @param type the type of the literal; may not be null.
     */
    public CollectionLiteralImpl(Location location, Collection<Term> elements, CollectionType type) {
        super(location, type);
        // A List argument is kept by reference and later changed in place by getCalculatedType, so
        // the caller must not share it; other collections are copied.
        this.elements = elements instanceof List
                ? (List<Term>) elements
                : elements == null ? new ArrayList<Term>() : new ArrayList<Term>(elements);
    }

    /**
     * Creates a collection literal without any elements.
     * @param location the location of the literal in the source code; may not be null.
     * @param type the type of the literal; may not be null.
     */
    public CollectionLiteralImpl(Location location, CollectionType type) {
        this(location, null, type);
    }

    /** Casts the result to CollectionType. */
    @Override
    public CollectionType getType() {
        return (CollectionType) super.getType();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isLiteral() {
        for (Term element : elements) {
            if (!element.isLiteral()) {
                return false;
            }
        }
        return true;
    }

    /**
     * This implementation determines the type of all elements in the collection and creates a
     * collection of this common element type. If a common element type cannot be found an error is
     * reported. For empty collection literals, a collection of a type variable is created instead.
     * @return A collection type with an element type that is the common super type of all elements
     * in the collection. If no such common super type exists, a type error is reported instead.
     */
    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        Type elementType;
        int size = getSize();
        if (size > 0) {
            buildContext.pushErrorCount();
            elementType = null;
            for (int i = 0; i < size; i++) {
                // determine common super type of elements
                Term element = elements.get(i);
                // An element whose type cannot be calculated is skipped; its error is still
                // counted, so the whole calculation fails at popErrorCount.
                if (element.calculateType(resolver, buildContext)) {
                    if (elementType == null) {
                        elementType = element.getType();
                    } else {
                        // The element type widens step by step; for example int then long gives
                        // long, and a later element that cannot coerce is reported but does not
                        // change the running type.
                        Type commonType = elementType.getCommonCoercion(element.getType());
                        if (commonType == null) {
                            buildContext
                                    .error(
                                            element.getLocation(),
                                            "element type \"{0}\" is incompatible with ambient collection type \"{1}\"",
                                            element.getType().getExpression(), elementType.getExpression());
                        } else {
                            elementType = commonType;
                        }
                    }
                }
            }
            // Any error reported since pushErrorCount, including errors inside elements, makes the
            // type null; push and pop must stay paired on every path.
            if (buildContext.popErrorCount() != 0) {
                return null;
            }
            // Elements are wrapped once the common type is final, so those before a widening
            // step match it too.
            for (int i = 0; i < size; i++) {
                if (elements.get(i).isTyped() && !elementType.equals(elements.get(i).getType())) {
                    // need to adjust type of element
                    elements.set(i, elements.get(i).asType(elementType));
                }
            }
        } else {
            // create type variable as element type
            elementType = new TypeVariableImpl(location.toString());
        }
        return new CollectionTypeImpl(elementType);
    }

    /** {@inheritDoc} */
    public int getSize() {
        return elements != null ? elements.size() : 0;
    }

    /** {@inheritDoc} */
    public Collection<Term> getElements() {
        return elements != null ? elements : Collections.<Term> emptyList();
    }

    /** {@inheritDoc} */
    public Term getElement(int pos) {
        return pos >= 0 && pos < getSize() ? elements.get(pos) : null;
    }

    /**
     * If this collection literal has an empty set of elements and needs to be coerced to a non-variable collection type,
     * a {@link CoercionImpl} is used to force the coercion, otherwise the normal coercion mechanism is used.
     * @param type the target type.
     */
    @Override
    public Term asType(Type type) {
        // A pending variable element type cannot be coerced normally, so an empty literal gets an
        // explicit coercion to the concrete collection type.
        if (getSize() == 0 && this.type.isVariable() && type.isCollectionType() && !type.isVariable()) {
            return new CoercionImpl(location, type, this);
        }
        return super.asType(type);
    }

    /** Calls {@link TermVisitor#visitCollectionLiteral(CollectionLiteral)}. */
    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitCollectionLiteral(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CollectionLiteralImpl that = (CollectionLiteralImpl) o;

        // Equality ignores location and type, so two element lists with equal terms in the same
        // order compare equal.
        if (elements != null ? !elements.equals(that.elements) : that.elements != null) {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // The constructor always sets elements to a non-null list, so no null check is needed
        // here.
        return elements.hashCode();
    }
}
