/*
 * Default scope that resolves no value, type or service name and does not block. Its one slot
 * holds the scope that a blocking subclass displaced from the scope stack.
 */
package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.scope.Scope;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.Type;

public class AbstractScope implements Scope {
	/**
	 * Single slot: a second pushBlockedScope overwrites the first, and popBlockedScope returns it
	 * without clearing it, so it stays null if nothing was ever pushed.
	 */
	Scope blockedScope;
	
	@Override
	public Term resolveValueName(TermFactory termFactory, Location location, String name) {
		return null;
	}

	@Override
	public Type resolveTypeName(String name) {
		return null;
	}

	@Override
    public Service resolveServiceName(String name) {
        return null;
    }

	@Override
	public boolean isBlockingScope() {
		return false;
	}

	@Override
	public void pushBlockedScope(Scope scope) {
		blockedScope = scope;
	}

	@Override
	public Scope popBlockedScope() {
		return blockedScope;
	}
}
