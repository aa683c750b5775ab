/*
 * Defines the long base type, which coerces to long or double and widens to double when combined
 * with a floating-point type.
 */
package fiber.core.impl.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.LongLiteral;
import fiber.core.api.type.Type;
import fiber.core.api.type.TypeVisitor;
import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.core.impl.term.literal.LongLiteralImpl;
import fiber.core.impl.type.AbstractNumericType;

public class LongTypeImpl extends AbstractNumericType implements LongType {
	private static final LongTypeImpl INSTANCE = new LongTypeImpl();
	
	/**
	 * Declared after INSTANCE so the shared zero literal's type is non-null.
	 */
	private static final LongLiteral ZERO = new LongLiteralImpl(null, INSTANCE, 0L);
	
	public LongTypeImpl() {
		super("long");
	}

	@Override
	public boolean canCoerceTo(Type type) {
		// Targets are long and double only; long does not coerce to float or integer.
		return type instanceof DoubleType || type instanceof LongType;
	}

	@Override
	public Type getCommonCoercion(Type type) {
		if (type instanceof AbstractNumericType) {
			// Cases: long with long or integer gives long; with double gives the double argument;
			// any other numeric kind, such as float, falls through to double, matching
			// FloatTypeImpl's float-with-long result.
			if (type instanceof LongType || type instanceof IntegerType)
				return this;
			else if (type instanceof DoubleType)
				return type;
			else
				return DoubleTypeImpl.getInstance();
		} else {
			// A non-numeric partner gives null, meaning no common type.
			return null;
		}
	}

	@Override
	public Object accept(TypeVisitor typeVisitor) {
		return typeVisitor.visitLongType(this);
	}

	@Override
	public boolean hasDefaultValue() {
		return true;
	}
	
	@Override
	public Term getDefaultValue() {
		return ZERO;
	}

	public LongLiteral newConstant(Location location, long l) {
		// Zero maps to the shared ZERO and drops the location; other values get a new literal.
		return l == 0L ? ZERO : new LongLiteralImpl(location, this, l);
	}
	
	public static LongTypeImpl getInstance() {
		return INSTANCE;
	}
}
