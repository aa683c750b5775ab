package fiber.core.api;

/**
 * Represents the context used when serializing a {@link Model}.
 */
public interface SerializationContext
{
}
