/*
 * Term node pairing a collection term with a key term, both owned as children with parent links.
 * Clone copies both subtrees, and toString joins their texts with nothing between them.
 */
package fiber.core.impl.parse.sable.node;

import fiber.core.impl.parse.sable.analysis.Analysis;

public final class AIndexTerm extends PTerm {
	private PTerm _coll_;
	private PTerm _key_;

	public AIndexTerm() {
	}

	/**
	 * The collection is set before the key, so if both arguments were the same node, setKey would
	 * take it away from the collection slot.
	 */
	public AIndexTerm(PTerm _coll_, PTerm _key_) {
		setColl(_coll_);

		setKey(_key_);
	}

	@Override
	public Object clone() {
		return new AIndexTerm(cloneNode(this._coll_), cloneNode(this._key_));
	}

	public void apply(Switch sw) {
		((Analysis) sw).caseAIndexTerm(this);
	}

	public PTerm getColl() {
		return this._coll_;
	}

	public void setColl(PTerm node) {
		if(this._coll_ != null) {
			this._coll_.parent(null);
		}

		if(node != null) {
			if(node.parent() != null) {
				node.parent().removeChild(node);
			}

			node.parent(this);
		}

		this._coll_ = node;
	}

	public PTerm getKey() {
		return this._key_;
	}

	/**
	 * Same adoption rule as setColl: the previous key loses its parent, and the new key is
	 * detached from wherever it was first.
	 */
	public void setKey(PTerm node) {
		if(this._key_ != null) {
			this._key_.parent(null);
		}

		if(node != null) {
			// If the node is this term's own collection, removeChild here nulls the collection
			// slot, so one node never fills both slots.
			if(node.parent() != null) {
				node.parent().removeChild(node);
			}

			node.parent(this);
		}

		this._key_ = node;
	}

	@Override
	public String toString() {
		return "" + toString(this._coll_) + toString(this._key_);
	}

	@Override
	void removeChild(Node child) {
		if(this._coll_ == child) {
			this._coll_ = null;
			return;
		}

		if(this._key_ == child) {
			this._key_ = null;
			return;
		}

		throw new RuntimeException("Not a child.");
	}

	@Override
	void replaceChild(Node oldChild, Node newChild) {
		if(this._coll_ == oldChild) {
			setColl((PTerm) newChild);
			return;
		}

		if(this._key_ == oldChild) {
			setKey((PTerm) newChild);
			return;
		}

		throw new RuntimeException("Not a child.");
	}
}
