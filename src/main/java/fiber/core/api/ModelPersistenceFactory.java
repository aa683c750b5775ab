package fiber.core.api;

/**
 * Represents a factory for creating model loaders and model serializers.
 */
public interface ModelPersistenceFactory<L extends ModelLoader, S extends ModelSerializer>
{
  /**
   * Loaders created here build their definitions through the given factory.
   */
  L newModelLoader(final DefinitionFactory definitionFactory);

  /**
   * Creates a loader that uses a default definition factory.
   */
  L newModelLoader();

  S newModelSerializer();
}
