/*
 * A BuildContext that also returns its reported messages as strings.
 */
package fiber.core.api;

import java.util.Collection;

public interface MessageCollectingBuildContext extends BuildContext
{
  Collection<String> getMessages();
}
