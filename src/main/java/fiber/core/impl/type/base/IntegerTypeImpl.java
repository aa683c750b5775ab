/*
 * Defines the integer base type, the narrowest numeric type here: it coerces to every numeric
 * kind, and its common coercion with a numeric type is that other type.
 */
package fiber.core.impl.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.IntegerLiteral;
import fiber.core.api.type.Type;
import fiber.core.api.type.TypeVisitor;
import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.core.impl.term.literal.IntegerLiteralImpl;
import fiber.core.impl.type.AbstractNumericType;

public class IntegerTypeImpl extends AbstractNumericType implements IntegerType {
	private static final IntegerTypeImpl INSTANCE = new IntegerTypeImpl();
	
	/**
	 * Declared after INSTANCE so the shared zero literal's type is non-null.
	 */
	private static final IntegerLiteral ZERO = new IntegerLiteralImpl(null, INSTANCE, 0);

	public IntegerTypeImpl() {
		super("integer");
	}

	@Override
	public boolean canCoerceTo(Type type) {
		// Integer coerces to long, float, double and itself.
		return type instanceof LongType
			|| type instanceof FloatType
			|| type instanceof DoubleType
			|| type instanceof IntegerType;
	}

	@Override
	public Type getCommonCoercion(Type type) {
		// The partner is returned as is, e.g. integer with long gives long, integer with float
		// gives float; so unifying integer against a variable bound to long keeps long.
		if (type instanceof AbstractNumericType) {
			return type;
		} else {
			// A non-numeric partner gives null, meaning no common type.
			return null;
		}
	}

	@Override
	public Object accept(TypeVisitor typeVisitor) {
		return typeVisitor.visitIntegerType(this);
	}
	
	@Override
	public boolean hasDefaultValue() {
		return true;
	}
	
	@Override
	public Term getDefaultValue() {
		return ZERO;
	}

	public IntegerLiteral newConstant(Location location, int i) {
		// Zero maps to the shared ZERO, which has no location; any other value gets a new literal
		// at the given location.
		return i == 0 ? ZERO : new IntegerLiteralImpl(location, this, i);
	}
	
	public static IntegerTypeImpl getInstance() {
		return INSTANCE;
	}
}
