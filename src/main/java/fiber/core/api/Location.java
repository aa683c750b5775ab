package fiber.core.api;

/**
 * Represents a source code location in a file system. Locations
 * mark the beginning of a domain object or definition.
 */
public interface Location extends Cloneable
{
  /**
   * Returns the (absolute) path of the source code file
   * where the object represented by this location was defined.
   *
   * @return the path of this location.
   **/
  String getPath();

  /**
   * Sets the (absolute) path of the source code file
   * where the object represented by this location was defined.
   *
   * @param path the path of this location.
   **/
  void setPath(final String path);

  /**
   * Returns the line within the source code file
   * where the object represented by this location was defined.
   * <p/>
   * Note that this function returns {@code -1} if the line is
   * not known.
   *
   * @return the line number within the source code file
   *     where the object represented by this location was defined,
   *     or {@code -1} if the line is not known.
   **/
  int getLine();

  /**
   * Sets the line within the source code file
   * where the object represented by this location was defined.
   * <p/>
   * Note that a value of {@code -1} indicates that the line is
   * not known.
   *
   * @param line the line number within the source code file
   *     where the object represented by this location was defined,
   *     or {@code -1} if the line is not known.
   **/
  void setLine(final int line);

  /**
   * Returns the column within the source code file
   * where the object represented by this location was defined.
   * <p/>
   * Note that this function returns {@code -1} if the column
   * is not known.
   *
   * @return the column number within the source code file
   *     where the object represented by this location was defined,
   *     or {@code -1} if the column is not known.
   **/
  int getColumn();

  /**
   * Sets the column within the source code file
   * where the object represented by this location was defined.
   * <p/>
   * Note that a value of {@code -1} column number
   * indicates that the column is not known.
   *
   * @param column the column number within the source code file
   *     where the object represented by this location was defined,
   *     or {@code -1} if the column is not known.
   **/
  void setColumn(final int column);

  /**
   * Clones this {@code Location} and returns the new {@link Location} instance.
   *
   * @return a new {@code Location} instance that is a clone of this one.
   */
  Location clone();
}
