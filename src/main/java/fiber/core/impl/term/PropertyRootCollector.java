/*
 * Finds the properties, derived or not, read directly off this at the root of each property path
 * in a term, in first-seen order.
 */
package fiber.core.impl.term;

import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;

import java.util.LinkedHashSet;
import java.util.Set;

public class PropertyRootCollector extends TermVisitorBase {
	private Set<Property> roots;
	
	public PropertyRootCollector() {}
	
	public Set<Property> collect(Term term) {
		roots = new LinkedHashSet<Property>();
		term.accept(this);
		return roots;
	}
	
	
	/**
	 * Only the innermost link counts: in this.a.b, b is skipped and a is recorded; unlike
	 * DataPropertyRootCollector, derived roots are kept as they are.
	 */
	public Object visitPropertyReference(PropertyReference propertyReference) {
		Term base = propertyReference.getBaseTerm();
		if (base instanceof ThisReference) {
			Property property = propertyReference.getProperty();
			roots.add(property);
		}
		else {
			base.accept(this);
		}
		
		return null;
	}
}
