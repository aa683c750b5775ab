/*
 * Represents a named type variable, optionally bounded by a constraining type, for
 * unification-based type checking. Most classification queries (finite, equality, ordered,
 * numeric, entity, collection) delegate to the constraining type and answer false when there is
 * none. unify records or widens a binding for the variable's name in a map the caller owns, and
 * subst reads that map back, so unify calls on a shared map come before subst. The coercion and
 * common-supertype operations throw, since a variable has no concrete type until it is bound.
 */
package fiber.core.impl.type;

import fiber.core.api.BuildContext;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.api.type.TypeVariable;
import fiber.core.api.type.TypeVisitor;

import java.util.Map;

public class TypeVariableImpl implements TypeVariable {
	private final String name;
	private final Type constrainingType;
	
	public TypeVariableImpl(String name) {
		this(name, null);
	}
	public TypeVariableImpl(String name, Type constrainingType) {
		this.name = name;
		this.constrainingType = constrainingType;
	}

	public String getName() {
		return name;
	}

	public Type getConstrainingType() {
		return constrainingType;
	}

	public String getExpression() {
		// The expression is a backquote followed by the name, e.g. name a yields `a.
		return '`' + getName();
	}

	public boolean isSubtypeOf(Type type) {
		// True when the argument is this variable by equals (same name and constraint), or when
		// the constraint is a subtype of it; an unconstrained variable is a subtype only of an
		// equal variable.
		return equals(type) || (constrainingType != null && constrainingType.isSubtypeOf(type));
	}

	public Type getCommonSuper(Type type) {
		throw new UnsupportedOperationException("type variable");
	}

	public boolean canCoerceTo(Type type) {
		throw new UnsupportedOperationException("type variable");
	}

	public Type getCommonCoercion(Type type) {
		throw new UnsupportedOperationException("type variable");
	}

	public boolean isFiniteType() {
		return constrainingType != null && constrainingType.isFiniteType();
	}

	public boolean isEqualityType() {
		return constrainingType != null && constrainingType.isEqualityType();
	}

	public boolean isOrderedType() {
		return constrainingType != null && constrainingType.isOrderedType();
	}

	public boolean isNumericType() {
		return constrainingType != null && constrainingType.isNumericType();
	}

	public boolean isEntity() {
		return constrainingType != null && constrainingType.isEntity();
	}

	public boolean isPersistentEntity() {
		return constrainingType != null && constrainingType.isPersistentEntity();
	}

	public boolean isNonPersistentEntity() {
		return constrainingType != null && constrainingType.isNonPersistentEntity();
	}

	public boolean isCollectionType() {
		return constrainingType != null && constrainingType.isCollectionType();
	}

	public Type getLeafType() {
		return this;
	}

	public boolean isVariable() {
		return true;
	}

	public boolean unify(Type type, Map<String, Type> bindings, BuildContext buildContext) {
		// Bindings are keyed by name alone, so distinct variables with the same name share one
		// binding even if their constraints differ.
		Type bound = bindings.get(name);
		if (bound != null) {
			// Already bound: widen to the common coercion of the new type and the binding, e.g.
			// bound integer then unified with double gives DoubleTypeImpl's result, double. A type
			// variable passed as type throws here, because getCommonCoercion throws.
			Type common = type.getCommonCoercion(bound);
			if (common != null) {
				// The binding is rewritten only when the widened type differs.
				if (!common.equals(bound)) {
					bindings.put(name, common);
				}
				return true;
			} else {
				// No common coercion: report through the build context and leave the binding
				// unchanged.
				buildContext.error("type variable \"{0}\" bound to type \"{1}\", incompatible with type \"{2}\"",
								  name, bound.getExpression(), type.getExpression());
				return false;
			}
		} else {
			// First occurrence binds to the given type as is.
			bindings.put(name, type);
			return true;
		}
	}

	public Type subst(Map<String, Type> bindings) {
		// Returns null when the name has no binding in the map.
		return bindings.get(name);
	}

	public Object accept(TypeVisitor typeVisitor) {
		return typeVisitor.visitTypeVariable(this);
	}
	
	public boolean hasDefaultValue() {
		return false;
	}
	
	public Term getDefaultValue() {
		return null;
	}

	public int getCardinality() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TypeVariableImpl that = (TypeVariableImpl) o;

		if (constrainingType != null ? !constrainingType.equals(that.constrainingType) : that.constrainingType != null)
			return false;
		if (!name.equals(that.name)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = name.hashCode();
		// Combines the name hash with the constraint hash, 0 when absent, covering the same fields
		// equals compares.
		result = 29 * result + (constrainingType != null ? constrainingType.hashCode() : 0);
		return result;
	}
}
