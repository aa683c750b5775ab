/*
 * Tests that the FML model serializer writes models and single entities that load back to the same
 * definitions, keeps the written forms of its source, and saves annotation items that have no
 * value. Each round trip loads a sample and saves it. It then reloads the saved text and compares
 * both models through dump, then saves again and requires identical text. Every test builds its
 * own Fml, whose ctx is passed to loader and serializer and whose messages become the assertion
 * text on failure.
 */
package fiber.core.impl.xml;

import static org.junit.Assert.*;

import fiber.core.Fml;
import fiber.core.api.Annotations;
import fiber.core.api.Definition;
import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.EntityChild;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.PropertyChild;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Style;
import fiber.core.api.style.StyleChild;
import fiber.core.api.style.Validation;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.LocationImpl;

import java.io.StringReader;
import java.io.StringWriter;

import org.dom4j.io.OutputFormat;
import org.junit.Test;

public class FmlModelSerializerTest {

	private static String save(Model model, FmlModelSerializer serializer, Fml fml) {
		StringWriter out = new StringWriter();
		// A false result from saveModel fails with whatever messages the Fml context has
		// collected, which is usually the only hint to the cause.
		assertTrue(fml.messages(), serializer.saveModel(model, out, fml.ctx));
		return out.toString();
	}

	/** Loads a sample, saves it, loads the text again with the same loader, and compares. */
	private static String roundTrip(String file, FmlModelSerializer serializer) {
		Fml fml = new Fml();
		Model model = fml.load(file);
		assertNotNull(fml.messages(), model);
		String saved = save(model, serializer, fml);
		// The reloaded text is given the sample file's own path as its location, not an anonymous
		// one.
		Model again = fml.loader.loadModel(new StringReader(saved), new LocationImpl(Fml.file(file).getPath()), fml.ctx);
		assertNotNull(fml.messages() + saved, again);
		// Equal dumps prove the reloaded definitions match. The second save then proves the output
		// is stable, because saving the reloaded model must give the exact same text.
		assertEquals(dump(model), dump(again));
		assertEquals(saved, save(again, serializer, fml));
		return saved;
	}

	@Test
	public void savedModelsAndEntityLoadBackToTheSameDefinitions() {
		FmlModelPersistenceFactory factory = new FmlModelPersistenceFactory();
		roundTrip("orders.fml", factory.newModelSerializer());
		// The compact output format is exercised here, so the round trip does not depend on
		// pretty-printed whitespace.
		String catalog = roundTrip("catalog.fml", factory.newModelSerializer(OutputFormat.createCompactFormat()));
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
		// number of matches. One include gives two pieces and a count of 1, and a duplicated
		// include would give 2.
		assertEquals(1, catalog.split("<include file=\"common.fml\"/>", -1).length - 1);
		// The saved catalog must not contain declarations named Address or PricingService, only
		// the include element.
		assertFalse(catalog, catalog.contains("name=\"Address\"") || catalog.contains("name=\"PricingService\""));

		Fml fml = new Fml();
		Entity product = fml.loader.loadModel(Fml.file("catalog.fml"), fml.ctx, false).getEntity("Product");
		StringWriter out = new StringWriter();
		// saveEntity writes one entity on its own, and a fresh Fml reads it back through
		// loadEntity, so nothing is shared with the writer's context.
		assertTrue(factory.newModelSerializer().saveEntity(product, out, fml.ctx));
		Fml reader = new Fml();
		Entity again = reader.loadEntity(out.toString());
		assertNotNull(reader.messages() + out, again);
		assertEquals(dump(product), dump(again));
	}

	@Test
	public void keepsTheFormsOfTheSource() {
		Fml fml = new Fml();
		// The source mixes forms on purpose: an expression as a nested element and as an
		// attribute, annotations inside a message, a constraint and a variant case, and explicit
		// false flags.
		Model model = fml.loadText("<annotation name='m' a='1'/>"
				+ "<style name='S'><message name='hint' text='t'><annotation name='msg' a='1'/></message>"
				+ "<edit-mask><mask>9</mask></edit-mask></style>"
				+ "<entity name='E' persistent='false'>"
				+ "<property name='p' type='integer' required='false'/>"
				+ "<property name='d' type='integer'><expr>p + 1</expr></property>"
				+ "<property name='a' type='integer' expr='p + 2'/>"
				+ "<constraint name='c' expr='p &gt; 0'><annotation name='cg' a='1'/></constraint>"
				+ "<variant selector='p'><case value='1'><annotation name='cs' a='1'/><property name='q' type='string'/></case></variant>"
				+ "</entity>");
		assertNotNull(fml.messages(), model);
		String saved = save(model, new FmlModelPersistenceFactory().newModelSerializer(), fml);
		// Each expected form is an exact substring. Element text must come out as CDATA, while the
		// constraint's attribute keeps its escaped &gt; rather than being moved into an element.
		for (String form : new String[] { "<annotation name=\"m\" a=\"1\"/>", "<annotation name=\"msg\" a=\"1\"/>",
				"<annotation name=\"cg\" a=\"1\"/>", "<annotation name=\"cs\" a=\"1\"/>", "<mask><![CDATA[9]]></mask>",
				"<expr><![CDATA[p + 1]]></expr>", "expr=\"p + 2\"", "expr=\"p &gt; 0\"", "selector=\"p\"", "value=\"1\"",
				"persistent=\"false\"", "required=\"false\"" })
			assertTrue(form + " in\n" + saved, saved.contains(form));
	}

