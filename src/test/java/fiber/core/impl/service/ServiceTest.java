package fiber.core.impl.service;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.service.Service;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.impl.DefinitionFactoryImpl;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.MessageCollectingBuildContextImpl;
import fiber.core.impl.term.TermDumper;
import org.junit.Test;

import java.util.Arrays;
import java.util.Iterator;

import static org.junit.Assert.*;

public class ServiceTest {

	/**
	 * Declares f(double, integer) returning double, and pair, whose two parameters share the type
	 * variable `T and whose result is an array of `T; the trailing newline moves whatever follows
	 * onto the next line.
	 */
	static final String SVC = "<service name=\"Svc\"><function name=\"f\" arguments=\"a : double, b : integer\" return-type=\"double\"/>"
			+ "<function name=\"pair\" arguments=\"x : `T, y : `T\" return-type=\"`T[]\"/></service>\n";

	/** A persistent entity P on one line, with a string name and a double price. */
	static String entity(String children) {
		// The children go after price and before the closing tag, so a property or filter passed
		// in can refer to both name and price.
		return "<entity name=\"P\" persistent=\"true\"><id name=\"id\" type=\"long\"/><property name=\"name\" type=\"string\"/>"
				+ "<property name=\"price\" type=\"double\"/>" + children + "</entity>";
	}

	/**
	 * Passes if any message begins with "ERROR " plus the location prefix and contains the text; a
	 * bare "file:line:" prefix leaves the column unchecked. Otherwise it fails and shows every
	 * message.
	 */
	static void assertMessage(Fml fml, String where, String text) {
		for (String m : fml.ctx.getMessages())
			if (m.startsWith("ERROR " + where) && m.contains(text))
				return;
		fail("no error at " + where + " with: " + text + "\n" + fml.messages());
	}

	@Test
	public void catalogDiscountCallsPricingService() {
		Fml fml = new Fml();
		Model model = fml.load("catalog.fml");
		assertNotNull(fml.messages(), model);

		// The value term of discount is an Invocation whose target is a FunctionReference;
		// assertSame requires the very service object the model holds.
		DerivedProperty discount = model.getEntity("Product").getDerivedProperty("discount");
		Invocation call = (Invocation) discount.getValueTerm();
		FunctionReference target = (FunctionReference) call.getTarget();
		assertSame(model.getService("PricingService"), target.getService());
		assertEquals("discountRate", target.getFunctionName());
		// The call's type carries over to the derived property, so both read double.
		assertEquals("double", call.getType().getExpression());
		assertEquals("double", discount.getType().getExpression());
	}

	@Test
	public void predefinedServicesListStandardAndFilterFunctions() {
		Fml fml = new Fml();
		Model model = fml.loadText(entity(""));
		assertNotNull(fml.messages(), model);

		// The predefined services come in a fixed order, standard functions first and filter
		// functions second, with no third.
		Iterator<Service> predefined = model.getPredefinedServices().iterator();
		assertTrue(predefined.next() instanceof StandardFunctionsService);
		Service filters = predefined.next();
		assertTrue(filters instanceof FilterFunctionsService);
		assertFalse(predefined.hasNext());

		assertTrue(StandardFunctionsService.getCategoryMap().get("Math").contains("abs"));
		assertTrue(StandardFunctionsService.getCategoryMap().get("DateTime").contains("years"));
		// Keys are compared in iteration order, which is alphabetical here.
		assertEquals(Arrays.asList("Collection", "Conversion", "DateTime", "Math", "String"),
				Arrays.asList(StandardFunctionsService.getCategoryMap().keySet().toArray()));

		// the filter functions are held once each, under their names
		assertSame(FilterFunctionsService.GREATER_EQUALS, filters.getFunction("greaterEquals"));
		assertSame(FilterFunctionsService.EQUALS, filters.getFunction("equals"));
		// Twelve is the full count of filter functions, including the two fetched above.
		assertEquals(12, filters.getFunctions().size());
	}

	@Test
	public void criteriaOperationsMustFitThePropertyType() {
		Fml fml = new Fml();
		Model model = fml.loadText(entity("<filter name=\"q\" criteria=\"name like, price gte\"/>"));
		assertNotNull(fml.messages(), model);
		CriteriaFilter filter = (CriteriaFilter) model.getEntity("P").getFilter("q");
		// Each "property operation" criterion becomes a call of the operation on the property and
		// a parameter of the same name, joined by and; e.g. "price gte" dumps as
		// greaterEquals(price, price).
		assertEquals("like(name, name) and greaterEquals(price, price)", TermDumper.dump(filter.getCriteriaTerm()));
		// Each parameter takes the type of its property: string for name, double for price.
		assertEquals("string", filter.getSignature().getParameterType("name").getExpression());
		assertEquals("double", filter.getSignature().getParameterType("price").getExpression());

		fml = new Fml();
		assertNull(fml.loadText(entity("<filter name=\"q\" criteria=\"price like\"/>")));
		assertMessage(fml, "test.fml:2:", "filter criterion specifies an operation incompatible with the type of the criterion property.");
	}

