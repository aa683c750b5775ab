package fiber.core.impl.xml;

import static org.junit.Assert.*;

import fiber.core.Fml;
import fiber.core.api.BuildContext;
import fiber.core.api.IncludeHandler;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.impl.LocationImpl;

import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Test;

public class FmlModelLoaderTest {

	/**
	 * Reads the orders fixture as UTF-8 text so it can be fed to loadModel through a StringReader.
	 */
	private static String ordersText() throws Exception {
		return new String(Files.readAllBytes(Fml.file("orders.fml").toPath()), "UTF-8");
	}

	/** Asserts that the model text fails to load and that the messages hold each expected text. */
	private static void assertRejected(String children, String... expected) {
		Fml fml = new Fml();
		assertNull(fml.loadText(children));
		for (String text : expected)
			assertTrue(fml.messages(), fml.messages().contains(text));
	}

	@Test
	public void loadsAndResolvesTheOrdersFile() {
		Fml fml = new Fml();
		Model model = fml.load("orders.fml");
		assertNotNull(fml.messages(), model);
		// A clean load must leave no messages at all.
		assertEquals("", fml.messages());
		assertEquals("orders", model.getName());
		assertTrue(model.isResolved());

		Entity customer = model.getEntity("Customer"), order = model.getEntity("SalesOrder");
		assertNotNull(customer);
		assertEquals("double", order.getDerivedProperty("total").getType().getExpression());
		DataProperty toCustomer = order.getDataProperty("customer"), toOrders = customer.getDataProperty("orders");
		// The one-to-many orders on Customer is mapped by SalesOrder's customer property;
		// assertSame requires the very same property object.
		assertSame(toCustomer, toOrders.getMappedByProperty());
		assertEquals(DataProperty.AssociationCardinality.ONE_TO_MANY, toOrders.getAssociationCardinality());
		for (String name : new String[] { "trackingNumber", "pickupStore", "deliveryNote" })
			assertNotNull(name, order.getDataProperty(name));

		// findByCustomer is declared in the file, findSince is passthrough, and getAll and
		// getByOrderDate are reported as implicit.
		assertFalse(order.getFilter("findByCustomer").isImplicit());
		assertTrue(order.getFilter("findSince").isPassthrough());
		assertTrue(order.getFilter("getAll").isImplicit());
		assertTrue(order.getFilter("getByOrderDate").isImplicit());
		assertNotNull(customer.getFilter("getByEmail"));
	}

	@Test
	public void includesAreReadRelativeToTheFileAndThroughASetHandler() {
		Fml fml = new Fml();
		Model catalog = fml.load("catalog.fml");
		assertNotNull(fml.messages(), catalog);
		assertNotNull(catalog.getService("PricingService"));
		assertNotNull(catalog.getEntity("Address"));
		assertNotNull(catalog.getEntity("Product").getDataProperty("origin"));

		fml = new Fml();
		// The handler maps any include path straight to a location and answers every read with a
		// one-entity model, so tags.fml need not exist on disk.
		fml.loader.setIncludeHandler(new IncludeHandler() {
			public Location resolveLocation(Location source, String path) {
				return new LocationImpl(path);
			}

			public Reader getContent(Location location, BuildContext buildContext) {
				return new StringReader(Fml.model("<entity name=\"Tag\"/>"));
			}
		});
		Model model = fml.loadText("<include file=\"tags.fml\"/>");
		assertNotNull(fml.messages(), model);
		assertNotNull(model.getEntity("Tag"));
	}

