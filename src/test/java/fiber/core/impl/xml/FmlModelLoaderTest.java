package fiber.core.impl.xml;

import static org.junit.Assert.*;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;

import org.junit.Test;

public class FmlModelLoaderTest {

	@Test
	public void loadsAndResolvesTheOrdersModel() {
		Fml fml = new Fml();
		Model model = fml.load("orders.fml");
		assertNotNull(fml.messages(), model);
		System.err.println(fml.messages());
		assertEquals("orders", model.getName());
		assertTrue(model.isResolved());
		Entity customer = model.getEntity("Customer"), order = model.getEntity("SalesOrder");
		DerivedProperty total = order.getDerivedProperty("total");
		assertEquals("double", total.getType().getExpression());
		DataProperty toCustomer = order.getDataProperty("customer"), toOrders = customer.getDataProperty("orders");
		System.err.println(toOrders.getMappedByProperty() + " " + toCustomer.getMappedByProperty() + " " + toOrders.getAssociationCardinality());
		System.err.println(order.getPropertyMap().keySet()+" "+order.getProperty("trackingNumber")+order.getProperty("deliveryNote"));
		System.err.println(order.getFilterMap().keySet());for (fiber.core.api.entity.Filter f: order.getFilters()) System.err.println(f.getName()+" "+f.isImplicit());
		System.err.println(customer.getFilterMap().keySet());
	}

	@Test
	public void probe() throws Exception {
		Fml fml = new Fml();
		String text = new String(java.nio.file.Files.readAllBytes(Fml.file("orders.fml").toPath()), "UTF-8");
		Model m = fml.loader.loadModel(new java.io.StringReader(text), new fiber.core.impl.LocationImpl("orders.fml"), fml.ctx, false);
		System.err.println(m.getName() + " " + m.isResolved() + " " + fml.messages());
		System.err.println(m.resolve(fml.ctx) + " " + m.isResolved() + " " + fml.messages());
		Entity e = fml.loadEntity("<entity xmlns=\"http://ns.adobe.com/Fiber/1.0\" name=\"Tag\"><property name=\"label\" type=\"string\"/></entity>");
		System.err.println(e + " " + (e == null ? "" : e.getName() + e.getPropertyMap().keySet()) + fml.messages());
		fml = new Fml();
		e = fml.loadEntity("<entity xmlns=\"http://ns.adobe.com/Fiber/1.0\" name=\"Tag\">\n<bogus/></entity>");
		System.err.println(e + " " + fml.messages());
	}
}
