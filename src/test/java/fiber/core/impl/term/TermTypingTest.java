package fiber.core.impl.term;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.Term;
import fiber.core.api.term.arithmetic.MulTerm;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.function.Lambda;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.literal.StringLiteral;
import fiber.core.api.term.logic.SwitchCase;
import fiber.core.api.term.logic.SwitchTerm;
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.term.ref.ParamReference;
import fiber.core.api.term.ref.PropertyReference;
import org.junit.Test;

import java.util.regex.Pattern;

import static org.junit.Assert.*;

/**
 * Typing of binary terms, index lookups, string literals, lambda parameters and dot references in a
 * resolved model.
 */
public class TermTypingTest {
	/** Line 2 of the model; the entity Order stays open, so the next line (3) holds the derived properties. */
	static final String HEAD = "<entity name=\"Customer\" persistent=\"true\"><id name=\"id\" type=\"integer\"/>"
			+ "<property name=\"name\" type=\"string\"/></entity>"
			+ "<entity name=\"Order\" persistent=\"true\"><id name=\"id\" type=\"long\"/>"
			+ "<property name=\"customer\" type=\"Customer\" cardinality=\"many-to-one\"/>"
			+ "<property name=\"unitPrice\" type=\"double\"/><property name=\"quantity\" type=\"integer\"/>\n";

	/**
	 * Escapes & and < so operators survive inside the XML attribute; & goes first, since replacing
	 * it after would turn the &lt; just made into &amp;lt;.
	 */
	static String derived(String name, String expr) {
		return "<property name=\"" + name + "\" expr=\"" + expr.replace("&", "&amp;").replace("<", "&lt;") + "\"/>";
	}

	/**
	 * The cast fails if the named property is not derived.
	 */
	static Term term(Model model, String name) {
		return ((DerivedProperty) model.getEntity("Order").getProperty(name)).getValueTerm();
	}

	@Test
	public void termsAreTypedInAResolvedModel() {
		Fml fml = new Fml();
		Model model = fml.loadText(HEAD + derived("total", "unitPrice * quantity") + derived("first", "[1, 2, 3][0]")
				+ derived("text", "'abc'") + derived("twice", "{n : integer | n * 2}(quantity)")
				+ derived("customerName", "customer.name") + "</entity>");
		assertNotNull(fml.messages(), model);

		Term total = term(model, "total");
		assertTrue(total instanceof MulTerm);
		assertEquals("double", total.getType().getExpression());
		// quantity is integer, so the right operand is wrapped in a Coercion to double, and the
		// product is double.
		assertEquals("double", ((Coercion) ((BinaryTerm) total).getRight()).getType().getExpression());

		Term first = term(model, "first");
		assertTrue(first instanceof IndexLookup);
		// [1, 2, 3][0] is an IndexLookup typed by the element type, integer.
		assertEquals("integer", first.getType().getExpression());

		assertEquals("abc", ((StringLiteral) term(model, "text")).getValue());
		assertEquals("string", term(model, "text").getType().getExpression());

		// The lambda is the target of the invocation; the left operand of its body is a reference
		// to the parameter n, typed integer from its declaration.
		Lambda lambda = (Lambda) ((Invocation) term(model, "twice")).getTarget();
		ParamReference n = (ParamReference) ((BinaryTerm) lambda.getBody()).getLeft();
		assertEquals("n", n.getParamName());
		assertEquals("integer", n.getType().getExpression());

		// customer.name is bound late; its resolved form refers to Customer's own name property.
		PropertyReference name = (PropertyReference) ((LateBoundDotReference) term(model, "customerName")).getResolved();
		assertSame(model.getEntity("Customer").getProperty("name"), name.getProperty());
		assertEquals("string", term(model, "customerName").getType().getExpression());
	}

	@Test
	public void elementsAndCaseBodiesTakeTheFinalCommonType() {
		Fml fml = new Fml();
		// quantity is integer, 2L long and unitPrice double; the common type double is applied
		// back to every element and every case body, not only to the whole term.
		Model model = fml.loadText(HEAD + derived("list", "[quantity, 2L, unitPrice]")
				+ derived("sw", "quantity ? [1: quantity, 2: 2L, unitPrice]") + "</entity>");
		assertNotNull(fml.messages(), model);
		for (Term element : ((CollectionLiteral) term(model, "list")).getElements())
			assertEquals("double", element.getType().getExpression());
		for (SwitchCase c : ((SwitchTerm) term(model, "sw")).getCases())
			assertEquals("double", c.getBody().getType().getExpression());
	}

	@Test
	public void typingErrorsAreReportedAtTheirLine() {
		// In the last case the branches are lambdas of different arity, printed as
		// Order.integer(...), and cannot be unified.
		String[][] cases = {
			{"quantity - 'ab'", "operands have incompatible types: \"integer\", \"string\""},
			{"customer.nosuch", "could not resolve name \"nosuch\" in the context of type \"Customer\""},
			{"quantity[0]", "index lookup on a value of non-collection type \"integer\""},
			{"[1][1.5]", "index must be an integer, not of type \"double\""},
			{"quantity > 0 ? {a : integer, b : integer | a} : {a : integer | a}",
					"if-true and if-false terms have incompatible types: \"Order.integer(a : integer, b : integer)\", \"Order.integer(a : integer)\""},
		};
		for (String[] c : cases) {
			Fml fml = new Fml();
			assertNull(c[0], fml.loadText(HEAD + derived("x", c[0]) + "</entity>"));
			// Pattern.quote makes the expected text literal; the optional :\d+ accepts a column or
			// none.
			assertTrue(fml.messages(), Pattern.compile("ERROR test\\.fml:3(:\\d+)?: " + Pattern.quote(c[1])).matcher(fml.messages()).find());
		}
	}
}
