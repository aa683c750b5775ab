/*
 * A conditional expression node holding a condition and two branch terms. Typing coerces the
 * condition to boolean, then types both branches and coerces each to their common type, which
 * becomes the node's type. On failure it reports an error through the build context and returns
 * null. Typing replaces the fields with their coerced forms, and equals and hashCode compare the
 * three terms.
 */
package fiber.core.impl.term.logic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.logic.TernaryTerm;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractTerm;

public class TernaryTermImpl extends AbstractTerm implements TernaryTerm {
	
	private Term cond;
	private Term ifTrue;
	private Term ifFalse;

	public TernaryTermImpl(Location location, Term cond, Term ifTrue, Term ifFalse) {
		super(location);
		this.cond = cond;
		this.ifTrue = ifTrue;
		this.ifFalse = ifFalse;
	}
	
	public Term	getConditionTerm() {
		return cond;
	}
	
	public Term getIfTrueTerm() {
		return ifTrue;
	}
	
	public Term getIfFalseTerm() {
		return ifFalse;
	}
	
    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
    	// Typing runs at most once per term, so an already typed node must not reach here.
    	assert !isTyped();

		Type resultType = null;

		// A condition that fails to type or to coerce is reported but does not stop branch typing;
		// the result type depends only on the branches.
		if(cond.calculateType(resolver, buildContext)) {
			if (!cond.getType().canCoerceTo(resolver.getBaseTypes().getBooleanType())) {
				buildContext.error(location, "condition expression cannot be coerced to boolean");
			} else {
				cond = cond.asType(resolver.getBaseTypes().getBooleanType());
			}
		}

        // The && short-circuits, so if ifTrue fails to type, ifFalse is not typed in this call.
        if (ifTrue.calculateType(resolver, buildContext) && ifFalse.calculateType(resolver, buildContext)) {
            resultType = ifTrue.getType().getCommonCoercion(ifFalse.getType());
            // null from getCommonCoercion means there is no type that both branches can coerce to.
            if (resultType != null) {
                ifTrue = ifTrue.asType(resultType);
                ifFalse = ifFalse.asType(resultType);
            } else {
                buildContext.error(location, "if-true and if-false terms have incompatible types: \"{0}\", \"{1}\"",
                				   ifTrue.getType().getExpression(), ifFalse.getType().getExpression());
            }
        }

	    return resultType;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitTernaryTerm(this);
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TernaryTermImpl that = (TernaryTermImpl) o;

		if (cond != null ? !cond.equals(that.cond) : that.cond != null) return false;
		if (ifFalse != null ? !ifFalse.equals(that.ifFalse) : that.ifFalse != null) return false;
		if (ifTrue != null ? !ifTrue.equals(that.ifTrue) : that.ifTrue != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = cond != null ? cond.hashCode() : 0;
		result = 31 * result + (ifTrue != null ? ifTrue.hashCode() : 0);
		result = 31 * result + (ifFalse != null ? ifFalse.hashCode() : 0);
		return result;
	}
}
