package fiber.core.api;

import java.util.Map;
import java.util.Set;

/**
 * Represents an interface for adding and reading annotation data.
 * Note that annotations are active when they can be resolved through the
 * {@link Resolver} for the used {@link AnnotationValidator}.
 *
 * @see Model#registerAnnotationValidator(AnnotationValidator)
 */
public interface Annotations
{
  /**
   * Adds an annotation item.
   *
   * @param group the group of annotations.
   * @param name the name of the annotation.
   * @param value the value of the annotation.
   */
  void setAnnotationItem(final String group, final String name, final String value);

  /**
   * Gets the value of an annotation item.
   *
   * @param group the group of annotations.
   * @param name the name of the annotation.
   * @return the value of the annotation if it exists, or {@code null} otherwise
   *     or if {@code null} was previously stored.
   */
  String getAnnotationItem(final String group, final String name);

  /**
   * Removes an annotation item.
   *
   * @param group the group of annotations.
   * @param name the name of the annotation.
   * @return the removed annotation item as a {@code String}.
   */
  String removeAnnotationItem(final String group, final String name);

  /**
   * Gets a group of annotations.
   *
   * @param group the group of annotations.
   * @return a {@link Map} of annotations.
   * @see #setAnnotationGroup(String, Map)
   */
  Map<String, String> getAnnotationGroup(final String group);

  /**
   * Adds a set of annotations.
   *
   * @param group the group of annotations.
   * @param map a {@link Map} of annotations in the form of name/value pairs.
   * @see #getAnnotationGroup(String)
   */
  void setAnnotationGroup(final String group, final Map<String, String> map);

  /**
   * Removes a set of annotations.
   *
   * @param group the name of the group of annotations.
   * @return the removed annotations.
   */
  Map<String, String> removeAnnotationGroup(final String group);

  /**
   * Gets the groups of annotations.
   *
   * @return a {@code Map} of annotation groups.
   */
  Map<String, Map<String, String>> getAnnotationGroups();

  /**
   * Gets the set of names for annotation groups.
   *
   * @return a {@code Set} of annotation group names.
   */
  Set<String> getAnnotationGroupNames();

  /**
   * @return {@code true} if this object has been modified after resolution,
   *     or has never been associated with a resolver.
   */
  boolean requiresAnnotationResolution();

  /**
   * Flags this object as requiring or not requiring annotation resolution.
   *
   * @param requiresAnnotationResolution {@code true} if this object should be
   *     re-resolved, or {@code false} otherwise.
   */
  void setRequiresAnnotationResolution(final boolean requiresAnnotationResolution);
}
