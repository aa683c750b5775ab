/*
 * Token whose text is fixed to "@TYPE"; clone keeps the line and position, and any later setText
 * call throws a RuntimeException.
 */
package fiber.core.impl.parse.sable.node;

import fiber.core.impl.parse.sable.analysis.Analysis;

public final class TTypeMarker extends Token {
	public TTypeMarker() {
		super.setText("@TYPE");

	}

	public TTypeMarker(int line, int pos) {
		// Calls super.setText because this class's own override refuses every change.
		super.setText("@TYPE");
		setLine(line);
		setPos(pos);

	}

	@Override
	public Object clone() {
		return new TTypeMarker(getLine(), getPos());
	}

	public void apply(Switch sw) {
		((Analysis) sw).caseTTypeMarker(this);
	}

	@Override
	public void setText(String text) {
		throw new RuntimeException("Cannot change TTypeMarker text.");
	}
}
