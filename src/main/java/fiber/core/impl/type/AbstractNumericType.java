/*
 * Abstract Numeric type, also available as a shared instance, that answers yes to equality,
 * ordering and numeric tests. It counts as a subtype of any object whose class is exactly this
 * class, so every such instance is a subtype of every other, whatever its expression.
 */
package fiber.core.impl.type;

import fiber.core.api.type.Type;
import fiber.core.api.type.TypeVisitor;

/**
 * Implementation of the abstract Numeric type.
 */
public class AbstractNumericType extends AbstractType implements Type
{
    private static final AbstractNumericType INSTANCE = new AbstractNumericType("Numeric");

    public AbstractNumericType(String expression) {
        super(expression);
    }

    public boolean isEqualityType() {
        return true;
    }

    public boolean isOrderedType() {
        return true;
    }

    public boolean isNumericType() {
        return true;
    }

    public boolean isSubtypeOf(Type type) {
        // getClass().equals does not match subclasses, so a subclass instance passed in matches
        // only through equals.
        return type.getClass().equals(AbstractNumericType.class) || equals(type);
    }

    public Object accept(TypeVisitor typeVisitor) {
        return typeVisitor.visitNumericType(this);
    }

    public static AbstractNumericType getInstance() {
        return INSTANCE;
    }
}
