package fiber.core.impl;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import org.junit.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class AnnotationTest {

	public static class Recorder extends AbstractAnnotationValidator {
		static final List<String> visits = new ArrayList<String>();

		public String getId() {
			return "recorder";
		}

		public boolean visitEntity(Entity entity) {
			visits.add(entity.getName());
			return true;
		}

		public boolean visitIdProperty(IdProperty property) {
			visits.add(property.getName());
			return true;
		}

		public boolean visitDataProperty(DataProperty property) {
			visits.add(property.getName());
			return true;
		}
	}

	public static class All extends AbstractAnnotationValidator {
		static final List<String> visits = new ArrayList<String>();
		public String getId() { return "all"; }
		public boolean visitModel(Model m) { visits.add("model"); return true; }
		public boolean visitEntity(Entity e) { visits.add("entity " + e.getName()); return true; }
		public boolean visitIdProperty(IdProperty e) { visits.add("id " + e.getName()); return true; }
		public boolean visitDataProperty(DataProperty e) { visits.add("data " + e.getName()); return true; }
		public boolean visitVersionProperty(fiber.core.api.entity.VersionProperty e) { visits.add("version " + e.getName()); return true; }
		public boolean visitDerivedProperty(fiber.core.api.entity.DerivedProperty e) { visits.add("derived " + e.getName()); return true; }
		public boolean visitConstraint(fiber.core.api.entity.Constraint e) { visits.add("constraint " + e.getName()); return true; }
		public boolean visitMethod(fiber.core.api.entity.Method e) { visits.add("method " + e.getName()); return true; }
		public boolean visitCriteriaFilter(fiber.core.api.entity.CriteriaFilter e) { visits.add("cfilter " + e.getName()); return true; }
		public boolean visitPassthroughFilter(fiber.core.api.entity.PassthroughFilter e) { visits.add("pfilter " + e.getName()); return true; }
		public boolean visitVariant(fiber.core.api.entity.Variant e) { visits.add("variant"); return true; }
		public boolean visitVariantCase(fiber.core.api.entity.VariantCase e) { visits.add("case"); return true; }
		public boolean visitVariantDefault(fiber.core.api.entity.VariantDefault e) { visits.add("default"); return true; }
		public boolean visitInline(fiber.core.api.entity.Inline e) { visits.add("inline"); return true; }
		public boolean visitService(fiber.core.api.service.Service e) { visits.add("service " + e.getName()); return true; }
		public boolean visitFunction(fiber.core.api.service.Function e) { visits.add("function " + e.getName()); return true; }
		public boolean visitStyle(fiber.core.api.style.Style e) { visits.add("style " + e.getName()); return true; }
		public boolean visitLocalizeableStyleMessage(fiber.core.api.style.LocalizeableStyleMessage e) { visits.add("message"); return true; }
		public boolean visitMask(fiber.core.api.style.Mask e) { visits.add("mask"); return true; }
		public boolean visitValidation(fiber.core.api.style.Validation e) { visits.add("validation"); return true; }
	}

	public static class Failing extends AbstractAnnotationValidator {
		public String getId() { return "failing"; }
		public boolean visitDataProperty(DataProperty p) {
			if (p.getAnnotationItem("ui", "label") == null)
				return true;
			getBuildContext().error(p.getLocation(), "label not allowed on \"{0}\"", p.getName());
			return false;
		}
	}

	public static class Collect extends AbstractAnnotationValidator {
		static final List<String> seen = new ArrayList<String>();
		public String getId() { return "collect"; }
		boolean note(String kind, fiber.core.api.Annotations a) { seen.add(kind + "=" + a.getAnnotationItem("a", "k") + "/" + a.getAnnotationItem("a", "i")); return true; }
		public boolean visitModel(Model m) { return note("model", m); }
		public boolean visitEntity(Entity e) { return note("entity", e); }
		public boolean visitIdProperty(IdProperty e) { return note("id", e); }
		public boolean visitDataProperty(DataProperty e) { return note("data " + e.getName(), e); }
		public boolean visitVersionProperty(fiber.core.api.entity.VersionProperty e) { return note("version", e); }
		public boolean visitDerivedProperty(fiber.core.api.entity.DerivedProperty e) { return note("derived", e); }
		public boolean visitConstraint(fiber.core.api.entity.Constraint e) { return note("constraint", e); }
		public boolean visitMethod(fiber.core.api.entity.Method e) { return note("method", e); }
		public boolean visitCriteriaFilter(fiber.core.api.entity.CriteriaFilter e) { return note("cfilter", e); }
		public boolean visitPassthroughFilter(fiber.core.api.entity.PassthroughFilter e) { return note("pfilter", e); }
		public boolean visitVariant(fiber.core.api.entity.Variant e) { return note("variant", e); }
		public boolean visitVariantCase(fiber.core.api.entity.VariantCase e) { return note("case", e); }
		public boolean visitVariantDefault(fiber.core.api.entity.VariantDefault e) { return note("default", e); }
		public boolean visitInline(fiber.core.api.entity.Inline e) { return note("inline", e); }
		public boolean visitService(fiber.core.api.service.Service e) { return note("service", e); }
		public boolean visitFunction(fiber.core.api.service.Function e) { return note("function", (fiber.core.api.Annotations) e); }
		public boolean visitStyle(fiber.core.api.style.Style e) { return note("style " + e.getName(), e); }
		public boolean visitLocalizeableStyleMessage(fiber.core.api.style.LocalizeableStyleMessage e) { return note("message", e); }
		public boolean visitMask(fiber.core.api.style.Mask e) { return note("mask", e); }
		public boolean visitValidation(fiber.core.api.style.Validation e) { return note("validation", e); }
	}

	static final String A = "<annotation name=\"a\" k=\"%s\"><item name=\"i\">%s</item></annotation>";
	static String a(String v) { return String.format(A, v, v); }

	@Test
	public void probe() throws Exception {
		String text = a("model")
			+ "<service name=\"S\">" + a("service") + "<function name=\"f\" return-type=\"integer\">" + a("function") + "</function></service>"
			+ "<style name=\"St\">" + a("style") + "<message name=\"m\" text=\"t\">" + a("message") + "</message><edit-mask mask=\"9\">" + a("mask") + "</edit-mask><validation expr=\"value &gt; 0\">" + a("validation") + "</validation></style>"
			+ "<entity name=\"In\"><property name=\"x\" type=\"integer\"/></entity>"
			+ "<entity name=\"E\" persistent=\"true\">" + a("entity")
			+ "<id name=\"id\" type=\"long\">" + a("id") + "</id><version name=\"v\">" + a("version") + "</version>"
			+ "<property name=\"p\" type=\"integer\" style=\"St\">" + a("data") + "</property>"
			+ "<property name=\"d\" expr=\"p + 1\">" + a("derived") + "</property>"
			+ "<constraint name=\"c\" expr=\"p &gt; 0\">" + a("constraint") + "</constraint>"
			+ "<variant selector=\"p\">" + a("variant") + "<case value=\"1\">" + a("case") + "<property name=\"q\" type=\"string\"/></case><default>" + a("default") + "</default></variant>"
			+ "<inline entity=\"In\">" + a("inline") + "</inline>"
			+ "<method name=\"m\" return-type=\"integer\">" + a("method") + "</method>"
			+ "<filter name=\"byP\" criteria=\"p\">" + a("cfilter") + "</filter>"
			+ "<filter name=\"raw\" arguments=\"n : integer\" query=\"q\">" + a("pfilter") + "</filter>"
			+ "</entity>";
		Fml f = new Fml();
		f.loader.registerAnnotationValidator(Collect.class);
		Model m = f.loadText(text);
		System.out.println(m + " " + Collect.seen + f.messages());
		StringWriter w = new StringWriter();
		new FmlModelPersistenceFactory().newModelSerializer().saveModel(m, w, f.ctx);
		System.out.println(w);
		Collect.seen.clear();
		Fml f2 = new Fml();
		f2.loader.registerAnnotationValidator(Collect.class);
		m = f2.loader.loadModel(new StringReader(w.toString()), new LocationImpl("test.fml"), f2.ctx);
		System.out.println(m + " " + Collect.seen + f2.messages());
	}
}
