/*
 * Gathers each function reference in a term, in order of first visit, dropping equal duplicates.
 */
package fiber.core.impl.term;

import fiber.core.api.term.Term;
import fiber.core.api.term.ref.FunctionReference;

import java.util.LinkedHashSet;
import java.util.Set;

public class FunctionReferenceCollector extends TermVisitorBase {
	private Set<FunctionReference> references;
	
	public FunctionReferenceCollector() {}
	
	public Set<FunctionReference> collect(Term term) {
		// A fresh set per call lets one collector be reused for successive terms, one at a time.
		references = new LinkedHashSet<FunctionReference>();
		term.accept(this);
		return references;
	}
	
	
	@Override
	public Object visitFunctionReference(FunctionReference functionReference) {
		references.add(functionReference);
		
		return null;
	}
}
