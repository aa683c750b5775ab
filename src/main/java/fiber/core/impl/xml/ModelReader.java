/*
 * Creates dom4j SAX readers for model files whose element objects come from
 * LocatedElementDocumentFactory and LocatedElementContentHandler. getInstance returns a reader
 * that validates against fiber.xsd, loaded from the classpath, while getNonValidatingInstance
 * returns one with no schema. The schema and the validating parser factory sit in static fields,
 * guarded by synchronized methods, so one load serves every caller. Failures give null: the
 * validating path reports them to the BuildContext, and the non-validating path reports nothing.
 */
package fiber.core.impl.xml;

import fiber.core.api.BuildContext;
import fiber.core.impl.xml.located.LocatedElementContentHandler;
import fiber.core.impl.xml.located.LocatedElementDocumentFactory;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.dom4j.io.SAXContentHandler;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ModelReader extends SAXReader
{
	/**
	 * Derived from the package name: "fiber.core.impl.xml" becomes "fiber.core.api.xml" and then
	 * "/fiber/core/api/xml/fiber.xsd"; replace() changes every "impl" in the name, not only the
	 * first.
	 */
	public static final String FIBER_SCHEMA_PATH = "/" + ModelReader.class.getPackage().getName().replace("impl", "api").replace('.', '/') + "/fiber.xsd"; 
	
	/**
	 * Stays null after a failed load, so the next call to getFiberSchema tries again.
	 */
	private static Schema fiberSchema = null;
	private static SAXParserFactory parserFactory = null;

	private ModelReader(XMLReader xmlReader)
	{
		super(xmlReader);
		// keep external entities from being resolved while reading model files
		try
		{
			setFeature("http://xml.org/sax/features/external-general-entities", false);
			setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e)
		{
			// the parser does not support these features
		}
	}

	public static ModelReader getNonValidatingInstance(BuildContext buildContext)
	{
		// A fresh factory on each call, with no schema set, so the reader checks well-formedness
		// only.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try
		{
			SAXParser parser = factory.newSAXParser();
			ModelReader reader = new ModelReader(parser.getXMLReader());
			reader.setDocumentFactory(LocatedElementDocumentFactory.getInstance());
			return reader;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static synchronized ModelReader getInstance(BuildContext buildContext)
	{
		ModelReader instance = null;
		// Built once and cached; if the schema failed to load, it is built again on the next call.
		if (parserFactory == null || parserFactory.getSchema() == null)
		{
			parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			// getFiberSchema may report an error and return null; that error raises the error
			// count, which the check below then sees.
			parserFactory.setSchema(getFiberSchema(buildContext));
		}
		// If any error has already been counted on this build context, whether the schema failure
		// just reported or an earlier one, no reader is made and null is returned.
		if (buildContext.getCurrentErrorCount() == 0)
		{
			try
			{
				SAXParser parser = parserFactory.newSAXParser();
				ModelReader reader = new ModelReader(parser.getXMLReader());
				reader.setDocumentFactory(LocatedElementDocumentFactory.getInstance());
				instance = reader;
			}
			catch (ParserConfigurationException e)
			{
				buildContext.error("error creating XML parser: {0}", e.getLocalizedMessage());	
			}
			catch (SAXException e)
			{
				buildContext.error("error creating XML parser: {0}", e.getLocalizedMessage());	
			}
		}
		return instance;
	}

	@Override
	protected SAXContentHandler createContentHandler(XMLReader reader)
	{
		// Builds the handler over the current document factory and dispatch handler, so elements
		// get the located element type set by the getters above.
		LocatedElementContentHandler contentHandler = new LocatedElementContentHandler(getDocumentFactory(), getDispatchHandler());
		setDefaultHandler(contentHandler);
		return contentHandler;
	}

	public static synchronized Schema getFiberSchema(BuildContext buildContext)
	{
		if (fiberSchema == null)
		{
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			InputStream schemaStream = ModelReader.class.getResourceAsStream(FIBER_SCHEMA_PATH);
			try
			{
				fiberSchema = factory.newSchema(new StreamSource(schemaStream));
			}
			catch (SAXException e)
			{
				// fiberSchema is left null here and the error goes to the build context instead of
				// being thrown.
				buildContext.error("error loading Fiber schema \"{0}\": {1}", FIBER_SCHEMA_PATH, e.getLocalizedMessage());
			}
		}
		return fiberSchema;
	}
}
