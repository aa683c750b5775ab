/*
 * Lists the distinct services whose functions a term references, with an option to leave out the
 * service named Builtin.
 */
package fiber.core.impl.term;

import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.util.IterableUtil;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.collections15.Predicate;

public class ServiceReferenceCollector extends TermVisitorBase {
	private Collection<Service> services;
	
	public ServiceReferenceCollector() {}
	
	public Collection<Service> collect(Term term, boolean includeStandard) {
		// A hash set keeps no order, so services come back in no fixed sequence; a new set is made
		// on each call.
		services = new HashSet<Service>();
		term.accept(this);
		
		if (includeStandard) {
			return services;
		}
		else {
			// Services named exactly Builtin are dropped through isNonStandardService.
			return IterableUtil.filterCollection(services, isNonStandardService);
		}
	}
	
	@Override
	public Object visitFunctionReference(FunctionReference functionReference) {
		services.add(functionReference.getService());
		return null;
	}
	
	/**
	 * Stateless and shared by all instances; the comparison is made on the literal, so a service
	 * with a null name counts as non-standard and is kept.
	 */
	private static final Predicate<Service> isNonStandardService = new Predicate<Service>() {
		public boolean evaluate(Service service) {
			return !"Builtin".equals(service.getName());
		}
	};
}
