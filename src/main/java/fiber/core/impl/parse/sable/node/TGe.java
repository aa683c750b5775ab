/*
 * Token for the fixed text ">=", optionally stamped with a line and position; its text cannot be
 * changed after construction.
 */
package fiber.core.impl.parse.sable.node;

import fiber.core.impl.parse.sable.analysis.Analysis;

public final class TGe extends Token {
	public TGe() {
		// Calling super.setText bypasses the throwing override below.
		super.setText(">=");

	}

	public TGe(int line, int pos) {
		super.setText(">=");
		setLine(line);
		setPos(pos);

	}

	@Override
	public Object clone() {
		return new TGe(getLine(), getPos());
	}

	public void apply(Switch sw) {
		((Analysis) sw).caseTGe(this);
	}

	@Override
	public void setText(String text) {
		throw new RuntimeException("Cannot change TGe text.");
	}
}
