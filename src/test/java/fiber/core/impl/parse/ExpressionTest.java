package fiber.core.impl.parse;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.Term;
import fiber.core.api.type.CollectionType;
import fiber.core.impl.term.TermDumper;
import org.junit.Test;

import java.util.regex.Pattern;

import static org.junit.Assert.*;

/**
 * Value and type expressions inside models loaded from FML text.
 */
public class ExpressionTest {
	/** Line 2 of the model; the entity Order stays open, so the next line (3) is the case under test. */
	static final String HEAD = "<entity name=\"Customer\" persistent=\"true\"><id name=\"id\" type=\"integer\"/>"
			+ "<property name=\"name\" type=\"string\"/><property name=\"birthDate\" type=\"date\"/></entity>"
			+ "<service name=\"Util\"><function name=\"wrap\" arguments=\"x : `T\" return-type=\"`T[]\"/></service>"
			+ "<entity name=\"Order\" persistent=\"true\"><id name=\"id\" type=\"long\"/>"
			+ "<property name=\"customer\" type=\"Customer\" cardinality=\"many-to-one\"/>"
			+ "<property name=\"price\" type=\"double\"/><property name=\"quantity\" type=\"integer\"/>"
			+ "<property name=\"ok\" type=\"boolean\"/><property name=\"codes\" type=\"string[5]\"/>"
			+ "<property name=\"xs\" type=\"integer[]\"/>\n";

	/** Name, declared type and expression of one derived property per form. */
	static final String[][] FORMS = {
		{"i", "integer", "quantity % 2 - -1"},
		{"l", "long", "quantity + 5L"},
		{"f", "float", "1.5f"},
		{"d", "double", "price / 2"},
		{"b", "boolean", "true && !ok || quantity >= 1 && price != 0.5"},
		{"c", "char", "'a'"},
		{"s", "string", "ok ? \"yes\" : 'no'"},
		{"sw", "string", "quantity ? [1: 'one', 2: 'two', 'many']"},
		{"idx", "string", "codes[0]"},
		{"dot", "integer", "len(customer.name)"},
		{"svc", "integer[]", "Util.wrap(quantity)"},
		{"self", "integer", "this.quantity"},
		{"mx", "double", "max(price, quantity)"},
		{"age", "integer", "years(today(), customer.birthDate)"},
		{"sum", "integer", "collectionSum([1, 2, 3])"},
		{"miss", "boolean", "missing(customer.name)"},
		{"lam", "integer", "{a : integer | a + quantity}(2)"},
		{"lit", "double[]", "[price, 1]"},
	};

	/**
	 * Builds a derived property element. A null type omits the type attribute so the type is
	 * derived from the expression. The ampersand is escaped first so the entities added by the
	 * later replacements are not escaped again; for example, "a < b && c" becomes "a &lt; b
	 * &amp;&amp; c".
	 */
	static String derived(String name, String type, String expr) {
		return "<property name=\"" + name + (type == null ? "" : "\" type=\"" + type) + "\" expr=\""
				+ expr.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"/>";
	}

	static Model load(Fml fml, String orderChildren) {
		return fml.loadText(HEAD + orderChildren + "</entity>");
	}

	static void assertError(String orderChildren, String message) {
		Fml fml = new Fml();
		assertNull(fml.messages(), load(fml, orderChildren));
		// The column part is optional, and the message is quoted so its brackets and parentheses
		// match literally.
		assertTrue(fml.messages(), Pattern.compile("ERROR test\\.fml:3(:\\d+)?: " + Pattern.quote(message)).matcher(fml.messages()).find());
	}

	@Test
	public void everyFormResolvesWithItsDeclaredType() {
		StringBuilder sb = new StringBuilder();
		for (String[] form : FORMS)
			sb.append(derived(form[0], form[1], form[2]));
		Fml fml = new Fml();
		Model model = load(fml, sb.toString());
		assertNotNull(fml.messages(), model);
		Entity order = model.getEntity("Order");
		for (String[] form : FORMS) {
			Term term = ((DerivedProperty) order.getProperty(form[0])).getValueTerm();
			// a coercion would mean the expression had another type that was only converted
			assertFalse(form[2], term instanceof Coercion);
			// The type of the term must equal the declared type exactly. For example, "price / 2"
			// must itself be double, and "[price, 1]" must itself be double[].
			assertEquals(form[2], form[1], term.getType().getExpression());
		}
	}

