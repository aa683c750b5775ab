package fiber.core.api;

import fiber.core.api.scope.Resolver;

/**
 * The concrete type for a declaration of a {@link Definition}, which itself is contained
 * within a {@link Model}, and can be resolved against a {@link Resolver}. A declaration provides
 * for a multi-step resolution processing as follows:
 * <ol>
 *   <li>Create structure of declaration (without terms)</li>
 *   <li>Parse and type terms</li>
 *   <li>Check guards</li>
 *   <li>Make core type resolution complete</li>
 *   <li>Validate annotations</li>
 * </ol>
 *
 * @see AnnotationValidator
 */
public interface Declaration
{
  /**
   * Creates the structure of this declared element, without any terms, so that definition
   * inheritance and mutual containment can be resolved.
   *
   * @param resolver the {@link Resolver} by which inherited definitions are identified.
   * @param buildContext a {@link BuildContext} for error reporting.
   * @return {@code true} if no errors occurred, {@code false} if errors occurred.
   */
  boolean buildStructure(final Resolver resolver, final BuildContext buildContext);

  /**
   * @return {@code true} if the structure of this declaration has been built, {@code false}
   * otherwise.
   */
  boolean structureBuilt();

  /**
   * Parses the terms at this declaration, their inheritance, etc. Assumes that
   * {@link #buildStructure(Resolver, BuildContext)} has already been called for
   * this class and all contained classes.
   *
   * @param resolver the {@link Resolver} by which inherited definitions are identified.
   * @param buildContext a {@link BuildContext} for error reporting.
   * @return {@code true} if no errors occurred, {@code false} if errors occurred.
   */
  boolean parseTerms(final Resolver resolver, final BuildContext buildContext);

  /**
   * Checks if this object has already been terms parsed.
   *
   * @return {@code true} if already terms parsed, {@code false} if not.
   */
  boolean termsParsed();

  /**
   * Type parsed terms, including terms within inherited definitions.
   *
   * @param resolver a {@link Resolver} for this processing.
   * @return {@code true} if resolution was successful, or {@code false} if
   *     the declaration could not be satisfied.
   */
  boolean typeTerms(final Resolver resolver, final BuildContext buildContext);

  /**
   * Checks if this object has already been terms typed.
   *
   * @return {@code true} if already terms typed, {@code false} if not.
   */
  boolean termsTyped();

  /**
   * Checks the guards on this declaration.
   *
   * @param resolver a {@link Resolver} for this processing.
   * @return {@code true} if resolution was successful, or {@code false} if
   *     the declaration could not be satisfied.
   */
  boolean checkGuards(final Resolver resolver, final BuildContext buildContext);

  /**
   * Checks if this object has had any guards checked.
   *
   * @return {@code true} if already guards checked, {@code false} if not.
   */
  boolean guardsChecked();

  /**
   * Checks if this object has already been resolved for core type system resolution.
   *
   * @return {@code true} if already resolved, {@code false} if not.
   */
  boolean coreResolutionComplete();

  /**
   * Validates the annotations on this definition.
   *
   * @param annotationValidator an {@link AnnotationValidator} used for annotation processing.
   * @return {@code true} if all processing was successful with no errors, or {@code false}
   *     if some processing was not successful or a fatal error occurred.
   */
  boolean acceptAnnotationValidator(final AnnotationValidator annotationValidator);

  /**
   * Checks if this object has already been annotation-resolved.
   *
   * @return {@code true} if annotations resolve, {@code false} if not.
   */
  boolean annotationsValidated();

  /**
   * @return {@code true} if this declaration has been completely resolved for
   *     core type resolution, or {@code false} otherwise.
   */
  boolean isResolved();

  /**
   * Unresolves this object.
   */
  void unresolve();

  /**
   * @param declaration a {@code Declaration} to compare with this object.
   * @return {@code true} if the un-resolved elements of this declaration are equal to
   *     the given {@code declaration}.
   */
  boolean unresolvedEquals(final Declaration declaration);

  /**
   * @return {@code true} if this declaration must be type resolved before annotation
   *     resolution.
   */
  boolean requiresCoreResolution();
}
