/*
 * Term node holding one float-literal token as its only child; cloning copies the child, and
 * removeChild or replaceChild throw unless given that exact child.
 */
package fiber.core.impl.parse.sable.node;

import fiber.core.impl.parse.sable.analysis.Analysis;

public final class AFloatTerm extends PTerm {
	private TFloatLiteral _floatLiteral_;

	public AFloatTerm() {
	}

	public AFloatTerm(TFloatLiteral _floatLiteral_) {
		setFloatLiteral(_floatLiteral_);
	}

	@Override
	public Object clone() {
		return new AFloatTerm(cloneNode(this._floatLiteral_));
	}

	public void apply(Switch sw) {
		((Analysis) sw).caseAFloatTerm(this);
	}

	public TFloatLiteral getFloatLiteral() {
		return this._floatLiteral_;
	}

	/**
	 * Detaches the old child and removes the incoming token from any other parent first, so the
	 * tree stays a tree; passing null leaves the slot empty.
	 */
	public void setFloatLiteral(TFloatLiteral node) {
		if(this._floatLiteral_ != null) {
			this._floatLiteral_.parent(null);
		}

		if(node != null) {
			if(node.parent() != null) {
				node.parent().removeChild(node);
			}

			node.parent(this);
		}

		this._floatLiteral_ = node;
	}

	@Override
	public String toString() {
		return "" + toString(this._floatLiteral_);
	}

	@Override
	void removeChild(Node child) {
		if(this._floatLiteral_ == child) {
			this._floatLiteral_ = null;
			return;
		}

		throw new RuntimeException("Not a child.");
	}

	@Override
	void replaceChild(Node oldChild, Node newChild) {
		// The comparison is by identity, so an equal but distinct node is not a match.
		if(this._floatLiteral_ == oldChild) {
			setFloatLiteral((TFloatLiteral) newChild);
			return;
		}

		throw new RuntimeException("Not a child.");
	}
}