	@Test
	public void typeErrorsAreReportedAtTheirLine() {
		assertError(derived("x", "integer", "len(customer.name, 1)"),
				"expected 1 arguments, got 2 in call to function/method \"len\"");
		assertError(derived("x", "integer", "len(quantity)"),
				"type mismatch in invocation of \"len\", parameter \"string\": argument type \"integer\" incompatible with parameter type \"string\"");
		assertError(derived("x", "boolean", "missing(1)"), "invalid argument \"1\" to missing(): must be a reference");
		assertError(derived("x", "integer", "ok ? 1 : 'x'"), "if-true and if-false terms have incompatible types: \"integer\", \"char\"");
		assertError(derived("x", "integer", "quantity ? [quantity: 1, 2]"), "switch case selector \"quantity\" is not constant");
		// 2147483648 is one more than the largest int, so it cannot be an integer constant.
		assertError(derived("x", "integer", "2147483648"), "\"2147483648\" is not a representable integer constant");
		// a top-level style's tokens are parsed in the global scope, outside any entity
		assertError("</entity><style name=\"S\"><message name=\"m\" text=\"{0}\" tokens=\"this\"/></style><entity name=\"E\">",
				"cannot resolve 'this' outside type context");
	}

	@Test
	public void precedenceAssociativityAndTypeExpressions() {
		String[][] trees = {
			{"price * quantity + 1", "(price * (double)quantity) + (double)1"},
			{"10 - 2 - 3", "(10 - 2) - 3"},
			{"quantity > 0 && !ok ? 'yes' : \"no\"", "((quantity > 0) and !ok) ? 'yes' : 'no'"},
			{"ok ? 1 : ok ? 2 : 3", "ok ? 1 : (ok ? 2 : 3)"},
			{"quantity ? [1: 'one', 2: 'two', 'many']", "quantity ? [1: 'one', 2: 'two', 'many']"},
			{"collectionSum([1, 2, 3])", "collectionSum([1, 2, 3])"},
		};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < trees.length; i++)
			sb.append(derived("p" + i, null, trees[i][0]));
		Fml fml = new Fml();
		Entity order = load(fml, sb.toString()).getEntity("Order");
		for (int i = 0; i < trees.length; i++)
			assertEquals(trees[i][1], TermDumper.dump(((DerivedProperty) order.getProperty("p" + i)).getValueTerm()));

		CollectionType xs = (CollectionType) order.getProperty("xs").getType();
		assertEquals("integer", xs.getElementType().getExpression());
		assertFalse(xs.isFixedSize());
		CollectionType codes = (CollectionType) order.getProperty("codes").getType();
		assertEquals("string", codes.getElementType().getExpression());
		// string[5] is a fixed-size collection of 5 strings, while integer[] has no fixed size.
		assertEquals(5, codes.getFixedSize());
	}

	@Test
	public void referencesAndInvocationsInsideOthersAreCollected() {
		Fml fml = new Fml();
		Entity order = load(fml, derived("n", null, "customer.name") + derived("w", null, "collectionSum(Util.wrap(quantity))")).getEntity("Order");
		// customer.name yields two property references, one to customer and one to name.
		assertEquals(2, ((DerivedProperty) order.getProperty("n")).getPropertyReferences().size());
		// Only Util.wrap counts as a service invocation, even though it is nested inside the
		// collectionSum call.
		assertEquals(1, ((DerivedProperty) order.getProperty("w")).getServiceInvocations().size());
	}

	@Test
	public void parseAndLexErrorsAreReportedAtTheirLine() {
		// The expression ends after "+", so the parser sees an empty token where an operand or '('
		// should follow.
		assertError(derived("x", "integer", "1 +"), "error parsing expression \"1 +\", token \"\":  expecting: '('");
		assertError(derived("x", "integer", "#"), "error lexing expression \"#\":  Unknown token: #");
	}
}
