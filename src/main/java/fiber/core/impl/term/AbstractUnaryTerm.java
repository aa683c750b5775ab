/*
 * Base for terms with one operand: typing first types the operand, then lets the subclass check it
 * and choose the result type through checkOperand.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.UnaryTerm;
import fiber.core.api.type.Type;

public abstract class AbstractUnaryTerm
		extends AbstractTerm
		implements UnaryTerm
{
	protected Term operand;
	
	public AbstractUnaryTerm(Location location, Term operand) {
		super(location);
		
		this.operand = operand;
	}
	
	/**
	 * Returns null when the operand cannot be typed yet, so calculateType leaves this term untyped
	 * and a later call can try again.
	 */
	protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
		assert !isTyped();
		
		if (!operand.calculateType(resolver, buildContext)) {
			return null;
		}
		
		return checkOperand(resolver, buildContext);
	}
	
	protected abstract Type checkOperand(Resolver resolver, BuildContext buildContext);
	
	public Term getOperand() {
		return operand;
	}

	public void setOperand(Term operand) {
		this.operand = operand;
	}

	
	/**
	 * Equality uses only the runtime class and the operand, so location and type are ignored;
	 * hashCode matches by hashing only the operand.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AbstractUnaryTerm that = (AbstractUnaryTerm) o;

        return operand.equals(that.operand);
	}
	
	@Override
	public int hashCode() {
		return operand.hashCode();
	}
}
