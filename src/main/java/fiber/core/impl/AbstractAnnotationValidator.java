package fiber.core.impl;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VariantDefault;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;

/**
 * Fully defaulted implementation of AnnotationValidator which does nothing. To be sub-classed by specific annotation
 * validator implementations.
 * 
 */
public abstract class AbstractAnnotationValidator implements AnnotationValidator {

	/**
	 * Both fields stay null until the setters are called; every method here ignores them, so
	 * subclasses must not read them before setup.
	 */
	protected Resolver resolver;
	protected BuildContext buildContext;

	/**
	 * Retrieves the Resolver which holds the model being validated.
	 * 
	 * @return The Resolver.
	 */
	public Resolver getResolver() {
		return resolver;
	}

	/**
	 * Sets the Resolver which holds the model being validated.
	 */
	public void setResolver(Resolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * Retrieves the build context.
	 * 
	 * @return The build context.
	 */
	public BuildContext getBuildContext() {
		return buildContext;
	}

	/**
	 * Sets the build context.
	 */
	public void setBuildContext(BuildContext buildContext) {
		this.buildContext = buildContext;
	}

	/**
	 * Called before the model has been visited.
	 * 
	 * @return true To continue, or false to abort model generation.
	 */
	public boolean preProcess() {
		// Returning false stops model generation before any visit method runs.
		return true;
	}

	/**
	 * Called after the model has been visited.
	 * 
	 * @return true To finalize, or false to abort finalization.
	 */
	public boolean postProcess() {
		// Returning false stops finalization after all visits are done.
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitModel(Model model) {
		// Every visit method returns true, so a subclass only has to override the visits it
		// checks.
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitEntity(Entity entity) {
		// Returning false from an override reports a validation failure for this element.
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitInline(Inline inline) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitIdProperty(IdProperty idProperty) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitVersionProperty(VersionProperty versionProperty) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitDataProperty(DataProperty dataProperty) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitDerivedProperty(DerivedProperty derivedProperty) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitConstraint(Constraint constraint) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitMethod(Method method) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitCriteriaFilter(CriteriaFilter criteriaFilter) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitPassthroughFilter(PassthroughFilter passthroughFilter) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitVariant(Variant variant) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitVariantCase(VariantCase variantCase) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitVariantDefault(VariantDefault variantDefault) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitService(Service service) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitFunction(Function function) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitStyle(Style style) {
		// Style elements are visited through the same true/false contract as entity elements.
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitLocalizeableStyleMessage(LocalizeableStyleMessage localizeableStyleMessage) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitValidation(Validation validation) {
		return true;
	}

	/**
	 * Makes no changes.
	 * 
	 * @return true
	 */
	public boolean visitMask(Mask mask) {
		return true;
	}
}
