/*
 * Exercises styles end to end. Named and inline styles are loaded from catalog.fml or from text,
 * checked through the Style API, saved and reloaded, edited after a build, and compared for
 * equality. errors() and assertCountsBalanced() are also used by MaskImplTest. The first returns
 * the full message text of a load that must fail. The second loads failing text twice in one Fml
 * and then compares the context's error count with its current error count. One test skips Fml and
 * pushes Resolver scopes by hand, the entity's type scope before the property's validation scope,
 * before calling typeTerms.
 */
package fiber.core.impl.style;

import static org.junit.Assert.*;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.scope.Resolver;
import fiber.core.api.entity.Entity;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.scope.ResolverImpl;
import fiber.core.impl.type.base.BooleanTypeImpl;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Styles: named and anonymous styles, extends, masks, validations over value and messages, on
 * loaded and saved models.
 */
public class StyleTest {

	/** The job: PriceStyle inherits MoneyStyle's masks and validation and overrides its hint. */
	@Test
	public void catalogStylesLoadAndSave() {
		Fml fml = new Fml();
		Model model = fml.load("catalog.fml");
		assertNotNull(fml.messages(), model);
		assertPriceStyle(model);

		StringWriter out = new StringWriter();
		// The text is loaded back under catalog.fml's own path, so every style aspect that
		// assertPriceStyle checks must survive the save.
		assertTrue(new FmlModelPersistenceFactory().newModelSerializer().saveModel(model, out, fml.ctx));
		Model reloaded = fml.loader.loadModel(new StringReader(out.toString()),
				new LocationImpl(Fml.file("catalog.fml").getPath()), fml.ctx);
		assertNotNull(fml.messages(), reloaded);
		assertPriceStyle(reloaded);
	}

	private static void assertPriceStyle(Model model) {
		Entity product = model.getEntity("Product");
		Style price = product.getProperty("listPrice").getStyle();
		assertEquals("Unit list price in US dollars", price.getMessageAspect("hint").getText());
		assertEquals("zzzzz9.99", price.getEditMask().getMask());
		assertEquals("$z,zzz,zz9.99", price.getDisplayMask().getMask());
		// listPrice carries exactly one validation, and its term must be typed boolean.
		assertEquals(1, price.getValidations().size());
		Validation validation = price.getValidations().iterator().next();
		assertEquals("The amount must not be negative", validation.getText());
		assertEquals(BooleanTypeImpl.getInstance(), validation.getValidationTerm().getType());
		assertTrue(price.guardsChecked());
		assertEquals("Amount in US dollars", model.getStyle("MoneyStyle").getMessageAspect("hint").getText());
		// derived property: the anonymous style inherits no validation and loses its edit mask
		Style net = product.getProperty("netPrice").getStyle();
		// netPrice still gets MoneyStyle's hint, although it keeps only the display mask.
		assertEquals("Amount in US dollars", net.getMessageAspect("hint").getText());
		assertNull(net.getEditMask());
		assertEquals("$z,zzz,zz9.99", net.getDisplayMask().getMask());
		assertTrue(net.getValidations().isEmpty());
		// sku's style has a single validation of its own.
		assertEquals(1, product.getProperty("sku").getStyle().getValidations().size());
	}

