/*
 * Base class for declarations that tracks how far each one has got through an ordered build in one
 * integer, buildState, and delegates annotation storage to an AnnotationsImpl. The stage methods
 * here only advance that state; when Java assertions are enabled, each asserts that the previous
 * stage is done. After checkGuards, acceptAnnotationValidator runs once per validator and decides
 * whether the declaration ends up resolved. Any annotation change that needs re-resolution pulls a
 * resolved declaration back to the validation stage.
 */
package fiber.core.impl;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Annotations;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;

import java.util.Map;
import java.util.Set;

public abstract class AbstractDeclaration implements Declaration, Annotations {

	protected final Location location;
	/**
	 * Holds a DeclarationState value; the query methods compare it with >=, so the stages reached
	 * are read from its numeric order.
	 */
	protected int buildState;
	/**
	 * Starts true and is only ever and-ed with validator results, so one failing validator keeps
	 * it false until unresolve resets it.
	 */
	protected boolean annotationsValid = true;

	protected Annotations annotations;

	public AbstractDeclaration(Location location) {
		this.location = location;
		this.buildState = DeclarationState.UNRESOLVED;
		this.annotations = new AnnotationsImpl();
	}

	public Location getLocation() {
		return location;
	}

	public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
		buildState = DeclarationState.STRUCTURE_BUILT;
		return true;
	}

	public boolean structureBuilt() {
		return buildState >= DeclarationState.STRUCTURE_BUILT;
	}

	public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
		assert structureBuilt();
		buildState = DeclarationState.TERMS_PARSED;
		return true;
	}

	public boolean termsParsed() {
		return buildState >= DeclarationState.TERMS_PARSED;
	}

	public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
		assert termsParsed();
		buildState = DeclarationState.TERMS_TYPED;
		return true;
	}

	public boolean termsTyped() {
		return buildState >= DeclarationState.TERMS_TYPED;
	}

	public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
		assert termsTyped();
		completeCoreResolution(resolver);
		return true;
	}

	protected void completeCoreResolution(Resolver resolver) {
		// With no annotation validators there is nothing left to run, so the declaration jumps
		// straight to RESOLVED (7); otherwise it waits at CORE_RESOLUTION_COMPLETE (6) for
		// acceptAnnotationValidator.
		buildState = resolver.getModel().getAnnotationValidators().size() > 0 ? DeclarationState.CORE_RESOLUTION_COMPLETE
				: DeclarationState.RESOLVED;
	}

	/**
	 * GUARDS_CHECKED has the same value as CORE_RESOLUTION_COMPLETE, so this gives the same answer
	 * as coreResolutionComplete.
	 */
	public boolean guardsChecked() {
		return buildState >= DeclarationState.GUARDS_CHECKED;
	}

	public boolean coreResolutionComplete() {
		return buildState >= DeclarationState.CORE_RESOLUTION_COMPLETE;
	}

	public boolean acceptAnnotationValidator(AnnotationValidator annotationValidator) {
		// Declarations that skip core resolution may accept validators in any state.
		assert !requiresCoreResolution() || coreResolutionComplete();
		boolean success = true;

		// A null validator counts as success, so it can still move the state to RESOLVED when
		// nothing failed earlier.
		if (annotationValidator != null)
			success = concreteAcceptAnnotationValidator(annotationValidator);

		// For example, if validator A fails and then B passes, the flag stays false and the state
		// stays at 6, although this call returns true for B.
		annotationsValid &= success;
		buildState = annotationsValid ? DeclarationState.RESOLVED : DeclarationState.CORE_RESOLUTION_COMPLETE;

		return success;
	}

	protected abstract boolean concreteAcceptAnnotationValidator(AnnotationValidator annotationValidator);

	/**
	 * ANNOTATIONS_VALIDATED equals RESOLVED, so this matches isResolved.
	 */
	public boolean annotationsValidated() {
		return buildState >= DeclarationState.ANNOTATIONS_VALIDATED;
	}

	public boolean isResolved() {
		return buildState >= DeclarationState.RESOLVED;
	}

	public void unresolve() {
		// Resetting the flag here lets earlier validator failures be retried after a rebuild.
		buildState = DeclarationState.UNRESOLVED;
		annotationsValid = true;
	}

	public boolean requiresCoreResolution() {
		return true;
	}

	public void setAnnotationItem(String key, String subKey, String value) {
		annotations.setAnnotationItem(key, subKey, value);
		annotationsChanged();
	}

	public String getAnnotationItem(String key, String subKey) {
		return annotations.getAnnotationItem(key, subKey);
	}

	/**
	 * annotationsChanged runs only when something was actually removed, so removing an absent key
	 * leaves the build state alone.
	 */
	public String removeAnnotationItem(String key, String subKey) {
		String value = annotations.removeAnnotationItem(key, subKey);

		if (value != null) {
			annotationsChanged();
		}

		return value;
	}

	public Map<String, String> getAnnotationGroup(String key) {
		return annotations.getAnnotationGroup(key);
	}

	public void setAnnotationGroup(String key, Map<String, String> sub) {
		annotations.setAnnotationGroup(key, sub);
		annotationsChanged();
	}

	public Map<String, String> removeAnnotationGroup(String key) {
		Map<String, String> removed = annotations.removeAnnotationGroup(key);

		if (removed != null) {
			annotationsChanged();
		}

		return removed;
	}

	public Map<String, Map<String, String>> getAnnotationGroups() {
		return annotations.getAnnotationGroups();
	}

	public Set<String> getAnnotationGroupNames() {
		return annotations.getAnnotationGroupNames();
	}

	protected void annotationsChanged() {
		// Dropping to CORE_RESOLUTION_COMPLETE, and not further, keeps structure and terms intact
		// while making isResolved false, so the validators must run again.
		if (annotations.requiresAnnotationResolution() && isResolved()) {
			buildState = DeclarationState.CORE_RESOLUTION_COMPLETE;
		}
	}

	public boolean requiresAnnotationResolution() {
		return annotations.requiresAnnotationResolution();
	}

	public void setRequiresAnnotationResolution(boolean req) {
		annotations.setRequiresAnnotationResolution(req);
	}
}
