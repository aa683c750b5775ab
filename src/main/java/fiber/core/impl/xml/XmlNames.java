/*
 * Holds the shared namespace and the element and attribute names that model XML is read with. The
 * names are plain string constants compared against local names, and @SuppressWarnings("nls")
 * covers the whole interface so the literals raise no externalization warnings.
 */
package fiber.core.impl.xml;

import org.dom4j.Namespace;

@SuppressWarnings("nls")
public interface XmlNames
{	
	/**
	 * Uses an empty prefix, so model elements are expected in the default namespace bound to this
	 * URI.
	 */
	Namespace FIBER_NAMESPACE = new Namespace("", "http://ns.adobe.com/Fiber/1.0");
	
	String MODEL = "model";
	String ENTITY = "entity";
	String NAME = "name";
	String TYPE = "type";
	String CONSTRAINT = "constraint";
	String VARIANT = "variant";
	String SELECTOR = "selector";
	String CASE = "case";
	String VALUE = "value";
	String DEFAULT = "default";
	String PROPERTY = "property";
	String STYLE = "style";
	String CAPTION = "caption";
	String PERSISTENT = "persistent";
	String EXPR = "expr";
	String MUTABLE = "mutable";
	String LENGTH = "length";
	String CARDINALITY = "cardinality";
	String MAPPEDBY = "mappedBy";
	String ID = "id";
	String REQUIRED = "required";
	String UNIQUE = "unique";
	String VERSION = "version";
	String ITEM = "item";
	String MESSAGE = "message";
	String INLINE = "inline";
	String ANNOTATION = "annotation";
	String INCLUDE = "include";
	String FILE = "file";
	String FUNCTION = "function";
	String ARGUMENTS = "arguments";	
	/**
	 * Hyphenated names such as this one and the mask names must match the XML exactly; they are
	 * not valid Java identifiers.
	 */
	String RETURN_TYPE = "return-type";
	String SERVICE = "service";
	String METHOD = "method";
	String FILTER = "filter";
	String CRITERIA = "criteria";
	String ORDER = "order";
	String QUERY = "query";
	String GENERATED = "generated";
	String TEXT = "text";
	String BUNDLE = "bundle";
	String TOKENS = "tokens";
	String KEY = "key";
	String EDITMASK = "edit-mask";
	String DISPLAYMASK = "display-mask";
	String MASK = "mask";
	String VALIDATION = "validation";
	
	String EXTENDS = "extends";
}
