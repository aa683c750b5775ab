/*
 * Pairs an integer state number with a list of nodes kept alongside it.
 */
package fiber.core.impl.parse.sable.parser;

import java.util.ArrayList;

final class State {
	int state;
	ArrayList nodes;

	State(int state, ArrayList nodes) {
		this.state = state;
		this.nodes = nodes;
	}
}