	@Test
	public void anItemWithoutValueIsSavedAsAnEmptyItem() {
		Fml fml = new Fml();
		Model model = fml.loadText("<entity name='E'/>");
		assertNotNull(fml.messages(), model);
		// The single item maps to null, and saving must still write an item element, just without
		// a value.
		model.getEntity("E").setAnnotationGroup("g", java.util.Collections.<String, String>singletonMap("k", null));
		String saved = save(model, new FmlModelPersistenceFactory().newModelSerializer(), fml);
		assertTrue(saved, saved.contains("<item name=\"k\"/>"));
	}

	/** One line per declaration: its kind, the values it was built from, its annotations. */
	private static String dump(Object o) {
		// The simple class name starts each entry, so a change in the kind of a declaration alone
		// makes two dumps differ.
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName());
		// The instanceof checks are not exclusive. An object matching several of them gets each
		// section appended, in the order written here.
		if (o instanceof Model)
			for (Definition d : ((Model) o).getDefinitions())
				sb.append(dump(d));
		if (o instanceof Annotations)
			sb.append(((Annotations) o).getAnnotationGroups());
		if (o instanceof Entity)
			sb.append(((Entity) o).getName()).append(((Entity) o).isPersistentEntity());
		if (o instanceof VariantCase)
			sb.append(((VariantCase) o).getSelectorExpression());
		if (o instanceof Entity)
			for (EntityChild c : ((Entity) o).getChildList())
				sb.append(dump(c));
		if (o instanceof Property) {
			Property p = (Property) o;
			sb.append(p.getName()).append(p.getTypeExpression()).append(p.getStyleName());
			// Only style children of a property are dumped; any other kind of property child is
			// left out of the comparison.
			for (PropertyChild c : p.getChildList())
				if (c.isStyle())
					sb.append(dump(c));
		}
		if (o instanceof DataProperty) {
			DataProperty p = (DataProperty) o;
			sb.append(p.getMappedByExpression()).append(p.isOptional()).append(p.isUnique()).append(p.getLength())
					.append(p.getCardinalityExpression()).append(p.getDefaultValue()).append(p.isGenerated());
		}
		if (o instanceof DerivedProperty)
			sb.append(((DerivedProperty) o).getValueExpression());
		if (o instanceof Variant) {
			Variant v = (Variant) o;
			sb.append(v.getSelectorExpression());
			for (VariantCase c : v.getCases())
				sb.append(dump(c));
			// The default case is optional and is dumped only when present.
			if (v.getDefault() != null)
				sb.append(dump(v.getDefault()));
		}
		if (o instanceof Inline)
			sb.append(((Inline) o).getEntityName());
		if (o instanceof CriteriaFilter)
			sb.append(((CriteriaFilter) o).getName()).append(((CriteriaFilter) o).getCriteriaExpression()).append(((CriteriaFilter) o).getOrderExpression());
		if (o instanceof PassthroughFilter)
			sb.append(((PassthroughFilter) o).getName()).append(((PassthroughFilter) o).getArgumentsExpression()).append(((PassthroughFilter) o).getQuery());
		if (o instanceof Function)
			sb.append(((Function) o).getName()).append(((Function) o).getArgumentListExpression()).append(((Function) o).getReturnTypeExpression());
		if (o instanceof Service) {
			sb.append(((Service) o).getName());
			for (Function f : ((Service) o).getFunctions())
				sb.append(dump(f));
		}
		if (o instanceof Style) {
			Style s = (Style) o;
			sb.append(s.getName()).append(s.getExtendsString());
			for (StyleChild c : s.getChildList())
				sb.append(dump(c));
		}
		if (o instanceof LocalizeableStyleMessage) {
			LocalizeableStyleMessage m = (LocalizeableStyleMessage) o;
			sb.append(m.getName()).append(m.getText()).append(m.getBundle()).append(m.getKey()).append(m.getTokens());
		}
		if (o instanceof Validation)
			sb.append(((Validation) o).getValidationExpression());
		if (o instanceof Mask)
			sb.append(((Mask) o).getMaskType()).append(((Mask) o).getMask());
		// Each declaration ends with a newline, so nested dumps read one declaration per line in a
		// failed assertEquals.
		return sb.append('\n').toString();
	}
}
