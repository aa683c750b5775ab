/*
 * Defines the boolean base type: it has two values, supports equality, and defaults to false. The
 * shared TRUE and FALSE literals carry no location and are reused by getConstant, while
 * newConstant builds a fresh literal tied to a source location.
 */
package fiber.core.impl.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.type.TypeVisitor;
import fiber.core.api.type.base.BooleanType;
import fiber.core.impl.term.literal.BooleanLiteralImpl;
import fiber.core.impl.type.AbstractType;

public class BooleanTypeImpl extends AbstractType implements BooleanType {
	/**
	 * Must precede TRUE and FALSE: static initializers run in textual order, so the literals would
	 * otherwise be built with a null type.
	 */
	private static final BooleanTypeImpl INSTANCE = new BooleanTypeImpl();
	
	private static final BooleanLiteral TRUE = new BooleanLiteralImpl(null, INSTANCE, true);
	private static final BooleanLiteral FALSE = new BooleanLiteralImpl(null, INSTANCE, false);

	public BooleanTypeImpl() {
		super("boolean");
	}

	@Override
	public int getCardinality() {
		return 2;
	}
	
	@Override
	public boolean isEqualityType() {
		return true;
	}
	
	public Object accept(TypeVisitor typeVisitor) {
		return typeVisitor.visitBooleanType(this);
	}
	
	@Override
	public boolean hasDefaultValue() {
		return true;
	}
	
	@Override
	public Term getDefaultValue() {
		// Returns the shared FALSE literal, which has no location.
		return getConstant(false);
	}

	public BooleanLiteral getConstant(boolean b) {
		return b ? TRUE : FALSE;
	}
	public BooleanLiteral newConstant(Location location, boolean b) {
		return new BooleanLiteralImpl(location, this, b);
	}

	public static BooleanTypeImpl getInstance() {
		return INSTANCE;
	}
}
