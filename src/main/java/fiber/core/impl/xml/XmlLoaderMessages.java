/*
 * Holds the message templates used by the XML model loader to report problems. The placeholders
 * {0} and {1} take arguments in order, in the same form as the "{0}" templates ModelReader passes
 * to BuildContext.error. The interface is package-private, and its fields are implicitly public
 * static final constants, so only code in this package can name them. The groups cover file access
 * and parsing, duplicate or misplaced definitions, attribute misuse on data properties, variants
 * and values, and annotations and styles.
 */
package fiber.core.impl.xml;

interface XmlLoaderMessages
{
	/**
	 * File access and parsing failures; {0} is the file name or the parser message.
	 */
	String FILE_NOT_FOUND = "File \"{0}\" not found";
	String INPUTSTREAM_CREATION_FAILED = "Inputstream creation failed for the file \"{0}\"";
	String XML_PARSE_ERROR = "XML parse error : {0}";
	
	/**
	 * Structure and duplicate definition errors; for the entity, function, service and style forms
	 * {1} is where the first definition was found.
	 */
	String ELEMENT_NOT_ALLOWED_HERE = "element \"{0}\" not allowed here";
	String ELEMENT_NOT_ALLOWED_NONPERSIST = "element \"{0}\" is not allowed in the non-persistent entity \"{1}\"";
	String TYPE_ALREADY_DEFINED = "type \"{0}\" already defined";
	String ENTITY_ALREADY_DEFINED = "entity \"{0}\" already defined at {1}";
	String FUNCTION_ALREADY_DEFINED = "function \"{0}\" already defined at {1}";
	String VIEW_ALREADY_DEFINED = "view \"{0}\" already defined";
	String NAME_ATTR_REQUIRED = "the \"{0}\" attribute is required on this element";
	String ATTRIBUTE_AND_CHILD_TAG_SPECIFIED = "both attribute and child tag have been specified for \"{0}\"";
	String SERVICE_ALREADY_DEFINED = "service \"{0}\" already defined at {1}";
	String STYLE_ALREADY_DEFINED = "style \"{0}\" already defined at {1}";
	String INCLUDE_FILE_SKIPPED = "Skipping already processed include file \"{0}\"";
	
	/**
	 * Attribute misuse on data properties; {0} is the property name.
	 */
	String TYPE_ATTRIBUTE_MISSING_FROM_DATA_PROPERTY = "type attribute missing from data property (\"{0}\")";
	String REQUIRED_OR_CARDINALITY_ON_MAPPEDBY_PROPERTY = "the attributes 'cardinality' and 'required' must not be specified on mappedBy data property \"{0}\"";
	String LENGTH_ATTRIBUTE_ON_DERIVED_PROPERTY = "length attribute is not meaningful on derived property (\"{0}\")";
	String REQUIRED_ATTRIBUTE_ON_DERIVED_PROPERTY = "required attribute is not meaningful on derived property (\"{0}\")";
	String UNIQUE_ATTRIBUTE_ON_DERIVED_PROPERTY = "unique attribute is not meaningful on derived property (\"{0}\")";
	String CARDINALITY_ATTRIBUTE_ON_DERIVED_PROPERTY = "cardinality attribute is not meaningful on derived property (\"{0}\")";
	String MAPPEDBY_ATTRIBUTE_ON_DERIVED_PROPERTY = "mappedBy attribute is not meaningful on derived property (\"{0}\")";
	String DEFAULT_ATTRIBUTE_ON_DERIVED_PROPERTY = "default attribute is not meaningful on derived property (\"{0}\")";
	
	
	/**
	 * Takes no arguments, unlike most of the templates here.
	 */
	String UNABLE_TO_DERIVE_VALID_DOMAIN_NAME_FROM_LOCATION = "unable to derive valid domain name from location";
	
	String ELEMENT_NOT_ALLOWED_INSIDE_VARIANT = "element \"{0}\" not allowed inside variant";
	String TOO_MANY_VALUES_SPECIFIED = "too many values specified for \"{0}\"";
	String MISSING_REQUIRED_ATTRIBUTE_OR_CHILD_TAG = "missing required attribute or child tag \"{0}\"";
	String INVALID_FILTER_ATTRIBUTES = "filter with arguments must specify a query and cannot specify criteria and order.";
	/**
	 * Takes two arguments in this order: {0} the annotation item, then {1} its group.
	 */
	String DUPLICATE_ANNOTATIONS = "Annotation item \"{0}\" used multiple times in annotation group \"{1}\".  Duplicate annotation items not allowed.";
	String DUPLICATE_ANNOTATION_GROUP = "Annotation group \"{0}\" declared multiple times.  Duplicate annotation groups are not allowed.";
	/**
	 * Takes no arguments; it is reported for a style with no aspects.
	 */
	String ZERO_ASPECT_STYLE = "A style must contain at least one aspect";
	String BAD_CARDINALITY_STRING = "An invalid value for cardinality was encountered: \"{0}\"";
}
