/*
 * Finds the data properties read directly off this at the root of each property path in a term,
 * keeping first-seen order.
 */
package fiber.core.impl.term;

import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;

import java.util.LinkedHashSet;
import java.util.Set;

public class DataPropertyRootCollector extends TermVisitorBase {
	private Set<DataProperty> roots;
	
	public DataPropertyRootCollector() {}
	
	public Set<DataProperty> collect(Term term) {
		roots = new LinkedHashSet<DataProperty>();
		term.accept(this);
		return roots;
	}
	
	
	/**
	 * For this.a.b the visit of .b recurses into its base this.a, whose base is this, so a is
	 * recorded; a derived root is expanded into its value term, and a non-derived one is cast to
	 * DataProperty.
	 */
	public Object visitPropertyReference(PropertyReference propertyReference) {
		Term base = propertyReference.getBaseTerm();
		if (base instanceof ThisReference) {
			Property property = propertyReference.getProperty();
			if (property.isDerived()) {
				((DerivedProperty) property).getValueTerm().accept(this);
			}
			else {
				roots.add((DataProperty) property);
			}
		}
		else {
			base.accept(this);
		}
		
		return null;
	}
}
