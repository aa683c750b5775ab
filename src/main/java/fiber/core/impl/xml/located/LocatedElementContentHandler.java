package fiber.core.impl.xml.located;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXContentHandler;
import org.xml.sax.Locator;

/**
 * Content handler that keeps the SAX locator and, set as the reader's default element handler,
 * stamps each new LocatedElement with the locator's line and column.
 */
public class LocatedElementContentHandler extends SAXContentHandler implements ElementHandler
{
	private Locator locator;

	public LocatedElementContentHandler(DocumentFactory documentFactory, ElementHandler dispatchHandler)
	{
		super(documentFactory, dispatchHandler);
	}

	@Override
	public void setDocumentLocator(Locator documentLocator)
	{
		super.setDocumentLocator(documentLocator);
		// The parser hands over the locator only here. It is kept so that onStart can read the
		// position at each start tag.
		this.locator = documentLocator;
	}

	/**
	 * Called once the start tag is read, so the locator points at the end of that tag.
	 */
	public void onStart(ElementPath elementPath)
	{
		Element element = elementPath.getCurrent();
		// Without a locator, elements keep -1. Elements of other classes have no place to store a
		// position and are skipped.
		if (locator != null && element instanceof LocatedElement)
		{
			LocatedElement locatedElement = (LocatedElement) element;
			locatedElement.setLine(locator.getLineNumber());
			locatedElement.setColumn(locator.getColumnNumber());
		}
	}

	public void onEnd(ElementPath elementPath)
	{
		// nothing to do when an element ends
	}
}
