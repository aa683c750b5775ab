package fiber.core.api;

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
 * Defines an interface for validating annotations within a {@link Model}.
 *
 * @see Model#registerAnnotationValidator(AnnotationValidator)
 */
public interface AnnotationValidator
{
  /**
   * @return a string identifying the {@code AnnotationValidator}.
   */
  String getId();

  /**
   * @return the {@code Resolver} with which this {@code AnnotationValidator} was setup.
   */
  Resolver getResolver();

  /**
   * Registers a {@code Resolver} used by this {@code AnnotationValidator}.
   *
   * @param resolver the {@code Resolver} to associate with this
   *     {@code AnnotationValidator}.
   */
  void setResolver(final Resolver resolver);

  /**
   * @return the {@link BuildContext} for error reporting.
   */
  BuildContext getBuildContext();

  /**
   * Registers a {@link BuildContext}.
   *
   * @param buildContext the {@code BuildContext} for error reporting.
   **/
  void setBuildContext(final BuildContext buildContext);

  /**
   * Processes any errors that may have occurred during the previous traversal of
   * this {@code AnnotationValidator} and possible performs initialization required
   * before the traversal of a new {@link Model}.
   *
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now. If {@code false} is returned,
   *     this {@code AnnotationValidator} should no longer be used.
   * @see #postProcess()
   */
  boolean preProcess();

  /**
   * Performs any final processing, after annotations have been validated through
   * traversal of all definitions.
   *
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now. If {@code false} is returned,
   *     this {@code AnnotationValidator} should no longer be used.
   * @see #preProcess()
   */
  boolean postProcess();

  /**
   * Validates the given {@link Model} annotations. Annotations are active
   * when they can be resolved through the {@link Resolver} for this
   * {@code AnnotationValidator} if one has been defined via {@link #setResolver(Resolver)}.
   *
   * @param model the {@code Model} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now. If {@code false} is returned,
   *     this {@code AnnotationValidator} should no longer be used.
   */
  boolean visitModel(final Model model);

  /**
   * Validates the given {@link Entity} annotations.
   *
   * @param entity the {@code Entity} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitEntity(final Entity entity);

  /**
   * Validates the given {@link Inline} annotations.
   *
   * @param inline the {@code Inline} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitInline(final Inline inline);

  /**
   * Validates the given {@link IdProperty} annotations.
   *
   * @param property the {@code IdProperty} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitIdProperty(final IdProperty property);

  /**
   * Validates the given {@link VersionProperty} annotations.
   *
   * @param property the {@code VersionProperty} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitVersionProperty(final VersionProperty property);

  /**
   * Validates the given {@link DataProperty} annotations.
   *
   * @param property the {@code DataProperty} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitDataProperty(final DataProperty property);

  /**
   * Validates the given {@link DerivedProperty} annotations.
   *
   * @param derivedProperty the {@code DerivedProperty} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitDerivedProperty(final DerivedProperty derivedProperty);

  /**
   * Validates the given {@link Constraint} annotations.
   *
   * @param constraint the {@code Constraint} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitConstraint(final Constraint constraint);

  /**
   * Validates the given {@link Method} annotations.
   *
   * @param method the {@code Method} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitMethod(final Method method);

  /**
   * Validates the given {@link CriteriaFilter} annotations.
   *
   * @param criteriaFilter the {@code CriteriaFilter} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitCriteriaFilter(final CriteriaFilter criteriaFilter);

  /**
   * Validates the given {@link PassthroughFilter} annotations.
   *
   * @param passthroughFilter the {@code PassthroughFilter} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitPassthroughFilter(final PassthroughFilter passthroughFilter);

  /**
   * Validates the given {@link Variant} annotations.
   *
   * @param variant the {@code Variant} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitVariant(final Variant variant);

  /**
   * Processes any annotations associated with the given {@link VariantCase}.
   *
   * @param variantCase the {@code VariantCase} whose annotations are to be processed.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitVariantCase(final VariantCase variantCase);

  /**
   * Processes any annotations associated with the given {@link VariantDefault}.
   *
   * @param variantDefault the {@code VariantDefault} whose annotations are to be processed.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitVariantDefault(final VariantDefault variantDefault);

  /**
   * Processes any annotations associated with the given {@link Service}.
   *
   * @param service the {@code Service} whose annotations are to be processed.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitService(final Service service);

  /**
   * Processes any annotations associated with the given {@link Function}.
   *
   * @param function the {@code Function} whose annotations are to be processed.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitFunction(final Function function);

  /**
   * Processes any annotations associated with the given {@link Style}.
   *
   * @param style the {@code Style} whose annotation are to be processed.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitStyle(final Style style);

  /**
   * Processes the given {@link LocalizeableStyleMessage} related annotations.
   *
   * @param styleMessage the {@code LocalizeableStyleMessage} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitLocalizeableStyleMessage(final LocalizeableStyleMessage styleMessage);

  /**
   * Processes the given {@link Mask} related annotations.
   *
   * @param mask the {@code Mask} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitMask(final Mask mask);

  /**
   * Processes the given {@link Validation} related annotations.
   *
   * @param validation the {@code Validation} to process.
   * @return {@code true} if no errors have been encountered so far, {@code false}
   *     if errors have been encountered up to now.
   */
  boolean visitValidation(final Validation validation);
}
