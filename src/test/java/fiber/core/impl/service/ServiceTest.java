package fiber.core.impl.service;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.DerivedProperty;
import org.junit.Test;

import static org.junit.Assert.*;

public class ServiceTest {

	@Test
	public void derivedPropertyCallsServiceFunction() {
		Fml fml = new Fml();
		Model model = fml.load("catalog.fml");
		assertNotNull(fml.messages(), model);
		DerivedProperty discount = (DerivedProperty) model.getEntity("Product").getProperty("discount");
		System.out.println(discount.getType().getExpression());
		System.out.println(discount.getValueTerm().getType().getExpression() + " " + discount.getValueTerm().getClass());
		System.out.println(discount.getServiceInvocations() + " " + discount.getServiceReferences(false, false) + discount.getFunctionReferences());
	}

	static final String SVC = "<service name=\"Svc\"><function name=\"f\" arguments=\"a : double, b : integer\" return-type=\"double\"/></service>\n";
	static String ent(String body) {
		return "<entity name=\"P\" persistent=\"true\"><id name=\"id\" type=\"long\"/><property name=\"name\" type=\"string\"/><property name=\"price\" type=\"double\"/>" + body + "</entity>";
	}

	@Test
	public void probe() {
		String[] cases = {
			ent("<property name=\"d\" expr=\"FilterFunctions.equals(name, price)\"/><property name=\"e\" expr=\"FilterFunctions.greaterEquals(price, 1)\"/><filter name=\"q\" criteria=\"name like, price gte\" order=\"price desc\"/>"),
		};
		for (String c : cases) {
			Fml fml = new Fml();
			Model m = fml.loadText(c);
			System.out.println("=== " + c + "\n -> " + m + "\n" + fml.messages());
			if (m != null && m.getEntity("P") != null) for (String n : new String[]{"d","e"}) if (m.getEntity("P").getProperty(n) != null) System.out.println(" type " + m.getEntity("P").getProperty(n).getType().getExpression());
			if (m != null) for (fiber.core.api.service.Function fn : m.getPredefinedService("FilterFunctions").getFunctions()) System.out.print(fn.getName() + " ");
		}
	}
}
