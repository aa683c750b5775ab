package fiber.core;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.MessageCollectingBuildContextImpl;
import fiber.core.impl.xml.FmlModelLoader;

import java.io.File;
import java.io.StringReader;
import java.net.URISyntaxException;

/**
 * Loads the sample models under src/test/resources/fml and models written in a test, as a caller does.
 */
public class Fml {
	/**
	 * model() wraps test children in a root element in this namespace.
	 */
	public static final String NS = "http://ns.adobe.com/Fiber/1.0";

	/** Messages of the last load. */
	public final MessageCollectingBuildContextImpl ctx = new MessageCollectingBuildContextImpl();
	public final FmlModelLoader loader = new FmlModelPersistenceFactory().newModelLoader();

	public static File file(String name) {
		try {
			// If the resource is absent, getResource returns null and this line throws a
			// NullPointerException.
			return new File(Fml.class.getResource("/fml/" + name).toURI());
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	public Model load(String fileName) {
		return loader.loadModel(file(fileName), ctx);
	}

	/** Loads a model from the children of a model element, under the location test.fml. */
	public Model loadText(String children) {
		return loader.loadModel(new StringReader(model(children)), new LocationImpl("test.fml"), ctx);
	}

	public Entity loadEntity(String entityXml) {
		return loader.loadEntity(new StringReader(entityXml), new LocationImpl("entity.fml"), ctx);
	}

	public static String model(String children) {
		return "<model xmlns=\"" + NS + "\">\n" + children + "\n</model>";
	}

	/** All messages of the last load, one a line. */
	public String messages() {
		StringBuilder sb = new StringBuilder();
		for (String m : ctx.getMessages())
			sb.append(m).append('\n');
		return sb.toString();
	}
}
