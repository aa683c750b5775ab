/*
 * Reads a Model from a File or a Reader, or a single Entity from a Reader, and reports problems to
 * the given BuildContext. The overloads with a boolean let the caller choose whether the model is
 * resolved. Annotation validators are held as classes, the same form DefinitionFactory.newModel
 * takes, and an IncludeHandler can be set here.
 */
package fiber.core.api;

import fiber.core.api.entity.Entity;

import java.io.File;
import java.io.Reader;
import java.util.Collection;

public interface ModelLoader
{
  Model loadModel(final File file, final BuildContext buildContext);

  Model loadModel(final File file, final BuildContext buildContext, final boolean resolve);

  /**
   * Reader input has no file of its own, so the Location tells where its text comes from.
   */
  Model loadModel(final Reader reader, final Location location, final BuildContext buildContext);

  Model loadModel(final Reader reader, final Location location, final BuildContext buildContext, final boolean resolve);

  Entity loadEntity(final Reader reader, final Location location, final BuildContext buildContext);

  void registerAnnotationValidator(final Class<? extends AnnotationValidator> annotationValidatorClass);

  Collection<Class<? extends AnnotationValidator>> getAnnotationValidators();

  boolean removeAnnotationValidator(final Class<? extends AnnotationValidator> annotationValidatorClass);

  void setIncludeHandler(final IncludeHandler includeHandler);

  IncludeHandler getIncludeHandler();
}
