/*
 * Collects each property reference in a term, including each prefix of a chain, in first-seen
 * order.
 */
package fiber.core.impl.term;

import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;

import java.util.LinkedHashSet;
import java.util.Set;

public class PropertyReferenceCollector extends TermVisitorBase {
	private Set<PropertyReference> references;
	
	public PropertyReferenceCollector() {}
	
	public Set<PropertyReference> collect(Term term) {
		references = new LinkedHashSet<PropertyReference>();
		term.accept(this);
		return references;
	}
	
	
	public Object visitPropertyReference(PropertyReference propertyReference) {
		// Visiting the base before adding gives inner-first order: for this.a.b, this.a is added
		// before this.a.b.
		propertyReference.getBaseTerm().accept(this);
		references.add(propertyReference);
		return null;
	}
}
