/*
 * Collects, in first-seen order, the references to non-derived properties that a term depends on.
 */
package fiber.core.impl.term;

import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;

import java.util.LinkedHashSet;
import java.util.Set;

public class DataPropertyReferenceCollector extends TermVisitorBase {
	private Set<PropertyReference> references;
	
	public DataPropertyReferenceCollector() {}
	
	public Set<PropertyReference> collect(Term term) {
		// A fresh set per call lets one collector be reused for successive terms, one at a time.
		references = new LinkedHashSet<PropertyReference>();
		term.accept(this);
		return references;
	}
	
	
	/**
	 * The base term is not visited here; a derived property is replaced by a walk over its own
	 * value term, so its dependencies are added instead of the property itself.
	 */
	public Object visitPropertyReference(PropertyReference propertyReference) {
		Property property = propertyReference.getProperty();
		if (property.isDerived()) {
			((DerivedProperty) property).getValueTerm().accept(this);
		}
		else {
			references.add(propertyReference);
		}
		
		return null;
	}
}
