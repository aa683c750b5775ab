/*
 * Resolves an include path against the Location that names it, then opens that location's content
 * as a Reader.
 */
package fiber.core.api;

import java.io.Reader;

public interface IncludeHandler
{
  Location resolveLocation(final Location source, final String path);

  Reader getContent(final Location location, final BuildContext buildContext);
}
