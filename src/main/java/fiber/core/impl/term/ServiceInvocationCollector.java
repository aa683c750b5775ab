/*
 * Collects, in visit order, the invocations whose target is a function reference of a service
 * whose name is not Builtin.
 */
package fiber.core.impl.term;

import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.FunctionReference;

import java.util.LinkedHashSet;
import java.util.Set;

public class ServiceInvocationCollector extends TermVisitorBase {
	private Set<Invocation> invocations;
	
	public ServiceInvocationCollector() {}
	
	public Set<Invocation> collect(Term term) {
		invocations = new LinkedHashSet<Invocation>();
		term.accept(this);
		return invocations;
	}
	
	
	@Override
	public Object visitInvocation(Invocation invocation) {
		// Targets that are not function references are not recorded, but they are still walked
		// through the base visit below.
		if (invocation.getTarget() instanceof FunctionReference) {
			FunctionReference funcReference = (FunctionReference) invocation.getTarget();
			if (!"Builtin".equals(funcReference.getService().getName())) {
				invocations.add(invocation);
			}
		}
		// Target and arguments may hold further invocations, collected after this one.
		super.visitInvocation(invocation);
		
		// Returns the shared set; collect ignores the visitor's return value and returns the field
		// itself.
		return invocations;
	}
}
