/*
 * Tests for how a model takes in the definitions of another model, how it is resolved and
 * unresolved, how removals are handled, and what it answers about entity relations. Each test
 * builds models from text or from named model files through the Fml helper, calls the model, then
 * checks the resulting entities, types and collected messages. Models loaded with the last
 * argument false stay unresolved until resolve is called. Error messages carry the file, line and
 * column of the offending definition, so several tests match on that text.
 */
package fiber.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class ModelImplTest {
	/**
	 * JUnit 4 creates a new test instance for each test method, so every test starts with its own
	 * Fml context and message list.
	 */
	private final Fml fml = new Fml();

	/** Loads a model written as the children of a model element, without resolving it. */
	private Model unresolved(String children) {
		// The location "test.fml" is the path reported for the model's own definitions, for
		// example "test.fml:2" for the first child element in the duplicate-definition message.
		return fml.loader.loadModel(new StringReader(Fml.model(children)), new LocationImpl("test.fml"), fml.ctx, false);
	}

	/**
	 * Product refers to Address and PricingService without declaring them. It resolves only after
	 * common.fml's definitions have been taken in.
	 */
	private static final String PRODUCT = "<entity name='Product' persistent='true'>\n"
			+ "<id name='productId' type='long'/>\n"
			+ "<property name='listPrice' type='double'/>\n"
			+ "<property name='tier' type='integer'/>\n"
			+ "<property name='origin' type='Address'/>\n"
			+ "<property name='discount' type='double' expr='PricingService.discountRate(listPrice, tier)'/>\n"
			+ "</entity>";

	@Test
	public void definitionsOfAnotherModelAreTakenInAndResolvedAgain() {
		// Like the model that takes it in, common.fml is loaded without resolving it.
		Model common = fml.loader.loadModel(Fml.file("common.fml"), fml.ctx, false);
		Model model = unresolved(PRODUCT);
		assertNotNull(fml.messages(), model);
		// The call reports true because no name in common.fml clashes with Product. A clash makes
		// it return false, as the next test shows.
		assertTrue(model.loadModelDefinitions(common, fml.ctx));
		assertTrue(fml.messages(), model.resolve(fml.ctx));

		Entity product = model.getEntity("Product"), address = model.getEntity("Address");
		assertSame(address, model.getType("Address"));
		assertSame(address, product.getProperty("origin").getType());
		assertEquals("string", model.getType("string").getExpression());
		assertSame(model.getDefinition("PricingService"), model.getServices().iterator().next());
		// The expected order lists the model's own Product before Address, which was taken in from
		// common.fml.
		assertEquals(Arrays.asList(product, address), model.getEntities());
		assertEquals(Collections.singletonList(product), model.getPersistentEntities());
		assertEquals(Collections.singletonList(address), model.getNonPersistentEntities());
		assertTrue(model.getStyles().isEmpty());
		// Address is non-persistent, and Product holds it through the property origin. That makes
		// Product its only aggregating entity.
		assertEquals(Collections.singleton(product), model.getAggregatingEntities(address, false));

		// unresolve, then resolve again to the same types
		assertTrue(model.unresolve());
		assertFalse(model.isResolved());
		assertTrue(fml.messages(), model.resolve(fml.ctx));
		// Resolving again must bind origin to the same Address object that was there before
		// unresolving, not to a new copy.
		assertSame(address, product.getProperty("origin").getType());
		assertEquals("double", product.getProperty("discount").getType().getExpression());

		// addModelDefinitions takes the definitions in the same way
		Model other = unresolved(PRODUCT);
		other.addModelDefinitions(common);
		assertTrue(fml.messages(), other.resolve(fml.ctx));

		// In orders.fml, Customer and SalesOrder refer to each other, so each is the sole
		// associating entity of the other.
		Model orders = fml.load("orders.fml");
		Entity customer = orders.getEntity("Customer"), salesOrder = orders.getEntity("SalesOrder");
		assertEquals(Collections.singleton(customer), orders.getAssociatingEntities(salesOrder, false, false));
		assertEquals(Collections.singleton(salesOrder), orders.getAssociatingEntities(customer, false, false));
	}

	@Test
	public void duplicatesAndDanglingReferencesAreReported() {
		// taking in a model that defines an existing name
		Model common = fml.loader.loadModel(Fml.file("common.fml"), fml.ctx, false);
		Model model = unresolved("<entity name='Address'>\n<property name='x' type='string'/></entity>");
		assertFalse(model.loadModelDefinitions(common, fml.ctx));
		assertTrue(fml.messages(), fml.messages().matches(
				"(?s)ERROR .*common.fml:24:\\d+: definition \"Address\" already declared at location \\[test.fml:2:\\d+\\]\n"));
		// Even with the clash, the other definitions are still taken in, and the model keeps its
		// own Address.
		assertSame(common.getService("PricingService"), model.getService("PricingService"));
		assertEquals("test.fml", model.getEntity("Address").getLocation().getPath());

		// removing a referenced entity, service or style leaves a dangling reference for the next resolve
		Fml f = new Fml();
		Model orders = f.load("orders.fml");
		assertSame(orders.getEntity("Customer"), orders.removeEntity("Customer"));
		assertFalse(orders.isResolved());
		assertNull(orders.getType("Customer"));
		assertFalse(orders.resolve(f.ctx));
		assertTrue(f.messages(), f.messages().contains("orders.fml:42: type \"Customer\" is undefined"));

		f = new Fml();
		Model catalog = f.load("catalog.fml");
		// Removing an unknown name returns null and leaves the model resolved.
		assertNull(catalog.removeDefinition("NoSuch"));
		assertTrue(catalog.isResolved());
		assertNotNull(catalog.removeService("PricingService"));
		assertTrue(catalog.getServices().isEmpty());
		// Once the service is gone, the expression that calls PricingService inside Product can no
		// longer be resolved.
		assertFalse(catalog.resolve(f.ctx));
		assertTrue(f.messages(), f.messages().contains(
				"catalog.fml:57:98: could not resolve name \"PricingService\" in the context of type \"Product\""));
		assertNotNull(catalog.removeStyle("PriceStyle"));
		assertFalse(catalog.resolve(f.ctx));
		assertTrue(f.messages(), f.messages().contains("catalog.fml:51:82: \"PriceStyle\" is not a valid style"));
		// removeDefinition also removes styles. After PriceStyle and MoneyStyle are removed, no
		// style is left.
		assertNotNull(catalog.removeDefinition("MoneyStyle"));
		assertTrue(catalog.getStyles().isEmpty());
	}

	@Test
	public void associationQueriesAnswerEachFormApart() {
		// an association reached only through an aggregation
		Model m = fml.loadText("<entity name='B' persistent='true'><id name='id' type='integer'/></entity>\n"
				+ "<entity name='Part'><property name='b' type='B'/></entity>\n"
				+ "<entity name='X' persistent='true'><id name='id' type='integer'/><property name='part' type='Part'/></entity>");
		assertNotNull(fml.messages(), m);
		Entity b = m.getEntity("B"), part = m.getEntity("Part"), x = m.getEntity("X");
		assertEquals(Collections.singleton(part), m.getAssociatingEntities(b, false, false));
		// With the third argument true, X is also reported, because it reaches B through the Part
		// it aggregates.
		assertEquals(new HashSet<Entity>(Arrays.asList(part, x)), m.getAssociatingEntities(b, false, true));

		// a cycle of associations: the answer does not depend on the order of the queries
		Model orders = new Fml().load("orders.fml");
		Entity customer = orders.getEntity("Customer"), salesOrder = orders.getEntity("SalesOrder");
		// Each of Customer and SalesOrder gives two associated entities when the first flag is
		// true.
		assertEquals(2, customer.getAssociatedEntities(true, false).size());
		assertEquals(2, salesOrder.getAssociatedEntities(true, false).size());
		// With the first flag true, the associating set of SalesOrder holds SalesOrder itself as
		// well as Customer.
		assertEquals(new HashSet<Entity>(Arrays.asList(customer, salesOrder)),
				orders.getAssociatingEntities(salesOrder, true, false));
	}
}
