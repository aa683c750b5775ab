package fiber.core.api;

import fiber.core.api.entity.Entity;

import java.io.Writer;

/**
 * Writes a whole Model or a single Entity to a Writer, returning a boolean success flag and
 * reporting problems through the BuildContext.
 */
public interface ModelSerializer
{
  boolean saveModel(final Model model, final Writer writer, final BuildContext buildContext);

  boolean saveEntity(final Entity entity, final Writer writer, final BuildContext buildContext);
}
