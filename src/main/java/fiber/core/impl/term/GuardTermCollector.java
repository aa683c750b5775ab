/*
 * Walks a term and maps each property or method reference whose target has a guard to the part of
 * that guard not already implied by the conditions around the reference. And-terms, ternaries and
 * switches push their conditions as local guards while their guarded subterms are visited, and
 * ambientGuard holds the conjunction of those in effect. Child guards are rebased onto the
 * reference's base and derived properties are inlined before the diff. All state lives in fields
 * and is reset by collect, so one instance serves one walk at a time.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.NamedEntityChild;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.AndTerm;
import fiber.core.api.term.logic.NotTerm;
import fiber.core.api.term.logic.SwitchCase;
import fiber.core.api.term.logic.SwitchTerm;
import fiber.core.api.term.logic.TernaryTerm;
import fiber.core.api.term.ref.EntityChildReference;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.impl.term.logic.TermLogic;

import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.commons.collections15.ArrayStack;

public class GuardTermCollector
		extends TermVisitorBase
{
	private final TermFactory termFactory;
	private final TermLogic termLogic;
	private final ThisReferenceSubstitutor thisReferenceSubstitutor;
	private final DerivedPropertyInliner derivedPropertyInliner;
	/**
	 * Keyed by identity, so equal references at different places each get an entry; the same map
	 * is cleared and returned on every collect, so callers must read it before the next call.
	 */
	private final IdentityHashMap<EntityChildReference, Term> refsToGuards;
	
	/**
	 * Holds each inlined local guard in nesting order, pushed and popped in step with
	 * ambientGuard.
	 */
	private final ArrayStack<Term> ambientGuardStack = new ArrayStack<Term>();
	/**
	 * Null outside any guarded subterm; otherwise the and-combination of all enclosing local
	 * guards, so inside a ? (b ? x : y) : z, x sees a && b.
	 */
	private Term ambientGuard;
	
	/**
	 * Set only while collect runs; the visit methods call it without a null check.
	 */
	private BuildContext buildContext;


	public GuardTermCollector(Resolver resolver) {
		this.termFactory = resolver.getTermFactory();
		this.termLogic = new TermLogic(resolver);
		this.thisReferenceSubstitutor = new ThisReferenceSubstitutor(resolver);
		this.derivedPropertyInliner = new DerivedPropertyInliner(resolver);
		this.refsToGuards = new IdentityHashMap<EntityChildReference, Term>();
	}
	
	
	public Map<EntityChildReference, Term> collect(Term term, BuildContext buildContext) 
	{
		this.buildContext = buildContext;
		this.refsToGuards.clear();
		// Cached inlinings from the previous walk are dropped so each collect starts fresh.
		this.derivedPropertyInliner.clearCache();
		
		term.accept(this);
		
		this.buildContext = null;
		
		return refsToGuards;
	}
	
	@Override
	public Object visitAndTerm(AndTerm andTerm) {
		Term left = andTerm.getLeft();
		// The left side sees only the outer guards, since nothing before it in the and-term can
		// protect it.
		left.accept(this);
		
		// Apply guard from the left subterm to the right subterm
		visitLocallyGuardedTerm(left, andTerm.getRight());
		
		return null;
	}
	
	@Override
	public Object visitSwitchTerm(SwitchTerm switchTerm) {
		Term switchSelectorTerm = switchTerm.getSelectorTerm();
		// The selector is visited under the outer guards only, before any case test applies.
		switchSelectorTerm.accept(this);
		
		// Add switch case test (e.g. <selector> == <case_selector_value>) as local guard term
		// for case body
		for (SwitchCase switchCase : switchTerm.getCases()) {
			Literal caseSelectorValue = switchCase.getSelectorValue();
			Term caseTest = termLogic.caseEqualityTest(caseSelectorValue.getLocation(), 
					switchSelectorTerm, caseSelectorValue, buildContext);
			// A case test that fails to type is skipped, and that case's body is then not walked.
			if (caseTest.isTyped()) {
				visitLocallyGuardedTerm(caseTest, switchCase.getBody());
			}
		}
		
		// And "not in switch-cases" as additional local guard term for default-case
		Term defaultTerm = switchTerm.getDefaultTerm();
		if (defaultTerm != null) {
			// Built from the case map's keys, this test states that the selector matches none of
			// the cases.
			Term defaultTest = termLogic.switchDefaultTest(defaultTerm.getLocation(),
					switchSelectorTerm, switchTerm.getCaseMap().keySet(), buildContext);
			if (defaultTest.isTyped()) {
				visitLocallyGuardedTerm(defaultTest, defaultTerm);
			}
		}
		
		return switchTerm;
	}
	
	@Override
	public Object visitTernaryTerm(TernaryTerm ternaryTerm) {
		Term cond = ternaryTerm.getConditionTerm();
		cond.accept(this);
		
		// if-true subterm is guarded by condition
		visitLocallyGuardedTerm(cond, ternaryTerm.getIfTrueTerm());
		
		// if-false term is guarded by "!<condition>"
		Term notCond = cond instanceof NotTerm ? 
				((NotTerm) cond).getOperand() :
				termFactory.newNotTerm(cond.getLocation(), cond);
		visitLocallyGuardedTerm(notCond, ternaryTerm.getIfFalseTerm());
		
		return null;
	}
	
	
	private void visitLocallyGuardedTerm(Term localGuard, Term term) {
		Term inlinedLocalGuard;
		// Inlining lets conditions written with derived properties be compared with child guards,
		// which are inlined the same way.
		inlinedLocalGuard = derivedPropertyInliner.inline(localGuard, buildContext);
		if (buildContext.isDebug() && localGuard != inlinedLocalGuard) {
			buildContext.debug("* inlined local guard: [{0}] -> [{1}]", 
					TermDumper.dump(localGuard),
					TermDumper.dump(inlinedLocalGuard));
		}

		ambientGuardStack.push(inlinedLocalGuard);

		// The previous ambient guard is saved and restored after the subterm so that the guard
		// applies only inside it: with outer a and local b the subterm sees a && b, then a again.
		Term oldAmbientGuard = ambientGuard;
		ambientGuard = ambientGuard == null ? inlinedLocalGuard :
				termFactory.newAndTerm(ambientGuard.getLocation(), ambientGuard, inlinedLocalGuard);

		term.accept(this);

		ambientGuard = oldAmbientGuard;

		ambientGuardStack.pop();
	}
	
	
	@Override
	public Object visitPropertyReference(PropertyReference propertyReference) {
		processEntityChildReference(propertyReference);
		return null;
	}

	@Override
	public Object visitMethodReference(MethodReference methodReference) {
		processEntityChildReference(methodReference);
		return null;
	}
	
	private void processEntityChildReference(EntityChildReference ref) {
		// References inside the base, such as x.y in x.y.z, are collected too, under the same
		// ambient guard.
		ref.getBaseTerm().accept(this);
		
		Term refGuard = inlinedLocalizedGuardTerm(ref);
		if (refGuard != null) {
			if (buildContext.isDebug()) {
				buildContext.debug("* ref: [{0}], localGuard: [{1}], refGuard: [{2}]", 
						TermDumper.dump(ref),
						TermDumper.dump(ambientGuard),
						TermDumper.dump(refGuard));
			}
			
			// Remove ambient guard expressions from child guard
			refGuard = ambientGuard != null ? 
					termLogic.diff(refGuard, ambientGuard, buildContext) : refGuard;
			if (refGuard != null) {
				refsToGuards.put(ref, refGuard);
			}
		}
	}

	/**
	 * Guards are written against this, so for p.q whose guard is this.r != null the localized
	 * guard becomes p.r != null, and it is then inlined.
	 */
	private Term inlinedLocalizedGuardTerm(EntityChildReference reference) {
		NamedEntityChild child = reference.getEntityChild();
		if (child.hasGuard()) {
			Term base = reference.getBaseTerm();
			Term localized = base instanceof ThisReference ? child.getGuardTerm() :
					thisReferenceSubstitutor.subst(child.getGuardTerm(), base, buildContext);
			Term inlined = derivedPropertyInliner.inline(localized, buildContext);
			if (buildContext.isDebug() && child.getGuardTerm() != inlined) {
				buildContext.debug("* inlined localized child guard term: [{0}] -> [{1}]", 
						TermDumper.dump(child.getGuardTerm()),
						TermDumper.dump(inlined));
			}
			
			return inlined;
		}
		else {
			return null;
		}
	}
}
