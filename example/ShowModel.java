import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.FmlModelPersistenceFactory;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Loads the model file given as argument, prints its entities with their properties and types,
 * then writes the resolved model back as FML. On errors the build context has printed them, and
 * the program exits with 1.
 */
public class ShowModel {
	public static void main(String[] args) throws Exception {
		FmlModelPersistenceFactory factory = new FmlModelPersistenceFactory();
		BuildContextImpl buildContext = new BuildContextImpl();
		// With no argument, args[0] throws before anything loads. A null model means the build
		// context has already printed why loading failed.
		Model model = factory.newModelLoader().loadModel(new File(args[0]), buildContext);
		if (model == null)
			System.exit(1);

		for (Entity entity : model.getEntities()) {
			System.out.println(entity.getName());
			for (Property property : entity.getProperties())
				System.out.println("  " + property.getName() + " : " + property.getType().getExpression());
		}
		Writer out = new OutputStreamWriter(System.out, "UTF-8");
		if (!factory.newModelSerializer().saveModel(model, out, buildContext))
			System.exit(1);
		// The writer buffers its encoded output, so without this flush the end of the FML could be
		// lost. It is never closed, which leaves System.out open.
		out.flush();
	}
}
