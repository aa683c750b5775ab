/*
 * Typing runs the base first and then the index, stopping at the first that fails, so an untyped
 * base leaves the index untyped. The error checks run only after both operands have types.
 * Equality and hash cover only base and index, so the location plays no part.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;

/**
 * Subscript of a collection by an integer index; the result has the collection's element type.
 */
public class IndexLookupImpl extends AbstractTerm implements IndexLookup {
	protected final Term base;
	
	protected final Term index;
	
	public IndexLookupImpl(Location location, Term base, Term index) {
		super(location);
		
		this.base = base;
		this.index = index;
	}

	public Term getBase() {
		return base;
	}

	public Term getIndex() {
		return index;
	}

	/**
	 * Base and index must both type first; a failure there yields null with no further error here.
	 */
	@Override
	protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
		if (!base.calculateType(resolver, buildContext) || !index.calculateType(resolver, buildContext)) {
			return null;
		}
		
		// The type stays null on either error, so each call reports at most one of them.
		Type type = null;
		// The collection check runs first, so a non-collection base with a non-integer index
		// reports only the base; any subtype of the integer type passes as an index.
		if (!(base.getType() instanceof CollectionType)) {
			buildContext.error(location, "index lookup on a value of non-collection type \"{0}\"",
					base.getType().getExpression());
		}
		else if (!index.getType().isSubtypeOf(resolver.getBaseTypes().getIntegerType())) {
			buildContext.error(location, "index must be an integer, not of type \"{0}\"",
					index.getType().getExpression());
		}
		else {
			type = ((CollectionType) base.getType()).getElementType();
		}
		
		return type;
	}

	public Object accept(TermVisitor visitor) {
		return visitor.visitIndexLookup(this);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		IndexLookupImpl that = (IndexLookupImpl) o;
		
		return base.equals(that.base) && index.equals(that.index);
	}

	@Override
	public int hashCode() {
		// Hashes the same two operands that equals compares, so equal lookups hash alike.
		return 31 * base.hashCode() + index.hashCode();
	}
}
