/*
 * Defines the date base type named "date" as an equality and ordered type, dispatching visitors to
 * visitDateType; getInstance returns the shared instance.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.TypeVisitor;
import fiber.core.api.type.base.DateType;
import fiber.core.impl.type.AbstractType;

public class DateTypeImpl extends AbstractType implements DateType {
	private static final DateTypeImpl INSTANCE = new DateTypeImpl();
	
	public DateTypeImpl() {
		super("date");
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
		return typeVisitor.visitDateType(this);
	}

	public static DateTypeImpl getInstance() {
		return INSTANCE;
	}
}