	/** extends: the later parent fills first, own aspects win, message attributes merge one by one. */
	@Test
	public void extendsMergesParents() {
		Fml fml = new Fml();
		Model model = fml.loadText(
				"<style name='A'><message name='m' bundle='b' key='k'/><edit-mask mask='999'/><display-mask mask='zz9'/></style>\n"
				+ "<style name='B'><edit-mask mask='9999'/><validation expr='value &gt; 0'/></style>\n"
				+ "<entity name='E'>\n"
				+ "  <property name='p' type='integer'><style extends='A, B'><message name='m' text='t'/></style></property>\n"
				+ "  <property name='q' type='integer'><style extends='A, B'><edit-mask mask='99'/></style></property>\n"
				+ "  <property name='d' type='integer' expr='p'><style extends='A, B'/></property>\n"
				+ "</entity>");
		assertNotNull(fml.messages(), model);
		Entity e = model.getEntity("E");
		Style p = e.getProperty("p").getStyle();
		LocalizeableStyleMessage m = p.getMessageAspect("m");
		// p's own m adds text t and keeps A's bundle b and key k, so message attributes merge one
		// by one.
		assertEquals("t b k", m.getText() + " " + m.getBundle() + " " + m.getKey());
		// Both parents set an edit mask; B's 9999 wins over A's 999, and A alone supplies the
		// display mask zz9.
		assertEquals("9999", p.getEditMask().getMask());
		assertEquals("zz9", p.getDisplayMask().getMask());
		assertEquals(1, p.getValidations().size());
		// q's own edit mask 99 beats both parents.
		assertEquals("99", e.getProperty("q").getStyle().getEditMask().getMask());
		// d has an expr, so it is derived and, like netPrice, takes no validation from B.
		assertTrue(e.getProperty("d").getStyle().getValidations().isEmpty());
	}

	/** A validation sees only value, literals and functions, and must be boolean; tokens are strings. */
	@Test
	public void validationAndTokenErrors() {
		assertEquals("ERROR test.fml:5:38: could not resolve name \"price\"\n", errors(
				"<entity name='E'>\n  <property name='price' type='double'/>\n"
				+ "  <property name='qty' type='integer'><style>\n    <validation expr='price &gt; 0'/></style></property>\n</entity>"));
		// value of the double a is not boolean, and the token a on b names a double property, not
		// a string; each is reported on its own line.
		assertEquals("ERROR test.fml:3:69: validation expressions must be of boolean type - \"a\"\n"
				+ "ERROR test.fml:4:82: style tokens must be of string type - \"a\"\n", errors(
				"<entity name='E'>\n  <property name='a' type='double'><style><validation expr='value'/></style></property>\n"
				+ "  <property name='b' type='double'><style><message name='m' text='t' tokens='a'/></style></property>\n</entity>"));
		Fml fml = new Fml();
		// Valid usage: a string literal and toString in tokens, and a service call, a conditional
		// and abs in a validation. The tokens of q may name the sibling property p through
		// toString(p).
		assertNotNull(fml.messages(), fml.loadText("<service name='Svc'><function name='ok' arguments='x : double' return-type='boolean'/></service>\n"
				+ "<style name='S'><message name='m' bundle='b' key='k' tokens=\"'ab', toString(1)\"/>\n"
				+ "  <validation expr='Svc.ok(value) ? abs(value) &lt; 100.0 : false'/></style>\n"
				+ "<entity name='E'><property name='p' type='double' style='S'/>\n"
				+ "  <property name='q' type='double'><style><message name='m' text='t' tokens=\"toString(p), 'xy'\"/></style></property></entity>"));
	}

	/** Each style error is reported with its line. */
	@Test
	public void styleErrors() {
		assertEquals("ERROR test.fml:2:35: extended style \"Missing\" not found in model\n",
				errors("<style name='A' extends='Missing'><message name='m' text='t'/></style>"));
		assertEquals("ERROR test.fml:2:18: A style must contain at least one aspect\n", errors("<style name='A'/>"));
		assertEquals("ERROR test.fml:3:25: too many values specified for \"edit-mask\"\n",
				errors("<style name='A'><edit-mask mask='999'/>\n  <edit-mask mask='99'/></style>"));
		assertEquals("ERROR test.fml:2:36: a message aspect must either define a text string or a bundle and key terms\n",
				errors("<style name='A'><message name='m'/></style>"));
		assertEquals("ERROR test.fml:2:47: bundle and key terms must be either both set or unset\n",
				errors("<style name='A'><message name='m' bundle='b'/></style>"));
		// A and B extend each other, so the cycle is reported once for each style.
		assertEquals("ERROR test.fml:2:29: circular reference in style extension path\n"
				+ "ERROR test.fml:3:29: circular reference in style extension path\n", errors(
				"<style name='A' extends='B'><message name='m' text='t'/></style>\n"
				+ "<style name='B' extends='A'><message name='m' text='t'/></style>"));
	}

