/*
 * Supplies one shared dom4j factory that makes every created element a LocatedElement, while
 * keeping the user-data support it inherits; ModelReader installs it on each reader it builds.
 */
package fiber.core.impl.xml.located;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.util.UserDataDocumentFactory;

public class LocatedElementDocumentFactory extends UserDataDocumentFactory
{
	private static final long serialVersionUID = 1L;

	private static final LocatedElementDocumentFactory INSTANCE = new LocatedElementDocumentFactory();
	
	public static DocumentFactory getInstance() {
        return INSTANCE;
    }

	/**
	 * Ignores the element class of the base factory and always returns a LocatedElement for the
	 * given name.
	 */
	public Element createElement(QName qname)
	{
		return new LocatedElement(qname);
	}
}
