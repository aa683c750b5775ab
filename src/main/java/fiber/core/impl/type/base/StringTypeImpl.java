/*
 * Defines the string base type, an equality and ordered type whose default value is the shared
 * empty-string literal.
 */
package fiber.core.impl.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.StringLiteral;
import fiber.core.api.type.TypeVisitor;
import fiber.core.api.type.base.StringType;
import fiber.core.impl.term.literal.StringLiteralImpl;
import fiber.core.impl.type.AbstractType;

public class StringTypeImpl extends AbstractType implements StringType {
	private static final StringTypeImpl INSTANCE = new StringTypeImpl();

	/**
	 * Declared after INSTANCE so the literal's type is set; shared by getDefaultValue and
	 * newConstant.
	 */
	private static final StringLiteral EMPTY = new StringLiteralImpl(null, INSTANCE, "");

	public StringTypeImpl() {
		super("string");
	}

	@Override
	public boolean isEqualityType() {
		return true;
	}
	
	@Override
	public boolean isOrderedType() {
		return true;
	}

	public Object accept(TypeVisitor typeVisitor) {
		return typeVisitor.visitStringType(this);
	}

	@Override
	public boolean hasDefaultValue() {
		return true;
	}

	@Override
	public Term getDefaultValue() {
		return EMPTY;
	}

	public StringLiteral newConstant(Location location, String s) {
		// An empty string returns the shared EMPTY, which has no location; a null s throws
		// NullPointerException from length().
		return s.length() == 0 ? EMPTY : new StringLiteralImpl(location, this, s);
	}

	public static StringTypeImpl getInstance() {
		return INSTANCE;
	}
}