	/** A failed build pops every error count it pushed, so a context reused for a second load counts all errors as current. */
	@Test
	public void failedBuildsKeepErrorCountsBalanced() {
		assertCountsBalanced("<style name='A' extends='B'><message name='m' text='t'/></style>\n"
				+ "<style name='B' extends='A'><message name='m' text='t'/></style>");
		assertCountsBalanced("<style name='A' extends='Missing'><message name='m' text='t'/></style>");
		assertCountsBalanced(TOKEN_ERROR);
	}

	private static final String TOKEN_ERROR = "<entity name='E'>\n  <property name='a' type='double'/>\n"
			+ "  <property name='b' type='double'><style><message name='m' text='t' tokens='a'/></style></property>\n</entity>";

	/**
	 * Both loads must fail; the counts are read only after the second, which reuses the context of
	 * the first.
	 */
	static void assertCountsBalanced(String children) {
		Fml fml = new Fml();
		assertNull(fml.loadText(children));
		assertNull(fml.loadText(children));
		assertEquals(fml.ctx.getErrorCount(), fml.ctx.getCurrentErrorCount());
	}

	/** typeTerms of a nested style whose message tokens fail typing reports the failure. */
	@Test
	public void typeTermsReportsFailure() {
		Fml fml = new Fml();
		// The last argument false loads without resolving, so resolve runs separately below and
		// fails on the token. The scopes are then pushed by hand, entity first, so typeTerms can
		// be called directly on b's style.
		Model model = fml.loader.loadModel(new StringReader(Fml.model(TOKEN_ERROR)), new LocationImpl("test.fml"), fml.ctx, false);
		assertFalse(model.resolve(fml.ctx));
		Entity e = model.getEntity("E");
		Resolver resolver = new ResolverImpl(model);
		resolver.pushTypeScope(e);
		resolver.pushStyleValidationScope(e.getProperty("b"));
		assertFalse(e.getProperty("b").getStyle().typeTerms(resolver, fml.ctx));
	}

	/** A removed message stays removed after a rebuild; a copy of a built style keeps its aspects when rebuilt. */
	@Test
	public void editingBuiltStyles() {
		Fml fml = new Fml();
		Model model = fml.loadText("<style name='S'><message name='m' text='t'/><message name='n' text='u'/></style>");
		assertNotNull(fml.messages(), model);
		Resolver resolver = new ResolverImpl(model);
		Style s = model.getStyle("S");
		// The copy takes S's aspects, gets a new edit mask and is rebuilt; after the build it must
		// hold both m's text and the mask.
		Style copy = s.copyStructure(true);
		copy.addChild(new MaskImpl(null, "999", "edit-mask"));
		assertTrue(copy.buildStructure(resolver, fml.ctx));
		assertEquals("t", copy.getMessageAspect("m").getText());
		assertEquals("999", copy.getEditMask().getMask());

		// removeMessageAspect returns the removed aspect, which is non-null here because m exists.
		assertNotNull(s.removeMessageAspect("m"));
		assertTrue(s.buildStructure(resolver, fml.ctx));
		assertNull(s.getMessageAspect("m"));
		assertEquals("u", s.getMessageAspect("n").getText());
	}

	/** Styles that are equal hash alike, whatever their children. */
	@Test
	public void equalStylesHashAlike() {
		// a has no children and b has one message, yet they are equal, and so must hash alike.
		StyleImpl a = new StyleImpl(null, "A", null);
		StyleImpl b = new StyleImpl(null, "A", null);
		b.addChild(new LocalizeableStyleMessageImpl(null, "m", null, null, "t", null));
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
	}

	/**
	 * Returns the messages of a load that must fail, each ending in a newline, for callers that
	 * compare the text whole.
	 */
	static String errors(String children) {
		Fml fml = new Fml();
		assertNull(fml.loadText(children));
		return fml.messages();
	}
}
