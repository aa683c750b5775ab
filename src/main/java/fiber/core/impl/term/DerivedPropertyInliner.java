/*
 * Rewrites a term so that each reference to a derived property is replaced by that property's
 * value term, recursively, through the substitution walk of its base class. Value terms are
 * written against this, so for any other base they are first rebased onto the reference's base:
 * p.x becomes x's value term with this replaced by p. An optional cache keyed by reference reuses
 * each inlined result until it is cleared.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;

import java.util.HashMap;
import java.util.Map;

public class DerivedPropertyInliner
		extends TermSubstitutorBase
{
	protected final ThisReferenceSubstitutor thisReferenceSubstitutor;
	/**
	 * Null when caching is off; cacheGet and cachePut then do nothing.
	 */
	protected final Map<PropertyReference, Term> cache;
	
	
	public DerivedPropertyInliner(Resolver resolver) {
		this(resolver, true);
	}
	
	public DerivedPropertyInliner(Resolver resolver, boolean useCache) {
		super(resolver);
		
		this.thisReferenceSubstitutor = new ThisReferenceSubstitutor(resolver);
		
		this.cache = useCache ? new HashMap<PropertyReference, Term>() : null;
	}
	
	public Term inline(Term term, BuildContext buildContext) {
		return subst(term, buildContext);
	}
	
	public Object visitPropertyReference(PropertyReference propertyReference) {
		Property property = propertyReference.getProperty();
		if (property.isDerived()) {
			Term inlined = cacheGet(propertyReference);
			if (inlined == null) {
				DerivedProperty derivedProperty = (DerivedProperty) property;
				Term base = propertyReference.getBaseTerm();
				// With a this base the value term is used as written; otherwise this inside it is
				// replaced by the base, and the result is walked again so that nested derived
				// references are inlined too.
				if (base instanceof ThisReference) {
					inlined = (Term) derivedProperty.getValueTerm().accept(this);
				}
				else {
					Term localized = thisReferenceSubstitutor.subst(
							derivedProperty.getValueTerm(), base, buildContext);
					inlined = (Term) localized.accept(this);
				}
			
				cachePut(propertyReference, inlined);
			}
			
			return inlined;
		}
		else {
			// Data properties are handled by the base substitutor's default.
			return super.visitPropertyReference(propertyReference);
		}
	}
	
	private Term cacheGet(PropertyReference ref) {
		return cache != null ? cache.get(ref) : null;
	}
	
	private void cachePut(PropertyReference ref, Term term) {
		if (cache != null) {
			cache.put(ref, term);
		}
	}
	
	/**
	 * GuardTermCollector calls this at the start of each collect, so no result from an earlier
	 * walk is reused.
	 */
	public void clearCache() {
		if (cache != null) {
			cache.clear();
		}
	}
}
