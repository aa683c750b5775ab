package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

/**
 * A term over two operands. The fields are not final because typing replaces the operands with
 * their coerced forms.
 */
public abstract class AbstractBinaryTerm
		extends AbstractTerm
		implements BinaryTerm
{
	protected Term left;
	
	protected Term right;
	
	public AbstractBinaryTerm(Location location, Term left, Term right) {
		super(location);
		
		this.left = left;
		this.right = right;
	}
	
	protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
		// Only reached from calculateType, which skips already typed terms.
		assert !isTyped();
		
		// Both operands must be typed before checkOperands can inspect their types; if either
		// fails, this term stays untyped.
		if (!left.calculateType(resolver, buildContext) || !right.calculateType(resolver, buildContext)) {
			return null;
		}
		
		return checkOperands(resolver, buildContext);
	}
	
	/**
	 * Subclasses narrow this check and call it through super; by default the operands need only
	 * agree.
	 */
	protected Type checkOperands(Resolver resolver, BuildContext buildContext) {
		return checkOperandAgreement(buildContext);
	}
	
	/**
	 * Coerces both operands to their common coercion type and returns it; when there is none, the
	 * operands are left unchanged, an error is reported and null is returned.
	 */
	protected Type checkOperandAgreement(BuildContext buildContext) {
		Type commonType = left.getType().getCommonCoercion(right.getType());
		if (commonType != null) {
			// The coerced terms replace the operands, so getLeft and getRight return them from now
			// on, and so do equals and hashCode.
			left = left.asType(commonType);
			right = right.asType(commonType);
		}
		else {
			buildContext.error(location, "operands have incompatible types: \"{0}\", \"{1}\"",
					left.getType().getExpression(), right.getType().getExpression());
		}
		return commonType;
	}
	
	public Term getLeft() {
		return left;
	}
	
	public void setLeft(Term left) {
		this.left = left;
	}
	
	public Term getRight() {
		return right;
	}
	
	public void setRight(Term right) {
		this.right = right;
	}
	
	/**
	 * Equality depends only on the concrete class and the operands, so two binary terms of the
	 * same kind over equal operands are equal regardless of location.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		AbstractBinaryTerm that = (AbstractBinaryTerm) o;
		
		return left.equals(that.left) && right.equals(that.right);
	}
	
	@Override
	public int hashCode() {
		// Built from the operands only, to agree with equals. The class is left out, so different
		// operators over equal operands share a hash.
		return 31 * left.hashCode() + right.hashCode();
	}
}
