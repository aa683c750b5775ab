/*
 * Defines the opaque base type named "opaque", otherwise inheriting AbstractType behaviour and
 * dispatching to visitOpaqueType, which TypeVisitorBase declares against this class rather than an
 * API interface.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.TypeVisitor;
import fiber.core.api.type.base.OpaqueType;
import fiber.core.impl.type.AbstractType;

public class OpaqueTypeImpl extends AbstractType implements OpaqueType {
	private static final OpaqueTypeImpl INSTANCE = new OpaqueTypeImpl();
	
	public OpaqueTypeImpl() {
		super("opaque");
	}

	public Object accept(TypeVisitor typeVisitor) {
		return typeVisitor.visitOpaqueType(this);
	}

	public static OpaqueTypeImpl getInstance() {
		return INSTANCE;
	}
}
