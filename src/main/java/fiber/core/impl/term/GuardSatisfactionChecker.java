/*
 * Checks that a value term uses guarded properties and methods only where a given guard term
 * covers their guards. The guard is inlined first; GuardTermCollector lists, per reference, the
 * guard still needed after its surrounding conditions; TermLogic.diff leaves whatever part the
 * guard does not cover, and any remainder is reported as an error on that reference.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.EntityChildReference;
import fiber.core.impl.term.logic.TermLogic;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GuardSatisfactionChecker {
	private final TermLogic termLogic;
	private final GuardTermCollector guardTermCollector;
	private final DerivedPropertyInliner derivedPropertyInliner;
	
	
	public GuardSatisfactionChecker(Resolver resolver) {
		this.termLogic = new TermLogic(resolver);
		this.guardTermCollector = new GuardTermCollector(resolver);
		this.derivedPropertyInliner = new DerivedPropertyInliner(resolver, false);
	}
	

	/**
	 * Returns true only if no errors were raised between pushErrorCount and popErrorCount, which
	 * includes errors from collecting; earlier errors do not count. A null guard assumes nothing,
	 * so every collected guard counts as unsatisfied.
	 */
	public boolean check(BuildContext buildContext, Term guardTerm, Term valueTerm) {
		Term inlinedGuardTerm = guardTerm == null ? null : 
				derivedPropertyInliner.inline(guardTerm, buildContext); 
		
		if (buildContext.isDebug()) {
			buildContext.debug("GuardSatisfactionChecker.check[guard: {0}, value: {1}]",
					TermDumper.dump(inlinedGuardTerm), TermDumper.dump(valueTerm));
			if (inlinedGuardTerm != guardTerm) {
				buildContext.debug("\t(inlined guard, was [{0}])", TermDumper.dump(guardTerm));
			}
		}
		
		buildContext.pushErrorCount();
		
		Map<EntityChildReference, Term> refGuards = guardTermCollector.collect(valueTerm, buildContext);
		Set<Term> satisfied = new HashSet<Term>();
		
		for (Map.Entry<EntityChildReference, Term> pair : refGuards.entrySet()) {
			EntityChildReference ref = pair.getKey();
			Term refGuard = pair.getValue();
			
			// Proven guards are skipped by equality, so references sharing one guard are checked
			// once; a failing guard is never added, so each reference needing it gets its own
			// error.
			if (!satisfied.contains(refGuard)) {
				if (buildContext.isDebug()) {
					buildContext.debug("* needs guard: {0}", TermDumper.dump(refGuard));
				}
				
				Term unsatisfied = inlinedGuardTerm == null ? refGuard :
						termLogic.diff(refGuard, inlinedGuardTerm, buildContext);
				if (unsatisfied != null) {
					buildContext.error(ref.getLocation(), 
							"unsatisfied guard [{0}] on reference \"{1}\"", 
							TermDumper.dump(unsatisfied),
							TermDumper.dump(ref));
					
					continue;
				}
				
				satisfied.add(refGuard);
			}
		}
		
		return buildContext.popErrorCount() == 0; 
		
	}
}
