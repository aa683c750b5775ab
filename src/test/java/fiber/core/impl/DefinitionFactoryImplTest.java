/*
 * Builds the orders model in code through DefinitionFactoryImpl and checks that it resolves to the
 * same persistence flags, property types and filter signatures as orders.fml, along with parts the
 * file lacks: an inline, a method, a service function and a named style. It also checks that a
 * derived property naming an unknown property fails resolve with a located error. Each definition
 * gets its own line on the path "code" through at().
 */
package fiber.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fiber.core.Fml;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VariantDefault;
import fiber.core.api.service.Service;
import fiber.core.api.style.Style;
import fiber.core.api.type.MethodType;

import org.junit.Test;

public class DefinitionFactoryImplTest {
	private final DefinitionFactoryImpl f = new DefinitionFactoryImpl();
	private final MessageCollectingBuildContextImpl ctx = new MessageCollectingBuildContextImpl();
	/**
	 * JUnit 4 makes a new instance for each test method, so the counter starts at 0 in each test.
	 */
	private int line;

	private Location at() {
		// Pre-increment, so the first location is code:1:1, the next code:2:1, and so on.
		return new LocationImpl("code", ++line, 1);
	}

	/** The orders model (src/test/resources/fml/orders.fml) built in code, plus a service and a style. */
	private Model orders() {
		Model model = f.newModel();
		Entity customer = f.newPersistentEntity(at(), "Customer");
		customer.addChild(f.newIdProperty(at(), "customerId", "integer"));
		customer.addChild(f.newDataProperty(at(), "name", "string", null, null, false, true, false, 80, null, null));
		customer.addChild(f.newDataProperty(at(), "email", "string", null, null, true, true, true, 120, null, null));
		customer.addChild(f.newDataProperty(at(), "birthDate", "date", null, null, true, true, false, 0, null, null));
		customer.addChild(f.newDataProperty(at(), "active", "boolean", null, null, true, true, false, 0, null, "true"));
		customer.addChild(f.newDataProperty(at(), "creditLimit", "double", null, null, true, true, false, 0, "MoneyStyle", "1000.0"));
		customer.addChild(f.newDerivedProperty(at(), "age", "integer", "years(today(), birthDate)"));
		customer.addChild(f.newConstraint(at(), "nonNegativeCredit", "creditLimit >= 0", null));
		// The fourth argument names SalesOrder's customer property, and SalesOrder is added later;
		// names are looked up only at resolve, after all entities are in the model, so the forward
		// use works.
		customer.addChild(f.newDataProperty(at(), "orders", "SalesOrder[]", "customer", null, true, true, false, 0, null, null));
		customer.addChild(f.newMethodPrototype(at(), "discount", "rate : double", "double"));
		model.addEntity(customer);

		Entity order = f.newPersistentEntity(at(), "SalesOrder");
		order.addChild(f.newIdProperty(at(), "orderId", "long"));
		order.addChild(f.newVersionProperty(at(), "revision"));
		order.addChild(f.newDataProperty(at(), "customer", "Customer", null,
				DataProperty.AssociationCardinality.MANY_TO_ONE, false, true, false, 0, null, null));
		order.addChild(f.newDataProperty(at(), "orderDate", "date", null, null, false, true, false, 0, null, null));
		order.addChild(f.newDataProperty(at(), "unitPrice", "double", null, null, false, true, false, 0, null, null));
		order.addChild(f.newDataProperty(at(), "quantity", "integer", null, null, true, true, false, 0, null, "1"));
		order.addChild(f.newDerivedProperty(at(), "total", "double", "unitPrice * quantity"));
		order.addChild(f.newConstraint(at(), "positiveQuantity", "quantity > 0", null));
		order.addChild(f.newDataProperty(at(), "deliveryMode", "integer", null, null, true, true, false, 0, null, "1"));
		// The variant selects on deliveryMode; cases "1" and "2" and the default each hold one
		// property.
		Variant variant = f.newVariant(at(), "deliveryMode");
		VariantCase case1 = f.newVariantCase(at(), "1");
		case1.addChild(f.newDataProperty(at(), "trackingNumber", "string", null, null, true, true, false, 40, null, null));
		variant.addCase(case1);
		VariantCase case2 = f.newVariantCase(at(), "2");
		case2.addChild(f.newDataProperty(at(), "pickupStore", "string", null, null, true, true, false, 60, null, null));
		variant.addCase(case2);
		VariantDefault dflt = f.newVariantDefault(at());
		dflt.addChild(f.newDataProperty(at(), "deliveryNote", "string", null, null, true, true, false, 0, null, null));
		variant.setDefault(dflt);
		order.addChild(variant);
		order.addChild(f.newCriteriaFilter(at(), "findByCustomer", "customer", "orderDate desc"));
		order.addChild(f.newCriteriaFilter(at(), "findLargeOrders", "unitPrice gte, quantity gt", "unitPrice desc"));
		order.addChild(f.newPassthroughFilter(at(), "findSince", "since : date",
				"select o from SalesOrder o where o.orderDate >= :since"));
		model.addEntity(order);

		Entity address = f.newEntity(at(), "Address");
		address.addChild(f.newDataProperty(at(), "street", "string"));
		model.addEntity(address);
		// The inline names Address, which is already in the model; the test later reads street as
		// a property of SalesOrder through it.
		order.addChild(f.newInline(at(), "Address"));

		Service pricing = f.newService(at(), "PricingService");
		pricing.addFunction(f.newFunctionPrototype(at(), "discountRate", "amount : double, tier : integer", "double"));
		model.addService(pricing);

		Style money = f.newStyle(at(), "MoneyStyle", null, true);
		money.addChild(f.newLocalizeableStyleMessage(at(), "invalid", "msgs", "money.invalid", "bad amount", null));
		money.addChild(f.newMask(at(), "zzz9.99", "edit-mask"));
		money.addChild(f.newValidation(at(), null, null, "must not be negative", null, "value >= 0"));
		model.addStyle(money);
		return model;
	}

