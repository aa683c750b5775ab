/*
 * Term node wrapping a single boolean-literal token as the one child it owns. Setting that child
 * keeps parent links consistent, and a visitor reaches this node through its Analysis case.
 */
package fiber.core.impl.parse.sable.node;

import fiber.core.impl.parse.sable.analysis.Analysis;

public final class ABoolTerm extends PTerm {
	private TBooleanLiteral _booleanLiteral_;

	public ABoolTerm() {
	}

	public ABoolTerm(TBooleanLiteral _booleanLiteral_) {
		setBooleanLiteral(_booleanLiteral_);
	}

	@Override
	public Object clone() {
		return new ABoolTerm(cloneNode(this._booleanLiteral_));
	}

	public void apply(Switch sw) {
		((Analysis) sw).caseABoolTerm(this);
	}

	public TBooleanLiteral getBooleanLiteral() {
		return this._booleanLiteral_;
	}

	/**
	 * Unlinks any previous child, then pulls the new token out of its current parent before
	 * adopting it, so a token never sits under two nodes; null simply clears the slot.
	 */
	public void setBooleanLiteral(TBooleanLiteral node) {
		if(this._booleanLiteral_ != null) {
			this._booleanLiteral_.parent(null);
		}

		if(node != null) {
			if(node.parent() != null) {
				node.parent().removeChild(node);
			}

			node.parent(this);
		}

		this._booleanLiteral_ = node;
	}

	@Override
	public String toString() {
		return "" + toString(this._booleanLiteral_);
	}

	@Override
	void removeChild(Node child) {
		if(this._booleanLiteral_ == child) {
			this._booleanLiteral_ = null;
			return;
		}

		throw new RuntimeException("Not a child.");
	}

	@Override
	void replaceChild(Node oldChild, Node newChild) {
		if(this._booleanLiteral_ == oldChild) {
			setBooleanLiteral((TBooleanLiteral) newChild);
			return;
		}

		throw new RuntimeException("Not a child.");
	}
}
