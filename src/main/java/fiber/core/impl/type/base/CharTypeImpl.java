/*
 * Defines the char base type, which supports equality and ordering and, beyond what AbstractType
 * allows, coerces to string.
 */
package fiber.core.impl.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.CharacterLiteral;
import fiber.core.api.type.Type;
import fiber.core.api.type.TypeVisitor;
import fiber.core.api.type.base.CharType;
import fiber.core.api.type.base.StringType;
import fiber.core.impl.term.literal.CharacterLiteralImpl;
import fiber.core.impl.type.AbstractType;

public class CharTypeImpl extends AbstractType implements CharType {
	private static final CharTypeImpl INSTANCE = new CharTypeImpl();
	
	public CharTypeImpl() {
		super("char");
	}

	public Object accept(TypeVisitor typeVisitor) {
		return typeVisitor.visitCharType(this);
	}

	@Override
	public boolean canCoerceTo(Type type) {
		// Adds string as a target on top of whatever the superclass permits, so a char is accepted
		// where a string is expected.
		return super.canCoerceTo(type) || type instanceof StringType;
	}

	@Override
	public int getCardinality() {
		// Character.MAX_CODE_POINT is 0x10FFFF, i.e. 1114111, reported as the value count.
		return Character.MAX_CODE_POINT;
	}

	@Override
	public boolean isEqualityType() {
		return true;
	}

	@Override
	public boolean isOrderedType() {
		return true;
	}

	public static CharTypeImpl getInstance() {
		return INSTANCE;
	}
	
	public CharacterLiteral newConstant(Location location, char c) {
		// Every call builds a new literal; unlike the numeric types there is no shared constant.
		return new CharacterLiteralImpl(location, this, c);
	}
}