	@Test
	public void loadProblemsReturnNullNamingFileAndLine() {
		assertRejected("<entity name=\"A\">\n<property name=\"p\" type=\"Nope\"/>\n</entity>",
				"test.fml:3: type \"Nope\" is undefined");
		assertRejected("<entity name=\"A\">\n<property name=\"p\" type=\"integer\" expr=\"q + 1\"/>\n</entity>",
				"test.fml:3:", "could not resolve name \"q\"");
		assertRejected("<entity name=\"A\"/>\n<entity name=\"A\"/>", "test.fml:3:19: entity \"A\" already defined at test.fml:2:19");
		assertRejected("<service name=\"S\">\n<function name=\"f\" return-type=\"string\"/>\n<function name=\"f\" return-type=\"string\"/>\n</service>",
				"test.fml:4:42: function \"f\" already defined at test.fml:3:42");
		// " g " with its spaces counts as a duplicate of "g"; the message quotes it as written.
		assertRejected("<entity name=\"A\">\n<annotation name=\"g\"/>\n<annotation name=\" g \"/>\n</entity>",
				"test.fml:4:", "Annotation group \" g \" declared multiple times");
		assertRejected("<service name=\"S\"/>\n<service name=\"S\"/>", "test.fml:3:20: service \"S\" already defined at test.fml:2:20");
		assertRejected("<style name=\"S\"><message name=\"m\"/></style>\n<style name=\"S\"><message name=\"m\"/></style>",
				"test.fml:3:17: style \"S\" already defined at test.fml:2:17");
		assertRejected("<service name=\"A\"/>\n<entity name=\"A\"/>\n<style name=\"A\" extends=\"B\"/>",
				"test.fml:3:19: entity \"A\" already defined", "test.fml:4:30: style \"A\" already defined at test.fml:2:20");
		assertRejected("\n<include file=\"missing.fml\"/>", "test.fml:3:30: File \"missing.fml\" not found");
	}

	@Test
	public void schemaRejectsUnknownElementsAndMissingAttributesWithFileAndLine() {
		// Schema errors carry only the file in the location prefix and give the line inside the
		// message text.
		assertRejected("<entity name=\"A\">\n<bogus/>\n</entity>", "ERROR test.fml: ", "line 3", "bogus");
		assertRejected("\n<entity>\n</entity>", "ERROR test.fml: ", "line 3", "Attribute 'name' must appear on element 'entity'");
	}

	@Test
	public void loadsFromAReaderAndLoadsALoneEntity() throws Exception {
		Fml fml = new Fml();
		Model model = fml.loader.loadModel(new StringReader(ordersText()), new LocationImpl("orders.fml"), fml.ctx);
		assertNotNull(fml.messages(), model);
		assertEquals("orders", model.getName());
		assertTrue(model.isResolved());

		// loadEntity takes a lone entity element that must declare the model namespace itself.
		Entity tag = fml.loadEntity("<entity xmlns=\"" + Fml.NS + "\" name=\"Tag\"><property name=\"label\" type=\"string\"/></entity>");
		assertNotNull(fml.messages(), tag);
		assertEquals("Tag", tag.getName());
		assertNotNull(tag.getChildByName("label"));
	}

	@Test
	public void anUnresolvedLoadResolvesLater() throws Exception {
		Fml fml = new Fml();
		// false defers resolve: the model comes back unresolved, and a later resolve returns true
		// and marks it resolved.
		Model model = fml.loader.loadModel(new StringReader(ordersText()), new LocationImpl("orders.fml"), fml.ctx, false);
		assertNotNull(fml.messages(), model);
		assertEquals("orders", model.getName());
		assertFalse(model.isResolved());
		assertTrue(fml.messages(), model.resolve(fml.ctx));
		assertTrue(model.isResolved());

		// A fault found only by resolving is not reported by an unresolved load.
		model = fml.loader.loadModel(new StringReader(Fml.model("<entity name=\"A\">\n<property name=\"p\" type=\"Nope\"/>\n</entity>")),
				new LocationImpl("test.fml"), fml.ctx, false);
		assertNotNull(fml.messages(), model);
		// resolve returns false, and the message carries the location passed to loadModel.
		assertFalse(model.resolve(fml.ctx));
		assertTrue(fml.messages(), fml.messages().contains("test.fml:3: type \"Nope\" is undefined"));
	}

	@Test
	public void aLoneEntityTheSchemaRejectsIsNull() {
		Fml fml = new Fml();
		assertNull(fml.loadEntity("<entity xmlns=\"" + Fml.NS + "\" name=\"Tag\"><bogus/></entity>"));
		// A lone entity's errors are located at entity.fml, and a schema violation is reported as
		// an XML parse error.
		assertTrue(fml.messages(), fml.messages().startsWith("ERROR entity.fml: XML parse error"));
		assertTrue(fml.messages(), fml.messages().contains("bogus"));
	}
}
