/*
 * Scope that exposes one service's functions by name. A function found there becomes a function
 * reference bound to that service, and any other name gives null so outer scopes are tried. Type
 * and service names are not resolved here.
 */
package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.scope.ServiceScope;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;

public class ServiceScopeImpl extends AbstractScope implements ServiceScope {
    private final Service service;
    
    public ServiceScopeImpl(Service service) {
        this.service = service;
    }
    
    @Override
    public Term resolveValueName(TermFactory termFactory, Location location, String name) {
        Function function = service.getFunction(name);
        
        if (function != null) {
            return termFactory.newFunctionReference(location, service, function);
        }
        else {
            return null;
        }
    }
}
