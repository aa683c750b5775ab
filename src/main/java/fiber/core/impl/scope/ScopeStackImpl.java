/*
 * Stack of scopes searched from top to bottom: each resolve method returns the first non-null
 * result, so inner scopes shadow outer ones. A blocking scope, when pushed, takes the current top
 * scope off the stack and stores it, while the scopes beneath stay visible. Popping the blocking
 * scope puts the stored scope back. The ambient lookups return data from the nearest scope of a
 * given kind.
 */
package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.FunctionScope;
import fiber.core.api.scope.Scope;
import fiber.core.api.scope.ScopeStack;
import fiber.core.api.scope.StyleValidationScope;
import fiber.core.api.scope.TypeScope;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;

import org.apache.commons.collections15.ArrayStack;

public class ScopeStackImpl implements ScopeStack {
	/**
	 * Index 0 is the bottom and index size()-1 is the top, which the downward loops below rely on.
	 */
	private final ArrayStack<Scope> scopeStack = new ArrayStack<>();
	
	public ScopeStackImpl(Scope scope) {
		// The initial scope is the bottom entry; if it is blocking, the stack is still empty, so
		// nothing is stored.
		pushScope(scope);
	}

	@Override
    public void pushScope(Scope scope) {
		// Handle case where a scope is overridden
		if (scope.isBlockingScope() && scopeStack.size() > 0) {
			Scope blockedScope = scopeStack.pop();
			scope.pushBlockedScope(blockedScope);
		}
		scopeStack.push(scope);
    }

	@Override
    public Scope popScope() {
        Scope scope = scopeStack.pop();
        
        // Put blocked scope (might be null) back on the scope stack
        if (scope.isBlockingScope()) {
	        // Null when nothing was stored, for example for a blocking scope pushed onto an empty
	        // stack.
	        Scope blockedScope = scope.popBlockedScope();
	        
	        // Handle case where a scope is being reinstated
			if (blockedScope != null) {
				scopeStack.push(blockedScope);
			}
        }
        
        return scope;
    }
	
	@Override
	public Iterable<Scope> getScopes() {
		// Iteration runs in list order, bottom to top, the reverse of lookup order.
		return scopeStack;
	}

    @Override
    public Term resolveValueName(TermFactory termFactory, Location location, String name) {
        Term term;
        // Example: with a function scope above the global scope, a parameter named like a builtin
        // function wins.
        for (int i = scopeStack.size() - 1; i >= 0; i--) {
            if ((term = scopeStack.get(i).resolveValueName(termFactory, location, name)) != null) {
            	return term;
            }
        }
        return null;
    }

    @Override
    public Type resolveTypeName(String name) {
        Type type;
        for (int i = scopeStack.size() - 1; i >= 0; i--) {
            if ((type = scopeStack.get(i).resolveTypeName(name)) != null) {
            	return type;
            }
        }
        return null;
    }
    
    @Override
    public Service resolveServiceName(String name) {
        Service service;
        for (int i = scopeStack.size() - 1; i >= 0; i--) {
            if ((service = scopeStack.get(i).resolveServiceName(name)) != null) {
            	return service;
            }
        }
        return null;
    }

    @Override
    public Type getAmbientType() {
        Scope scope;
        for (int i = scopeStack.size() - 1; i >= 0; i--) {
            scope = scopeStack.get(i);
            if (scope instanceof TypeScope) {
                return ((TypeScope)scope).getType();
            }
        }
        return null;
    }
    
    @Override
    public FunctionType getAmbientFunctionSignature() {
    	Scope scope;
        for (int i = scopeStack.size() - 1; i >= 0; i--) {
        	scope = scopeStack.get(i);
            if (scope instanceof FunctionScope) {
            	return ((FunctionScope)scope).getFunctionSignature();
            }
        }
        return null;
    }
    
    /**
     * The stack itself never blocks and stores no blocked scope.
     */
    @Override
	public boolean isBlockingScope() {
		return false;
	}
    
    @Override
    public Property getAmbientStyleValidationProperty() {
        Scope scope;
        for (int i = scopeStack.size() - 1; i >= 0; i--) {
            scope = scopeStack.get(i);
            if (scope instanceof StyleValidationScope) {
                return ((StyleValidationScope)scope).getProperty();
            }
        }
        return null;
    }

	@Override
	public void pushBlockedScope(Scope scope) {		
	}

	@Override
	public Scope popBlockedScope() {
		return null;
	}

}
