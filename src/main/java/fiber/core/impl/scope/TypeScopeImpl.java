/*
 * Scope for the body of a type. For an entity, a name resolves first to a property and then to a
 * method, each wrapped as a reference on an implicit this of that type. Non-entity types resolve
 * nothing. ScopeStackImpl reads getType to find the ambient type.
 */
package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.TypeScope;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.Type;

public class TypeScopeImpl extends AbstractScope implements TypeScope {
	protected final Type type;

	public TypeScopeImpl(Type type) {
	    this.type = type;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
    public Term resolveValueName(TermFactory termFactory, Location location, String name) {        
        if (type.isEntity()) {
            Entity entity = (Entity) type;
            
            // Try properties
            Property property = entity.getProperty(name);
            // Properties are checked before methods, so a property shadows a method with the same
            // name.
            if (property != null) {
                return termFactory.newPropertyReference(
                          location, 
                          termFactory.newThisReference(location, type), 
                          property);
            }
            
            // Try methods
            Method method = entity.getMethod(name);
            if (method != null) {
                return termFactory.newMethodReference(
                          location, 
                          termFactory.newThisReference(location, type), 
                          method);
            }
            
            return null;
        }
        
        return null;           
    }
}
