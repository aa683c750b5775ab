/*
 * Scope for a function body: a name resolves to a parameter reference when the function type
 * declares that parameter. Otherwise it gives null, so the scope stack keeps searching outer
 * scopes.
 */
package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.scope.FunctionScope;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.FunctionType;

public class FunctionScopeImpl extends AbstractScope implements FunctionScope { 	
	/**
	 * Exposed through getFunctionSignature, which ScopeStackImpl.getAmbientFunctionSignature reads
	 * from the nearest function scope.
	 */
	protected final FunctionType functionType;
	
	public FunctionScopeImpl(FunctionType functionType) {
		this.functionType = functionType;
	}

	@Override
    public Term resolveValueName(TermFactory termFactory, Location location, String name) {
        return functionType.hasParameter(name) 
        		? termFactory.newParamReference(location, functionType, name) 
        		: null;
    }
	
	public FunctionType getFunctionSignature() {
		return functionType;
	}

}