	@Test
	public void likePatternsMatchTheirOtherCharactersLiterally() {
		// With the flag false, "Ab.c" matches "a_.%": a meets A despite case, _ takes b, . meets
		// the dot and % takes c. With true, "a" fails against "a|b" while "a|b" matches it, so |
		// is matched as itself.
		assertTrue(FilterFunctionsService.like("Ab.c", "a_.%", false));
		assertFalse(FilterFunctionsService.like("a", "a|b", true));
		assertTrue(FilterFunctionsService.like("a|b", "a|b", true));
	}

	@Test
	public void serviceCallErrors() {
		Fml fml = new Fml();
		// A fresh Fml per case keeps each assertMessage to the messages of its own load.
		assertNull(fml.loadText(SVC + entity("<property name=\"d\" expr=\"Svc.g(price, 1)\"/>")));
		assertMessage(fml, "test.fml:3:", "could not resolve name \"g\" in the context of service \"Svc\"");

		fml = new Fml();
		assertNull(fml.loadText(SVC + entity("<property name=\"d\" expr=\"Svc.f(name, 1)\"/>")));
		assertMessage(fml, "test.fml:3:", "type mismatch in invocation of \"f\", parameter \"a\": argument type \"string\" incompatible with parameter type \"double\"");

		fml = new Fml();
		assertNull(fml.loadText(SVC + entity("<property name=\"d\" expr=\"Svc.f(price)\"/>")));
		assertMessage(fml, "test.fml:3:", "expected 2 arguments, got 1 in call to function/method \"f\"");
	}

	@Test
	public void typeVariablesBindAcrossArguments() {
		Fml fml = new Fml();
		// In pair(1, price) the integer 1 and the double price bind `T to double, so d is
		// double[]; the standard max likewise yields double.
		Model model = fml.loadText(SVC + entity("<property name=\"d\" expr=\"Svc.pair(1, price)\"/><property name=\"m\" expr=\"max(1, price)\"/>"));
		assertNotNull(fml.messages(), model);
		assertEquals("double[]", model.getEntity("P").getProperty("d").getType().getExpression());
		assertEquals("double", model.getEntity("P").getProperty("m").getType().getExpression());

		fml = new Fml();
		// With name first, `T binds to string, so the double in second place is the argument
		// reported, against parameter y.
		assertNull(fml.loadText(SVC + entity("<property name=\"d\" expr=\"Svc.pair(name, price)\"/>")));
		assertMessage(fml, "test.fml:3:", "type mismatch in invocation of \"pair\", parameter \"y\": argument type \"double\" incompatible with parameter type \"`T\"");
	}

	@Test
	public void functionBodiesAreTypedAgainstTheDeclaredReturnType() {
		// Built without Fml: the factory makes the model and service, the functions are added with
		// their bodies as text, and resolve reports into ctx.
		DefinitionFactoryImpl f = new DefinitionFactoryImpl();
		MessageCollectingBuildContextImpl ctx = new MessageCollectingBuildContextImpl();
		Model model = f.newModel();
		Service svc = f.newService(new LocationImpl("code", 1, 1), "Svc");
		// half declares no return type, so it takes the type of its body x / 2, which is double.
		svc.addFunction(FunctionImpl.newImplicitlyTyped(new LocationImpl("code", 2, 1), "half", "x : double", "x / 2"));
		svc.addFunction(FunctionImpl.newExplicitlyTyped(new LocationImpl("code", 3, 1), "twice", "x : double", "x * 2", "double"));
		svc.addFunction(FunctionImpl.newExplicitlyTyped(new LocationImpl("code", 4, 1), "bad", "x : double", "x * 2", "string"));
		model.addService(svc);
		// bad declares string but its body yields double, so resolve returns false; that is the
		// only message, placed at bad's own location code:4:1.
		assertFalse(model.resolve(ctx));
		assertEquals("[ERROR code:4:1: function \"bad\" declares return type \"string\", but returns a value of unrelated type \"double\"]",
				ctx.getMessages().toString());
		// The failing function does not keep the other two from getting their return types.
		assertEquals("double", svc.getFunction("half").getSignature().getReturnType().getExpression());
		assertEquals("double", svc.getFunction("twice").getSignature().getReturnType().getExpression());
	}
}
