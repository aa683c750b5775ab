/*
 * Outermost scope, placed at the bottom of ResolverImpl's stack. Value names resolve only to
 * functions of the predefined "Builtin" service, and type names come from the model. Service names
 * are looked up among the model's own services first, then among predefined ones.
 */
package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.scope.GlobalScope;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.Type;

public class GlobalScopeImpl extends AbstractScope implements GlobalScope {	
    private final Model model;
    private final Service standardFunctions;
    
    public GlobalScopeImpl(Model model) {
        this.model = model;
        // Looked up once at construction; resolveValueName dereferences it on every call, so the
        // model has to supply this service.
        standardFunctions = model.getPredefinedService("Builtin");
    }

    public Model getModel() {
        return model;
    }

    @Override
    public Term resolveValueName(TermFactory termFactory, Location location, String name) {
        Function function = standardFunctions.getFunction(name);
        
        if (function != null) {
            return termFactory.newFunctionReference(location, standardFunctions, function);
        }
        else {
            return null;
        }
    }

    @Override
    public Type resolveTypeName(String name) {
    	return model.getType(name);
    }

    @Override
    public Service resolveServiceName(String name) {
    	Service service = model.getService(name);
    	
    	// A model service shadows a predefined service of the same name.
    	if (service == null) {
    		service = model.getPredefinedService(name);
    	}
    	
    	return service;
    }
    
}