	/**
	 * Example: findSince gives "declared since:date"; each parameter adds " name:type" in order.
	 */
	private static String sig(Filter filter) {
		MethodType s = filter.getSignature();
		StringBuilder b = new StringBuilder(filter.isImplicit() ? "implicit" : "declared");
		for (int i = 0; i < s.getArity(); i++)
			b.append(' ').append(s.getParameterName(i)).append(':').append(s.getParameterType(i).getExpression());
		return b.toString();
	}

	@Test
	public void ordersBuiltInCodeResolvesLikeTheLoadedFile() {
		Model model = orders();
		// The collected messages become the failure text, so a failed resolve shows its errors.
		assertTrue(ctx.getMessages().toString(), model.resolve(ctx));
		Fml fml = new Fml();
		Model loaded = fml.load("orders.fml");
		assertNotNull(fml.messages(), loaded);
		// Only entities of the loaded file are compared, so every one of them must exist in the
		// code-built model or getEntity returns null.
		for (Entity l : loaded.getEntities()) {
			Entity e = model.getEntity(l.getName());
			assertEquals(l.isPersistentEntity(), e.isPersistentEntity());
			for (Property p : l.getProperties())
				assertEquals(l.getName() + "." + p.getName(), p.getType().getExpression(),
						e.getProperty(p.getName()).getType().getExpression());
			for (Filter fl : l.getFilters())
				assertEquals(fl.getName(), sig(fl), sig(e.getFilter(fl.getName())));
		}
		Entity order = model.getEntity("SalesOrder");
		// Criteria "unitPrice gte, quantity gt" yields one parameter per named property, with that
		// property's type.
		assertEquals("declared unitPrice:double quantity:integer", sig(order.getFilter("findLargeOrders")));
		assertEquals("declared since:date", sig(order.getFilter("findSince")));
		// the parts the file lacks: inline, method, service function, named style
		assertEquals("string", order.getProperty("street").getType().getExpression());
		assertEquals("integer", order.getVersionProperty("revision").getType().getExpression());
		assertNotNull(model.getEntity("Customer").getMethod("discount"));
		assertNotNull(model.getService("PricingService").getFunction("discountRate"));
		Style style = model.getEntity("Customer").getProperty("creditLimit").getStyle();
		assertEquals("zzz9.99", style.getEditMask().getMask());
		assertEquals(1, style.getValidations().size());
		assertEquals("bad amount", style.getMessageAspect("invalid").getText());

		// building the structure again after resolving fills the property maps anew
		assertTrue(model.buildStructure(ctx));
		assertTrue(model.isStructureBuilt());
		// The key set is the failure text, so a wrong count lists which names the map holds.
		assertEquals(order.getPropertyMap().keySet().toString(), 13, order.getPropertyMap().size());
	}

	@Test
	public void derivedPropertyNamingAnUnknownPropertyFailsResolve() {
		Model model = f.newModel();
		Entity item = f.newEntity(at(), "Item");
		item.addChild(f.newDataProperty(at(), "price", "double"));
		// An explicit location keeps the message at code:40:3 whatever the at() counter has
		// reached.
		item.addChild(f.newDerivedProperty(new LocationImpl("code", 40, 3), "gross", "double", "price * rate"));
		model.addEntity(item);
		assertFalse(model.resolve(ctx));
		// The bare name rate is reported against the enclosing entity type Item.
		assertEquals("[ERROR code:40:3: could not resolve name \"rate\" in the context of type \"Item\"]",
				ctx.getMessages().toString());
		// A failed resolve leaves the model marked unresolved.
		assertFalse(model.isResolved());
	}
}
