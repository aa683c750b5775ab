/*
 * A term that wraps another term and presents it as a target type. It is built already typed, so
 * its type hook just returns that type.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.type.Type;

public class CoercionImpl
		extends AbstractTerm
		implements Coercion
{
	private final Term term;
	
	public CoercionImpl(Location location, Type type, Term term) {
		super(location, type);
		this.term = term;
	}

	public Term getTerm() {
		return term;
	}

	
	@Override
	protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
		return type;
	}


	/**
	 * Coercions are not stacked: converting again starts from the wrapped term, so the result is
	 * the inner term, a coercion of it, or null, never a coercion wrapping a coercion.
	 */
	@Override
	public Term asType(Type targetType) {
		return term.asType(targetType);
	}


	public Object accept(TermVisitor visitor) {
		return visitor.visitCoercion(this);
	}

	/**
	 * Equal when both wrap equal terms with equal target types; hashCode uses only the wrapped
	 * term, which stays consistent with that.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

		CoercionImpl coercion = (CoercionImpl) o;

		if (term != null ? !term.equals(coercion.term) : coercion.term != null) return false;
		if (!type.equals(coercion.type)) return false;
		
		return true;
	}

	@Override
	public int hashCode() {
		return term != null ? term.hashCode() : 0;
	}
}
