/*
 * Defines the blob base type named "blob", inheriting all other behaviour from AbstractType and
 * dispatching visitors to visitBlobType; getInstance returns one shared instance.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.TypeVisitor;
import fiber.core.api.type.base.BlobType;
import fiber.core.impl.type.AbstractType;

public class BlobTypeImpl extends AbstractType implements BlobType {
	private static final BlobTypeImpl INSTANCE = new BlobTypeImpl();
	
	public BlobTypeImpl() {
		super("blob");
	}

	public Object accept(TypeVisitor typeVisitor) {
		return typeVisitor.visitBlobType(this);
	}

	public static BlobTypeImpl getInstance() {
		return INSTANCE;
	}
}
