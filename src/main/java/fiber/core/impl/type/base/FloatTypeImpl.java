/*
 * Defines the float base type, which coerces to float or double and whose common coercion with
 * another numeric type is float, double, or double when combined with long.
 */
package fiber.core.impl.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.FloatLiteral;
import fiber.core.api.type.Type;
import fiber.core.api.type.TypeVisitor;
import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.core.impl.term.literal.FloatLiteralImpl;
import fiber.core.impl.type.AbstractNumericType;

public class FloatTypeImpl extends AbstractNumericType implements FloatType {
	private static final FloatTypeImpl INSTANCE = new FloatTypeImpl();

	/**
	 * Declared after INSTANCE so the shared zero literal's type is non-null.
	 */
	private static final FloatLiteral ZERO = new FloatLiteralImpl(null, INSTANCE, 0.0f);

	public FloatTypeImpl() {
		super("float");
	}

	@Override
	public boolean canCoerceTo(Type type) {
		// Targets are float and double only; float never coerces to long or integer.
		return type instanceof DoubleType || type instanceof FloatType;
	}

	@Override
	public Type getCommonCoercion(Type type) {
		if (type instanceof AbstractNumericType) {
			// Cases: float with float or integer gives float; with double gives the double
			// argument; with long gives double; any other numeric kind gives null.
			if (type instanceof FloatType || type instanceof IntegerType)
				return this;
			else if (type instanceof DoubleType)
				return type;
			else if (type instanceof LongType)
				return DoubleTypeImpl.getInstance();
			else
				return null;
		} else {
			// A non-numeric partner gives null, meaning no common type.
			return null;
		}
	}

	@Override
	public Object accept(TypeVisitor typeVisitor) {
		return typeVisitor.visitFloatType(this);
	}
	
	@Override
	public boolean hasDefaultValue() {
		return true;
	}
	
	@Override
	public Term getDefaultValue() {
		return ZERO;
	}
	
	public FloatLiteral newConstant(Location location, float f) {
		// Zero, including -0.0f, returns the shared ZERO and drops the given location.
		return f == 0.0f ? ZERO : new FloatLiteralImpl(location, this, f);
	}
	
	public static FloatTypeImpl getInstance() {
		return INSTANCE;
	}
}
