package fiber.core.impl.entity;

import static fiber.core.api.entity.DataProperty.AssociationCardinality.*;
import static fiber.core.impl.term.TermDumper.dump;
import static org.junit.Assert.*;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.term.ref.PropertyReference;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EntityTest {
	/**
	 * A and B open a persistent entity with an integer id and leave it open, so a test appends
	 * children and the closing tag.
	 */
	private static final String A = "<entity name='A' persistent='true'><id name='i' type='integer'/>";
	private static final String B = "<entity name='B' persistent='true'><id name='i' type='integer'/>";

	private static Entity load(String children, String entity) {
		// A fresh context per call keeps messages of earlier loads out of the assertion text.
		Fml fml = new Fml();
		Model model = fml.loadText(children);
		assertNotNull(fml.messages(), model);
		return model.getEntity(entity);
	}

	/** Loads a model that must fail and returns its messages. */
	private static String errors(String children) {
		Fml fml = new Fml();
		// A model with errors is not returned; loadText gives null and the reasons are only in the
		// messages.
		assertNull(fml.loadText(children));
		return fml.messages();
	}

	private static void assertError(String messages, int line, String text) {
		for (String m : messages.split("\n"))
			if (m.startsWith("ERROR test.fml:" + line + ":") && m.contains(text))
				return;
		fail("no error at line " + line + " with \"" + text + "\" in:\n" + messages);
	}

	@Test
	public void ordersModelResolvesAssociationVariantAndFilters() {
		Fml fml = new Fml();
		Model model = fml.load("orders.fml");
		assertNotNull(fml.messages(), model);
		Entity customer = model.getEntity("Customer"), order = model.getEntity("SalesOrder");

		DataProperty orders = customer.getDataProperty("orders");
		// The mappedBy attribute on Customer.orders links it to SalesOrder.customer. This makes
		// the collection end one-to-many and the single end many-to-one.
		assertSame(order.getDataProperty("customer"), orders.getMappedByProperty());
		assertEquals(ONE_TO_MANY, orders.getAssociationCardinality());
		assertEquals(MANY_TO_ONE, order.getDataProperty("customer").getAssociationCardinality());
		assertTrue(orders.isAssociation());

		assertEquals("deliveryMode == 1", dump(order.getProperty("trackingNumber").getGuardTerm()));
		// deliveryNote's guard negates both earlier selector values, so it holds for any
		// deliveryMode other than 1 and 2.
		assertEquals("!(deliveryMode == 1) and !(deliveryMode == 2)", dump(order.getProperty("deliveryNote").getGuardTerm()));
		assertFalse(order.getProperty("total").hasGuard());

		CriteriaFilter large = (CriteriaFilter) order.getFilter("findLargeOrders");
		// Each criterion compares a property with an argument of the same name. Those arguments,
		// unitPrice and quantity, make up the filter's signature below.
		assertEquals("greaterEquals(unitPrice, unitPrice) and greaterThan(quantity, quantity)", dump(large.getCriteriaTerm()));
		assertEquals("desc(unitPrice)", dump(large.getOrderTerms().iterator().next()));
		assertEquals("SalesOrder.SalesOrder[](unitPrice : double, quantity : integer)", large.getSignature().getExpression());

		PassthroughFilter since = (PassthroughFilter) order.getFilter("findSince");
		assertEquals("SalesOrder.SalesOrder[](since : date)", since.getSignature().getExpression());
		// getByEmail is looked up among the implicit filters and takes one string argument, email.
		assertEquals("Customer.Customer[](email : string)", customer.getFilter("getByEmail", Filter.Kind.IMPLICIT).getSignature().getExpression());
	}

	@Test
	public void structureErrorsReportTheirLine() {
		assertError(errors("<entity name='A' persistent='true'>\n<property name='x' type='integer'/></entity>"),
				2, "persistent entity \"A\" must define an id property");
		assertError(errors("<entity name='A'>\n<id name='i' type='integer'/></entity>"),
				3, "element \"id\" is not allowed in the non-persistent entity \"A\"");
		assertError(errors("<entity name='A'><property name='x' type='integer'/>\n<filter name='f' criteria='x'/></entity>"),
				3, "filter only allowed in persistent entities");
		assertError(errors(A + "\n<property name='bs' type='B[]' mappedBy='nope'/></entity>" + B + "</entity>"),
				3, "mapping property \"nope\" not found on type \"B[]\"");
		// The mappedBy end gives cardinality itself, so declaring it there as well is an error.
		assertError(errors(A + "\n<property name='bs' type='B[]' mappedBy='a' cardinality='one-to-many'/></entity>"
				+ B + "<property name='a' type='A'/></entity>"),
				3, "the attributes 'cardinality' and 'required' must not be specified on mappedBy data property \"bs\"");
		// Inlining copies an entity's properties, and only a non-persistent entity may be inlined.
		assertError(errors(A + "\n<inline entity='B'/></entity>" + B + "</entity>"),
				3, "only non-persistent entities may be inlined");
	}

	@Test
	public void variantCasePropertiesAreVisibleOnlyUnderTheirGuard() {
		// t is declared in both cases, so its guard is the union of the two case conditions. u, in
		// case 1, refers to t under the same guard, so it resolves.
		String variant = A + "<property name='m' type='integer'/>\n<variant selector='m'><case value='1'>"
				+ "<property name='t' type='string'/><property name='u' type='string' expr='t'/></case>"
				+ "\n<case value='2'><property name='t' type='string'/></case></variant>";
		assertEquals("(m == 1) or (m == 2)", dump(load(variant + "</entity>", "A").getProperty("t").getGuardTerm()));
		String messages = errors(variant + "\n<property name='d' type='string' expr='t'/></entity>");
		assertTrue(messages, messages.contains("ERROR test.fml:5"));
		assertTrue(messages, messages.contains("unsatisfied guard [(m == 1) or (m == 2)] on reference \"t\""));

		// a boolean selector with both cases covers every value, so the guard is dropped
		assertFalse(load(A + "<property name='m' type='boolean'/><variant selector='m'>"
				+ "<case value='true'><property name='t' type='string'/></case>"
				+ "<case value='false'><property name='t' type='string'/></case></variant></entity>", "A")
				.getProperty("t").hasGuard());

		// a validation without an expression does not keep the case guard from the others
		Style style = load(A + "<property name='m' type='integer'/><variant selector='m'><case value='1'><property name='t' type='string'><style>"
				+ "<validation expr='value != \"\"'/><validation text='a'/><validation expr='value != \"b\"'/></style></property></case></variant></entity>", "A")
				.getProperty("t").getStyle();
		// Only validations with an expression get the case guard, as "!(m == 1) or ...". The
		// text-only validation has no term and is skipped.
		for (Validation v : style.getValidations())
			if (v.getValidationExpression() != null)
				assertTrue(dump(v.getValidationTerm()), dump(v.getValidationTerm()).startsWith("!(m == 1) or "));

		// a guarded derived property inlined outside any variant merges with a case declaration
		Entity e = load("<entity name='N'><property name='m' type='integer'/><variant selector='m'><case value='1'>"
				+ "<property name='d' type='string' expr='\"a\"'/></case></variant></entity><entity name='E'><inline entity='N'/>"
				+ "<property name='k' type='integer'/><variant selector='k'><case value='1'><property name='d' type='string' expr='\"b\"'/></case></variant></entity>", "E");
		assertEquals("(m == 1) or (k == 1)", dump(e.getProperty("d").getGuardTerm()));
		assertEquals("k ? [1: (string)'b', (string)'a']", dump(e.getDerivedProperty("d").getValueTerm()));

		messages = errors(A + "<property name='m' type='integer'/><variant selector='m'>"
				+ "\n<case value='m'/>\n<case value='1'/>\n<case value='1'/></variant></entity>");
		assertError(messages, 3, "case value expression must be a literal constant");
		assertError(messages, 5, "variant case selector value appears more than once");
	}

	@Test
	public void associationsAndMappedByChecks() {
		// The expected cardinalities are: a single persistent B is many-to-one, B[] is
		// many-to-many, a single non-persistent N is one-to-one and an aggregation, and N[] is
		// one-to-many.
		Entity a = load(A + "<property name='b' type='B'/><property name='bs' type='B[]'/>"
				+ "<property name='n' type='N'/><property name='ns' type='N[]'/><property name='cs' type='C[]' mappedBy='owner'/></entity>"
				+ B + "</entity><entity name='N'><property name='z' type='integer'/></entity>"
				+ "<entity name='C' persistent='true'><id name='owner' type='A'/><id name='seq' type='integer'/></entity>", "A");
		assertEquals(MANY_TO_ONE, a.getDataProperty("b").getAssociationCardinality());
		assertEquals(MANY_TO_MANY, a.getDataProperty("bs").getAssociationCardinality());
		assertEquals(ONE_TO_ONE, a.getDataProperty("n").getAssociationCardinality());
		assertEquals(ONE_TO_MANY, a.getDataProperty("ns").getAssociationCardinality());
		assertTrue(a.getDataProperty("n").isAggregation());
		// the inverse end is an id of a composite key, typed in its own entity
		assertEquals(ONE_TO_MANY, a.getDataProperty("cs").getAssociationCardinality());

		String messages = errors(A + "<property name='c' type='B'/>"
				+ "\n<property name='bs' type='B[]' mappedBy='as'/>"
				+ "\n<property name='b1' type='B' mappedBy='a1'/>"
				+ "\n<property name='b2' type='B[]' mappedBy='a2'/>"
				+ "\n<property name='b3' type='B[]' mappedBy='x'/>"
				+ "\n<property name='e' type='integer' cardinality='one-to-one'/>"
				+ "\n<property name='f' type='B[]' cardinality='many-to-one'/></entity>"
				+ B + "<property name='as' type='A[]' mappedBy='c'/><property name='a1' type='A'/>"
				+ "<property name='a2' type='A[]' cardinality='one-to-many'/><property name='x' type='integer'/></entity>");
		assertError(messages, 3, "mapped property must not be mappedBy another mapped property");
		assertError(messages, 4, "mapped property must be a collection if its mappedBy property cardinality attribute is many-to-one");
		assertError(messages, 5, "the owning side of a bidirectional association cannot have cardinality one-to-many");
		assertError(messages, 6, "mappedBy property must be a data property and its type must be the parent entity");
		assertError(messages, 7, "built-in types can not specify cardinality");
		assertError(messages, 8, "a collection type can not have a cardinality of one-to-one or many-to-one");
		assertEquals(messages, 6, messages.split("\n").length);
	}

	@Test
	public void idAndDataPropertyRules() {
		// With two ids, the key is composite. The integer id is generated but the string id is
		// not, and neither is unique alone. The version is generated, and required='true' makes x
		// non-optional.
		Entity a = load("<entity name='A' persistent='true'><id name='i' type='integer'/><id name='s' type='string' length='8'/>"
				+ "<version name='v'/><property name='x' type='double' required='true' default='1'/></entity>", "A");
		assertTrue(a.getIdProperty("i").isGenerated());
		assertFalse(a.getIdProperty("s").isGenerated());
		assertEquals(8, a.getIdProperty("s").getLength());
		assertFalse(a.getIdProperty("i").isUnique()); // part of a composite key
		assertTrue(a.getVersionProperty("v").isGenerated());
		assertFalse(a.getDataProperty("x").isOptional());
		assertEquals("1", dump(a.getDataProperty("x").getDefaultValueTerm()));
		// With a single id, that id is unique.
		assertTrue(load(A + "</entity>", "A").getIdProperty("i").isUnique());

		String messages = errors("<entity name='A' persistent='true'>"
				+ "\n<id name='i' type='string' generated='true'/>\n<id name='j' type='A'/>\n<id name='k' type='integer[]'/>"
				+ "\n<property name='x' type='integer' default='true'/>\n<property name='y' type='integer' length='3'/>"
				+ "\n<property name='u' type='A' unique='true'/>\n<property name='us' type='string[]' unique='true'/></entity>");
		assertError(messages, 3, "non-numeric types may not be generated");
		assertError(messages, 4, "an id property can not be of the Entity type it identifies");
		assertError(messages, 5, "an id property can not be a collection");
		assertError(messages, 6, "type \"boolean\" of default expression \"true\" is incompatible with declared type \"integer\"");
		assertError(messages, 7, "length is only valid on string or blob type properties");
		assertError(messages, 8, "only built-in types can be unique");
		assertError(messages, 9, "a collection type cannot be unique");
		// 'i' names the id property, so the default is a reference rather than a literal and is
		// rejected.
		assertError(errors(A + "\n<property name='x' type='integer' default='i'/></entity>"),
				3, "default attribute on property \"x\" must be a literal value");
	}

	@Test
	public void automaticAndDeclaredFilters() {
		Entity a = load(A + "<version name='v'/><property name='x' type='integer'/><inline entity='N'/>"
				+ "<variant selector='x'><case value='1'><property name='t' type='string'/></case></variant>"
				+ "<filter name='getByX' criteria='x gt'/><filter name='f' criteria='x gte, x lt' order='x asc, i desc'/></entity>"
				+ "<entity name='N'><property name='z' type='integer'/></entity>", "A");
		List<String> implicit = new ArrayList<String>();
		for (Filter f : a.getFilters(Filter.Kind.IMPLICIT))
			implicit.add(f.getName());
		// The implicit filters are getAll, then one getBy per id, version, inlined property z and
		// variant property t. There is no implicit getByX, because a filter of that name is
		// declared.
		assertEquals("[getAll, getByI, getByV, getByZ, getByT]", implicit.toString());
		assertFalse(a.getFilter("getByX").isImplicit());
		assertEquals("A.A[](x : integer)", a.getFilter("getByX").getSignature().getExpression());
		// Two criteria on the same property give two arguments. The second is renamed x_2 so the
		// names stay distinct.
		assertEquals("A.A[](x : integer, x_2 : integer)", a.getFilter("f").getSignature().getExpression());

		assertError(errors(A + "<property name='x' type='integer'/><filter name='f' criteria='x'/>\n<filter name='f' criteria='x'/></entity>"),
				3, "filter \"f\" already defined");
		String messages = errors(A + "<property name='x' type='integer'/>\n<filter name='f' criteria='x foo'/>\n<filter name='g' order='x'/></entity>");
		assertError(messages, 3, "invalid filter criterion comparison operation \"foo\"");
		// An order term needs a direction, so plain 'x' is rejected while 'x asc' in the other
		// tests is accepted.
		assertError(messages, 4, "invalid order expression \"x\".");
		assertError(errors(A + "\n<filter name='h' arguments='a : integer[]' query='q'/></entity>"),
				3, "filter's arguments list cannot contain collection types.");
		assertError(errors(A + "<property name='x' type='integer'/>\n<filter name='f' criteria='x' arguments='a : integer'/></entity>"),
				3, "filter with arguments must specify a query and cannot specify criteria and order.");
	}

	@Test
	public void filterPropertiesFollowAReplacedProperty() {
		Fml fml = new Fml();
		Model model = fml.loadText(A + "<property name='x' type='integer'/><filter name='f' criteria='x' order='x asc'/></entity>");
		Entity a = model.getEntity("A");
		CriteriaFilter f = (CriteriaFilter) a.getFilter("f");
		assertEquals(Collections.singleton(a.getDataProperty("x")), f.getDataPropertyRoots());

		a.removeChildByName("x");
		// The replacement is a new DataProperty object with the same name and type. The filter's
		// location is reused only to give it a source position.
		a.addChild(model.getDefinitionFactory().newDataProperty(f.getLocation(), "x", "integer"));
		// The filter is unresolved explicitly so that the following model resolve binds its
		// property roots and references to the new x.
		f.unresolve();
		assertTrue(fml.messages(), model.resolve(fml.ctx));
		assertEquals(Collections.singleton(a.getDataProperty("x")), f.getDataPropertyRoots());
		for (PropertyReference r : f.getDataPropertyReferences())
			assertSame(a.getDataProperty("x"), r.getProperty());
	}
}
