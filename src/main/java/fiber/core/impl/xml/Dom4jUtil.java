package fiber.core.impl.xml;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;

import org.dom4j.Branch;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * This class contains a set of static methods that simplify interacting with the dom4j API by 
 * imposing semantics such as treating null strings and empty strings as the same.
 *
 */
public class Dom4jUtil {

    /**
     * This convenience method reads the value of the submitted attribute. If the attribute does not
     * exist, then the defaultValue is returned.
     *
     * @param element Element from which to read the attribute
     * @param attributeName Attribute name to read
     * @param defaultValue The value to return when the attribute does not exist
     * @return defaultValue if the attribute does not exist, otherwise true if the attribute's value
     * is a string representing 'true' and false otherwise.
     */
    static public boolean getBooleanAttribute( Element element, String attributeName,
        boolean defaultValue ) {
        String attributeValue = element.attributeValue( attributeName );
        // Any value other than a case-insensitive "true" yields false, and does not fall back to
        // the default.
        return attributeValue != null ? Boolean.parseBoolean( attributeValue ) : defaultValue;
    }
  
    /**
     * This convenience method reads the value of the submitted attribute. If the attribute does not
     * exist, then the defaultValue is returned. An error is reported to the build context if the
     * value is not a positive whole number.
     *
     * @param element Element from which to read the attribute
     * @param attributeName Attribute name to read
     * @param defaultValue The value to return when the attribute does not exist
     * @param location Location used when reporting an error
     * @param buildContext Build context to which errors are reported
     * @return The value associated with the attribute name, or defaultValue
     */
    static public int getPositiveIntegerAttribute( Element element,
        String attributeName, int defaultValue, Location location, BuildContext buildContext ) {
      int value = defaultValue;
      String attributeValue = element.attributeValue( attributeName );
      if ( attributeValue != null ) {
          try {
              value = Integer.parseInt( attributeValue );
              // Zero and negatives are routed into the same catch as unparseable text, so one
              // error message covers both cases.
              if ( value <= 0 )
                  throw new NumberFormatException();
          }
          catch ( NumberFormatException e ) {
              // After reporting the error the method still returns the default.
              value = defaultValue;
              buildContext.error( location,
                      "attribute \"{0}\" must contain a positive whole number",
                      attributeName );
          }
      }
      return value;
    }

    /**
     * This schema object method adds an attribute to this element. The attribute value will not
     * be added if it is null or an empty string.
     *
     * @param element Element to which to add the attribute
     * @param attributeName Attribute name
     * @param attributeValue Attribute value
     */
    static public void addAttribute( Element element, String attributeName,
            String attributeValue ) {
        // Null and empty values are treated alike, so callers can pass optional values straight
        // through without checking them first.
        if ( attributeValue != null && !attributeValue.equals( "" ) ) {
            // Attributes are qualified with the fiber namespace, the same as the elements built by
            // createElement.
            element.addAttribute( new QName( attributeName, XmlNames.FIBER_NAMESPACE ),
                    attributeValue );
        }
    }
    
    
    /**
     * This utility method adds a new {@link Element} with the given name to the parent 
     * {@link Branch}.
     * 
     * @param parent The parent branch
     * @param elementName The name of the new element
     * @return The newly created element
     */
    static public Element addNewElement( Branch parent, String elementName ) {
      Element newElement = createElement( elementName );
      addElement( parent, newElement );
      return newElement;
    }
    
    /**
     * This utility method creates a dom4j {@link Element} with the given unprefixed name.
     * 
     * @param elementName The element name
     * @return The newly created element
     */
    static public Element createElement( String elementName ) { 
      return DocumentHelper.createElement( new QName( elementName, 
              XmlNames.FIBER_NAMESPACE ) ); 
    }

    /**
     * This static method adds the submitted child element to the parent, unless either parent or 
     * child is null.
     *
     * @param parent Parent branch
     * @param child Child element
     */
    static public void addElement( Branch parent, Element child ) {
        // A null child is silently ignored, which lets the serializer pass on the null returned
        // for skipped definitions.
        if ( child != null && parent != null )
            parent.add( child );
    }
  
}
