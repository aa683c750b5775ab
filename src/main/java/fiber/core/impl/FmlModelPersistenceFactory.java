package fiber.core.impl;

import fiber.core.api.DefinitionFactory;
import fiber.core.api.ModelPersistenceFactory;
import fiber.core.impl.xml.FmlModelLoader;
import fiber.core.impl.xml.FmlModelSerializer;

import org.dom4j.io.OutputFormat;

/**
 * Implementation of a FmlModelPersistenceFactory.
 *
 *
 */
public class FmlModelPersistenceFactory
    implements ModelPersistenceFactory<FmlModelLoader, FmlModelSerializer>
{
    
    /**
     * Create a new FmlModelPersistenceFactory.
     */
    public FmlModelPersistenceFactory() {
    }

    /**
     * Create a FmlModelLoader using the given DefinitionFactory to create the
     * model entities.
     *
     * @param factory  the DefinitionFactory used to create model entities.
     */
    public FmlModelLoader newModelLoader(DefinitionFactory factory) {
        // The loader creates every model entity through the given factory, so a custom factory
        // changes what the loaded model contains.
        return new FmlModelLoader(factory);
    }

    /**
     * Create an ModelLoader using a default DefinitionFactory.
     */
    public FmlModelLoader newModelLoader() {
        // Each call makes a new DefinitionFactoryImpl, so loaders built this way share no factory
        // state.
        return newModelLoader(new DefinitionFactoryImpl());
    }

    /**
     * Create a ModelSerializer using the default OutputFormat.
     */
    public FmlModelSerializer newModelSerializer() {
        return new FmlModelSerializer();
    }

    /**
     * Create a ModelSerializer using the given OutputFormat.
     */
    public FmlModelSerializer newModelSerializer(OutputFormat outputFormat) {
        // The output format controls how the serializer writes the model XML; the no-argument form
        // uses the default format.
        return new FmlModelSerializer(outputFormat);
    }
}
