/*
 * Token fixed to the vertical bar text "|", with an optional line and position; clone copies both,
 * and setText is always rejected.
 */
package fiber.core.impl.parse.sable.node;

import fiber.core.impl.parse.sable.analysis.Analysis;

public final class TVbar extends Token {
	public TVbar() {
		super.setText("|");

	}

	public TVbar(int line, int pos) {
		super.setText("|");
		setLine(line);
		setPos(pos);

	}

	@Override
	public Object clone() {
		return new TVbar(getLine(), getPos());
	}

	public void apply(Switch sw) {
		((Analysis) sw).caseTVbar(this);
	}

	@Override
	public void setText(String text) {
		throw new RuntimeException("Cannot change TVbar text.");
	}
}
