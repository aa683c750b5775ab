/*
 * Base for terms that work out their type lazily: calculateType fills the type field once through
 * the subclass hook getCalculatedType, and later calls return true without recomputing. getType
 * throws until a type is set. asType relies on getType and returns the term itself, a coercion
 * wrapper, or null when no conversion exists.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

public abstract class AbstractTerm implements Term {
	protected final Location location;
	
	/**
	 * Null until it is given to the constructor or set by a successful calculateType, and never
	 * cleared afterwards.
	 */
	protected Type type;
	
	public AbstractTerm(Location location, Type type) {
		this.location = location;
		this.type = type;
	}
	
	public AbstractTerm(Location location) {
		this(location, null);
	}
	
	public Location getLocation() {
		return location;
	}
	
	public boolean isLiteral() {
		return false;
	}
	
	public boolean calculateType(Resolver resolver, BuildContext buildContext) {
		if (isTyped()) {
			return true;
		}
		
		Type resolvedType = getCalculatedType(resolver, buildContext);
		if (resolvedType != null) {
			type = resolvedType;
			return true;
		}
		else {
			return false;
		}
	}
	
	protected abstract Type getCalculatedType(Resolver resolver, BuildContext buildContext);
	
	public boolean isTyped() {
		return type != null;
	}
	
	public Type getType() {
		if (!isTyped()) {
			throw new IllegalStateException("not resolved"); 
		}
		return type;
	}
	
	/**
	 * A subtype match is tried before coercion, so a term that already fits is never wrapped.
	 */
	public Term asType(Type targetType) {
		Type type = getType();
		if (type.isSubtypeOf(targetType)) {
			return this;
		}
		else if (type.canCoerceTo(targetType)) {
			return new CoercionImpl(location, targetType, this);
		}
		else {
			return null;
		}
	}
}
