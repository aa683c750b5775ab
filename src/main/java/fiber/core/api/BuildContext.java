/*
 * Declares the sink that model building reports errors, warnings, info and debug messages to, with
 * per-level counts and a settable message level. Each reporting method also has a form taking a
 * Location, so a message can point at a place in the source.
 */
package fiber.core.api;

public interface BuildContext
{
  // Message levels, from most to least severe.
  static final int MESSAGE_ERROR = 0;
  static final int MESSAGE_WARNING = 1;
  static final int MESSAGE_INFO = 2;
  static final int MESSAGE_DEBUG = 3;

  int getMessageLevel();

  void setMessageLevel(final int messageLevel);

  /**
   * pushErrorCount and popErrorCount come as a pair, alongside getCurrentErrorCount and the
   * overall getErrorCount.
   */
  void pushErrorCount();

  int popErrorCount();

  int getCurrentErrorCount();

  int getErrorCount();

  int getWarningCount();

  int getInfoCount();

  int getDebugCount();

  /**
   * The trailing arguments are passed along with the text, which may hold placeholders for them.
   */
  void error(final String text, final Object... arguments);

  void error(final Location location, final String text, final Object... arguments);

  void warn(final String text, final Object... arguments);

  void warn(final Location location, final String text, final Object... arguments);

  void info(final String text, final Object... arguments);

  void info(final Location location, final String text, final Object... arguments);

  void debug(final String text, final Object... arguments);

  void debug(final Location location, final String text, final Object... arguments);

  boolean isDebug();
}
