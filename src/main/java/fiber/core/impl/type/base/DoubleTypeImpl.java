/*
 * Defines the double base type, the widest numeric type here: it coerces only to double, and its
 * common coercion with any numeric type is double itself.
 */
package fiber.core.impl.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.DoubleLiteral;
import fiber.core.api.type.Type;
import fiber.core.api.type.TypeVisitor;
import fiber.core.api.type.base.DoubleType;
import fiber.core.impl.term.literal.DoubleLiteralImpl;
import fiber.core.impl.type.AbstractNumericType;

public class DoubleTypeImpl extends AbstractNumericType implements DoubleType {
	private static final DoubleTypeImpl INSTANCE = new DoubleTypeImpl();
	
	/**
	 * Declared after INSTANCE so the literal gets a non-null type; reused for every zero.
	 */
	private static final DoubleLiteral ZERO = new DoubleLiteralImpl(null, INSTANCE, 0.0);

	public DoubleTypeImpl() {
		super("double");
	}

	@Override
	public boolean canCoerceTo(Type type) {
		// Only double is a target, so a double never narrows to float, long or integer.
		return type instanceof DoubleType;
	}

	@Override
	public Type getCommonCoercion(Type type) {
		// Any numeric partner widens to double, e.g. double with long gives double; a non-numeric
		// partner gives null, meaning no common type.
		if (type instanceof AbstractNumericType) {
			return this;
		} else {
			return null;
		}
	}

	@Override
	public Object accept(TypeVisitor typeVisitor) {
		return typeVisitor.visitDoubleType(this);
	}
	
	@Override
	public boolean hasDefaultValue() {
		return true;
	}
	
	@Override
	public Term getDefaultValue() {
		return ZERO;
	}
	
	public DoubleLiteral newConstant(Location location, double d) {
		// Zero returns the shared ZERO, which has no location, so the given location is dropped;
		// -0.0 == 0.0 in Java, so it maps to ZERO as well.
		return d == 0.0 ? ZERO : new DoubleLiteralImpl(location, this, d);
	}
	
	public static DoubleTypeImpl getInstance() {
		return INSTANCE;
	}
}
