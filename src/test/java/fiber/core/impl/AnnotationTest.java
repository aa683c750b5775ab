/*
 * Checks that annotations on every kind of definition survive loading and a save-and-reload round
 * trip, and that validators registered with the loader by class visit definitions and can fail a
 * load. The loader is handed only a class, so Recorder reports through static lists that each test
 * clears before the load it inspects. saveAndReload serializes a model to text and loads it back
 * under a given path, with messages from both steps going to one context.
 */
package fiber.core.impl;

import fiber.core.Fml;
import fiber.core.api.Annotations;
import fiber.core.api.Model;
import fiber.core.api.entity.*;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import org.junit.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class AnnotationTest {

	/** A caller's validator: records the name of each visited definition and its annotation group "a". */
	public static class Recorder extends AbstractAnnotationValidator {
		/**
		 * Shared by every Recorder instance and every test, and never reset by the loader, so each
		 * test clears the list it reads just before loading.
		 */
		static final List<String> names = new ArrayList<String>();
		static final List<String> annotated = new ArrayList<String>();

		public String getId() { return "recorder"; }

		/**
		 * Records the name, or the kind when the definition has none, and for a definition with
		 * group "a" an entry "kind=k/i" from its attribute k and item i; it always returns true,
		 * so a Recorder never fails a load.
		 */
		boolean note(String kind, String name, Annotations a) {
			names.add(name == null ? kind : name);
			if (a.getAnnotationGroup("a") != null)
				annotated.add(kind + "=" + a.getAnnotationItem("a", "k") + "/" + a.getAnnotationItem("a", "i"));
			return true;
		}

		public boolean visitModel(Model m) { return note("model", null, m); }
		public boolean visitEntity(Entity e) { return note("entity", e.getName(), e); }
		public boolean visitIdProperty(IdProperty e) { return note("id", e.getName(), e); }
		public boolean visitVersionProperty(VersionProperty e) { return note("version", e.getName(), e); }
		public boolean visitDataProperty(DataProperty e) { return note("data", e.getName(), e); }
		public boolean visitDerivedProperty(DerivedProperty e) { return note("derived", e.getName(), e); }
		public boolean visitConstraint(Constraint e) { return note("constraint", e.getName(), e); }
		public boolean visitVariant(Variant e) { return note("variant", null, e); }
		public boolean visitVariantCase(VariantCase e) { return note("case", null, e); }
		public boolean visitVariantDefault(VariantDefault e) { return note("default", null, e); }
		public boolean visitInline(Inline e) { return note("inline", null, e); }
		public boolean visitMethod(Method e) { return note("method", e.getName(), e); }
		public boolean visitCriteriaFilter(CriteriaFilter e) { return note("criteria", e.getName(), e); }
		public boolean visitPassthroughFilter(PassthroughFilter e) { return note("passthrough", e.getName(), e); }
		public boolean visitService(Service e) { return note("service", e.getName(), e); }
		public boolean visitFunction(Function e) { return note("function", e.getName(), e); }
		public boolean visitStyle(Style e) { return note("style", e.getName(), e); }
		public boolean visitLocalizeableStyleMessage(LocalizeableStyleMessage e) { return note("message", null, e); }
		public boolean visitMask(Mask e) { return note("mask", null, e); }
		public boolean visitValidation(Validation e) { return note("validation", null, e); }
	}

	/** A caller's validator that rejects a "ui" label on a data property. */
	public static class NoLabels extends AbstractAnnotationValidator {
		public String getId() { return "nolabels"; }

		/**
		 * Returns true for a property with no "ui" label; otherwise it reports an error at the
		 * property's location and returns false, which makes the load return null.
		 */
		public boolean visitDataProperty(DataProperty p) {
			if (p.getAnnotationItem("ui", "label") == null)
				return true;
			getBuildContext().error(p.getLocation(), "no label allowed on \"{0}\"", p.getName());
			return false;
		}
	}

	/**
	 * The serializer's result is ignored; a failed save or reload shows up as messages in fml.ctx
	 * and a null model. The path becomes the location of every message from the reload.
	 */
	static Model saveAndReload(Model model, String path, Fml fml) {
		StringWriter out = new StringWriter();
		new FmlModelPersistenceFactory().newModelSerializer().saveModel(model, out, fml.ctx);
		return fml.loader.loadModel(new StringReader(out.toString()), new LocationImpl(path), fml.ctx);
	}

	static void assertCatalogAnnotations(Model model) {
		assertEquals("com.example.catalog", model.getAnnotationItem("codegen", "package"));
		assertEquals("Catalog team", model.getAnnotationItem("codegen", "author"));
		assertEquals("PRODUCT", model.getEntity("Product").getAnnotationItem("db", "table"));
		assertEquals("Title", model.getEntity("Product").getProperty("title").getAnnotationItem("ui", "label"));
		assertEquals("currency", model.getStyle("MoneyStyle").getAnnotationItem("ui", "widget"));
	}

	@Test
	public void catalogAnnotationsSurviveSaveAndReload() {
		Fml fml = new Fml();
		Model model = fml.load("catalog.fml");
		assertNotNull(fml.messages(), model);
		assertCatalogAnnotations(model);

		Fml again = new Fml();
		// A fresh Fml gives the reload its own message context, so again.messages() shows only the
		// reload's errors.
		Model reloaded = saveAndReload(model, Fml.file("catalog.fml").getPath(), again);
		assertNotNull(again.messages(), reloaded);
		assertCatalogAnnotations(reloaded);
	}

	@Test
	public void registeredValidatorVisitsEveryEntityAndProperty() {
		Recorder.names.clear();
		Fml fml = new Fml();
		fml.loader.registerAnnotationValidator(Recorder.class);
		Model model = fml.load("orders.fml");
		assertNotNull(fml.messages(), model);
		for (Entity entity : model.getEntities()) {
			assertTrue(entity.getName(), Recorder.names.contains(entity.getName()));
			for (Property property : entity.getProperties())
				assertTrue(property.getName(), Recorder.names.contains(property.getName()));
		}
	}

	/**
	 * "%<s" reuses the previous argument, so a("entity") writes group "a" with attribute
	 * k="entity" and item i holding "entity", which Recorder records as "entity=entity/entity".
	 */
	static final String A = "<annotation name=\"a\" k=\"%s\"><item name=\"i\">%<s</item></annotation>";

	static String a(String kind) {
		return String.format(A, kind);
	}

	@Test
	public void everyKindOfDefinitionKeepsItsAnnotations() {
		String text = a("model")
				+ "<service name=\"S\">" + a("service") + "<function name=\"f\" return-type=\"integer\">" + a("function") + "</function></service>"
				+ "<style name=\"St\">" + a("style") + "<message name=\"m\" text=\"t\">" + a("message") + "</message>"
				+ "<edit-mask mask=\"9\">" + a("mask") + "</edit-mask><validation expr=\"value &gt; 0\">" + a("validation") + "</validation></style>"
				+ "<entity name=\"In\"><property name=\"x\" type=\"integer\"/></entity>"
				+ "<entity name=\"E\" persistent=\"true\">" + a("entity")
				+ "<id name=\"id\" type=\"long\">" + a("id") + "</id><version name=\"v\">" + a("version") + "</version>"
				+ "<property name=\"p\" type=\"integer\" style=\"St\">" + a("data") + "</property>"
				+ "<property name=\"d\" expr=\"p + 1\">" + a("derived") + "</property>"
				+ "<constraint name=\"c\" expr=\"p &gt; 0\">" + a("constraint") + "</constraint>"
				+ "<variant selector=\"p\">" + a("variant") + "<case value=\"1\">" + a("case") + "<property name=\"q\" type=\"string\"/></case>"
				+ "<default>" + a("default") + "</default></variant>"
				+ "<inline entity=\"In\">" + a("inline") + "</inline>"
				+ "<method name=\"m\" return-type=\"integer\">" + a("method") + "</method>"
				+ "<filter name=\"byP\" criteria=\"p\">" + a("criteria") + "</filter>"
				+ "<filter name=\"raw\" arguments=\"n : integer\" query=\"q\">" + a("passthrough") + "</filter></entity>";
		// The list comparison checks visiting order as well as content; entity "In" carries no
		// group "a", so it adds no entry.
		List<String> expected = new ArrayList<String>();
		for (String kind : new String[] { "model", "service", "function", "style", "message", "mask", "validation", "entity", "id", "version",
				"data", "derived", "constraint", "variant", "case", "default", "inline", "method", "criteria", "passthrough" })
			expected.add(kind + "=" + kind + "/" + kind);

		Recorder.annotated.clear();
		Fml fml = new Fml();
		fml.loader.registerAnnotationValidator(Recorder.class);
		Model model = fml.loadText(text);
		assertNotNull(fml.messages(), model);
		assertEquals(expected, Recorder.annotated);

		// The same expected list after reloading shows the serializer wrote every annotation back
		// and the reload visits in the same order.
		Recorder.annotated.clear();
		Fml again = new Fml();
		again.loader.registerAnnotationValidator(Recorder.class);
		assertNotNull(again.messages(), saveAndReload(model, "test.fml", again));
		assertEquals(expected, Recorder.annotated);
	}

	@Test
	public void validatorErrorsAndBadAnnotationsFailTheLoad() {
		Fml fml = new Fml();
		fml.loader.registerAnnotationValidator(NoLabels.class);
		assertNull(fml.loadText("<entity name=\"E\">\n<property name=\"p\" type=\"string\"><annotation name=\"ui\" label=\"P\"/></property></entity>"));
		assertTrue(fml.messages(), fml.messages().startsWith("ERROR test.fml:3:34: no label allowed on \"p\""));

		fml = new Fml();
		assertNull(fml.loadText("<annotation name=\"g\"/>\n<annotation name=\"g\"/>\n<entity name=\"E\"><annotation k=\"v\"/></entity>"));
		assertTrue(fml.messages(), fml.messages().contains(
				"ERROR test.fml:3:23: Annotation group \"g\" declared multiple times.  Duplicate annotation groups are not allowed."));
		assertTrue(fml.messages(), fml.messages().contains("ERROR test.fml:4:37: the \"name\" attribute is required on this element"));
	}

	@Test
	public void aFailedValidationIsForgottenWhenTheModelResolvesAgain() {
		Fml fml = new Fml();
		fml.loader.registerAnnotationValidator(NoLabels.class);
		// With false as the last argument the call still hands back a model here, so resolve can
		// be run on it by hand and run again after the edit.
		Model model = fml.loader.loadModel(new StringReader(Fml.model("<entity name=\"E\"><property name=\"p\" type=\"string\">"
				+ "<annotation name=\"ui\" label=\"P\"/></property></entity>")), new LocationImpl("test.fml"), fml.ctx, false);
		assertFalse(model.resolve(fml.ctx));

		Entity e = model.getEntity("E");
		// Dropping the group removes the only thing NoLabels rejects; the second resolve passing
		// shows the earlier failed validation was not kept.
		e.getChildByName("p").removeAnnotationGroup("ui");
		assertTrue(model.resolve(fml.ctx));
		assertTrue(e.isResolved());
	}
}
