/*
 * Blocking scope for validating a property. The only name it resolves is "value", which becomes a
 * reference to the entity's property of the same name on an implicit this. While on top, it hides
 * the scope directly below it.
 */
package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.StyleValidationScope;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;

public class StyleValidationScopeImpl extends AbstractScope implements StyleValidationScope { 	
	protected final Property property;
	protected final Entity entity;
	
	public static final String VALUE_TOKEN = "value";
	
	public StyleValidationScopeImpl(Property property, Entity entity) {
		this.property = property;
		this.entity = entity;
	}

	@Override
	public Property getProperty() {
		return property;
	}

	@Override
    public Term resolveValueName(TermFactory termFactory, Location location, String name) {
		// Special variable value
		if (VALUE_TOKEN.equals(name) && property != null && entity != null) {
			// Matched by name on the entity rather than using property itself. If the entity has
			// no property of that name, or either field is null, "value" stays unresolved and
			// outer scopes are tried.
			Property entityPropMapProp = entity.getProperty(property.getName());
			if (entityPropMapProp != null) {
				return termFactory.newPropertyReference(
						location, 
						termFactory.newThisReference(location, entity), 
						entityPropMapProp);
			}
			else {
				return null;
			}
		}
		
		return null;		
    }
	
	@Override
	public boolean isBlockingScope() {
		return true;
	}

}
