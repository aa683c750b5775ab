package fiber.core.api;

/**
 * Represents a declaration that has a symbol name.
 */
public interface Definition extends Declaration, Annotations
{
  /**
   * Where this definition was declared in the source.
   */
  Location getLocation();

  String getName();

  void setName(final String name);

  boolean isEntity();

  boolean isService();

  boolean isStyle();
}
