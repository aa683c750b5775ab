/*
 * Turns a Model or a single Entity into FML XML as a dom4j tree and writes it to a Writer.
 * saveModel and saveEntity bracket the work with the build context's error count, set
 * fmlSerializationContext, build the tree through the recursive serialize methods, write it with
 * writeFml, then clear the context. The context is state shared by every serialize method: it
 * lists include paths, tells which definitions came from included files, which default values were
 * written out explicitly and whether a value was an attribute or a child element. The output
 * therefore follows the layout of the loaded source. The context lives in an instance field, so
 * one serializer instance must not run two saves at the same time.
 */
package fiber.core.impl.xml;

import fiber.core.api.Annotations;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Definition;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.ModelSerializer;
import fiber.core.api.SerializationContext;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.EntityChild;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.PropertyChild;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Style;
import fiber.core.api.style.StyleChild;
import fiber.core.api.style.Validation;
import fiber.core.impl.entity.Expression;
import fiber.core.util.TypeUtility;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * A model serializer is responsible for converting a {@link Model} object into some other Java object
 * or String, possibly for the purpose of saving to a file or database, or for expressing it in another
 * format such as HTML.
 * <p>
 * This implementation generates FML XML.
 * 
 */
public class FmlModelSerializer
      implements
         ModelSerializer {

   /**
    * Non-null only while saveModel or saveEntity runs, and set back to null at their end; most
    * serialize methods dereference it without a null check, so they depend on
    * initializeSerializationContext having been called first.
    */
   private FmlSerializationContext fmlSerializationContext;
   /**
    * True if each include should be expanded, false if the include links should be stored in the dom 
    * tree.
    */
   private boolean expandIncludes = false;
   /**
    * The format of the model output
    */
   private OutputFormat outputFormat = OutputFormat.createPrettyPrint();
   
   
   /**
    * This constructor uses pretty printed output format with indent and line breaks between XML
    * elements. Use {@link FmlModelSerializer#setOutputFormat( OutputFormat )} to override.
    */
   public FmlModelSerializer() { }
   
   /**
    * This constructor sets the output format explicitly.
    * 
    * @param outputFormat The output format
    */
   public FmlModelSerializer( OutputFormat outputFormat ) {
       // A null format is accepted here; writeFml then falls back to dom4j's unformatted asXML
       // output.
       this.outputFormat = outputFormat;
   }
   
   /**
    * Returns true when popErrorCount reports no errors for this save, whether they came from
    * writing or from anything else reported to the build context in between.
    */
   public boolean saveModel(
         Model model,
         Writer writer,
         BuildContext buildContext ) {
      // Paired with popErrorCount on the return line, so the result counts only errors reported
      // during this call.
      buildContext.pushErrorCount();
      // Reuses the context kept by the loader when it is an FmlSerializationContext, so includes,
      // attribute placement and explicit defaults match the original source.
      initializeSerializationContext( model.getSerializationContext() );
      Document modelDom = serializeModel( model );
      try {
         // An IOException is reported to the build context instead of being thrown, and the
         // context is still cleared afterwards.
         writeFml( modelDom, writer );
      }
      catch ( IOException e ) {
         buildContext.error( "Error writing model XML: ", e.getLocalizedMessage() );
      }
      // Dropping the context keeps a later save from seeing the include lists and placement data
      // of this model.
      fmlSerializationContext = null;
      return buildContext.popErrorCount() == 0;
   }

   /**
    * Same bracketing as saveModel, but writes only the entity element, with no model root, include
    * elements or document wrapper.
    */
   public boolean saveEntity( Entity entity, Writer writer, BuildContext buildContext ) {
      buildContext.pushErrorCount();
      // Passing null makes initializeSerializationContext create a new FmlSerializationContext, so
      // no layout information from a loaded model is used for a lone entity.
      initializeSerializationContext( null );
      Element entityElement = serializeEntity( entity );
      try {
         writeFml( entityElement, writer );
      }
      catch ( IOException e ) {
         buildContext.error( "Error writing entity XML: ", e.getLocalizedMessage() );
      }
      // Cleared for the same reason as in saveModel.
      fmlSerializationContext = null;
      return buildContext.popErrorCount() == 0;
   }

   public void setExpandIncludes( boolean expand ) {
      throw new RuntimeException( "includes are not currently supported" );
   }

   public boolean getExpandIncludes() {
       throw new RuntimeException( "includes are not currently supported" );
   }

   /**
    * Sets the format of the model output; a null format writes the XML unformatted.
    * 
    * @param outputFormat The output format
    */
   public void setOutputFormat( OutputFormat outputFormat ) {
       // Takes effect on the next save; null selects the unformatted output path in writeFml.
       this.outputFormat = outputFormat;
   }
   
   public OutputFormat getOutputFormat() {
       return outputFormat;
   }
   
   //================ INTERNAL PROCESSING ====================================================================
   
   /**
    * This method initializes the context for a model serialization, making information available
    * that makes generation abbreviated XML cleaner and holds additional information to assist in the
    * generation of the XML.
    * 
    * @param context A previous serialization context for this model that has been reloaded, allowing 
    * File serialization to remain consistent to the input where the original source locations are
    * maintained.
    */
   protected void initializeSerializationContext( SerializationContext context ) {
      // A null context, or a SerializationContext of another kind, fails this test and gets a
      // fresh FmlSerializationContext instead.
      if ( context instanceof FmlSerializationContext ) {
         fmlSerializationContext = (FmlSerializationContext) context;
      }
      else {
         fmlSerializationContext = new FmlSerializationContext();
      }   
   }
   
   
   protected Document serializeModel( Model model ) {      
      // The root is added to the document by addNewElement and then also named as the root
      // element, so the document has exactly one model element.
      Document modelDOM = DocumentHelper.createDocument();      
      Element fiberRoot = Dom4jUtil.addNewElement( modelDOM, "model" );
      modelDOM.setRootElement( fiberRoot );      
      // Model-level annotations come before includes and definitions in the output.
      serializeAnnotations( fiberRoot, model );
      // One include element per recorded path goes out before the definitions; definitions loaded
      // from those files are left out by skipDefinition, so the include element stands in for
      // them.
      if ( !expandIncludes ) {
         for ( String path : fmlSerializationContext.getIncludes() ) {
            Dom4jUtil.addElement( fiberRoot, serializeInclude( path ) );
         }
      }
      // Definitions keep the model's order; a null from a serialize method for a skipped
      // definition is dropped by Dom4jUtil.addElement.
      for ( Definition definition : model.getDefinitions() ) {
         // The assert in the final branch fires only when assertions are enabled; otherwise an
         // unrecognized definition is left out of the output.
         if ( definition.isEntity() )
            Dom4jUtil.addElement( fiberRoot, serializeEntity( (Entity) definition ) );
         else if ( definition.isService() )
            Dom4jUtil.addElement( fiberRoot, serializeService( (Service) definition ) );
         else if ( definition.isStyle() )
            Dom4jUtil.addElement( fiberRoot, serializeStyle( (Style) definition ) );
         else
            assert false : "unrecognized definition implementation: " + definition.getClass().getName();
      }
      return modelDOM;
   }
   
   /**
    * Serializes the annotations in the object passed in as an XML element with the passed in parent.
    * @param parent The parent element of annotations to add
    * @param object The object to create annotations for
    */
   protected void serializeAnnotations( Element parent, Annotations object ) {
      // Maps each annotation group name to its own map of item names to values.
      Map<String, Map<String, String>> annotationMap = object.getAnnotationGroups();
      // Returning early avoids writing any annotation element for an object that has no groups.
      if ( annotationMap.isEmpty() ) {
         return;
      }
      
      // Iterate the map at two levels. The top level maps annotation group names to the items
      // of that group.
      
      // Iterate the top level of the map creating an annotation element for each annotation group
      for ( Map.Entry<String, Map<String, String>> entry : annotationMap.entrySet() ) {
        String group = entry.getKey();
        // Each group produces one annotation element, even when its item map is null, in which
        // case the element carries only its name.
        Element annElement = Dom4jUtil.createElement( "annotation" );
        Dom4jUtil.addAttribute( annElement, "name", group );
        // The second level of the map contains maps of annotation items 
        Map<String, String> items = entry.getValue();
        
        // Iterate the items in a group and add an annotation item to the current annotation element
        if ( items != null ) {
          for ( Map.Entry<String, String> e : items.entrySet() ) {
            // Example: group "ui" with item label=Name becomes either an annotation element with
            // label="Name" or one holding an item element named label with text Name, depending on
            // the check below.
            String itemName = e.getKey();
            // The owner's name, as the loader registered it, finds items that were stored as
            // attributes.
            String elementName = FmlModelLoader.annotationHolderName( object );
            
            // Items that were read from attributes are written back as attributes of the
            // annotation element, all others as nested item elements.
            if ( fmlSerializationContext != null &&
                fmlSerializationContext.isItemInAttribute( elementName, group, itemName ) ) {
              // Dom4jUtil.addAttribute drops null or empty values, so such an item read from an
              // attribute is not written at all.
              Dom4jUtil.addAttribute( annElement, itemName, e.getValue() );
            }
            else {
              // Item elements get the name attribute and, when the value is non-null, the value as
              // text; a null value leaves an empty item element.
              Element item = Dom4jUtil.addNewElement( annElement, "item" );
              Dom4jUtil.addAttribute( item, "name", itemName );
              if ( e.getValue() != null )
                 item.addText( e.getValue() );
            }            
          }
        }
        // Appended only after all items are in place; a null parent is ignored by addElement.
        Dom4jUtil.addElement( parent, annElement );
      }    
   }
   
   protected Element serializeInclude( String path ) {
      // An empty or null path leaves the include element with no file attribute, because
      // addAttribute drops such values.
      Element incElement = Dom4jUtil.createElement( "include" );
      Dom4jUtil.addAttribute( incElement, "file", path );
      return incElement;
   }
   
   protected Element serializeService( Service service ) {
      // A null return marks a definition that belongs to an included file; serializeModel drops
      // it.
      if ( skipDefinition( service ) )
         return null;
      
      Element serviceElement = Dom4jUtil.createElement( "service" );
      Dom4jUtil.addAttribute( serviceElement, "name", service.getName() );
      serializeAnnotations( serviceElement, service );
      for ( Function function : service.getFunctions() ) {
         // serializeFunction never returns null, so the element is added directly.
         serviceElement.add( serializeFunction( function ) );
      }
      return serviceElement;
   }
   
   protected Element serializeStyle( Style style ) {
      // Skipped under the same include rule as services and entities; serializePropertyChildren
      // also calls this for inline styles.
      if ( skipDefinition( style ) )
         return null;
      
      Element styleElement = Dom4jUtil.createElement( "style" );
      //name is optional for internal styles
      if ( style.getName() != null )
         Dom4jUtil.addAttribute( styleElement, "name", style.getName() );
      if ( style.getExtendsString() != null )
         Dom4jUtil.addAttribute( styleElement, "extends", style.getExtendsString() );
      serializeAnnotations( styleElement, style );
      // Messages, masks and validations are written as child elements after the annotations.
      serializeStyleChildren( styleElement, style );
      return styleElement;
   }

   /**
    * This will create an xml representation of a function instance.
    */
   protected Element serializeFunction( Function function ) {
      Element functionElement = Dom4jUtil.createElement( "function" );
      Dom4jUtil.addAttribute( functionElement, "name", function.getName() );
      // A null or empty argument list leaves no arguments attribute.
      Dom4jUtil.addAttribute( functionElement, "arguments", function.getArgumentListExpression()
            );
      // Prototype functions have no body, so no expr attribute is written for them.
      if ( !function.isPrototype() )
         Dom4jUtil.addAttribute( functionElement, "expr", function.getBodyExpression() );
      // The return type is written only when it was declared, so an inferred type does not become
      // explicit on the next load.
      if ( function.isExplicitlyTyped() )
         Dom4jUtil.addAttribute( functionElement, "return-type", function.getReturnTypeExpression()
            );
      serializeAnnotations( functionElement, function );
      return functionElement;
   }
   
   protected Element serializeEntity( Entity entity ) {
      // Skipped entities return null, which saveEntity would pass on to writeFml.
      if ( skipDefinition( entity ) )
         return null;
      Element entityElement = Dom4jUtil.createElement( "entity" );
      Dom4jUtil.addAttribute( entityElement, "name", entity.getName() );
      // Example: a non-persistent entity gets persistent="false" only if the source spelled that
      // default out; a persistent one always gets persistent="true".
      if ( entity.isPersistentEntity() )
         Dom4jUtil.addAttribute( entityElement, "persistent", "true" );
      else if ( fmlSerializationContext.isExplicitDefault( entity, "persistent" ) )
         Dom4jUtil.addAttribute( entityElement, "persistent", "false" );
      serializeAnnotations( entityElement, entity );
      serializeEntityChildren( entityElement, entity );
      return entityElement;
   }

   /**
    * Chooses the writer for a child from its kind flags and casts it to the matching interface.
    */
   protected Element serializeEntityChild( EntityChild child ) {
      // Stays null when no branch matches, for example a filter that is neither criteria-based nor
      // passthrough.
      Element element = null;
      if ( child.isProperty() ) {
         Property property = (Property) child;
         if ( property.isData() ) {
            DataProperty dataProperty = (DataProperty) property;
            // The id and version checks come before the plain data case because both are also data
            // properties and would otherwise be written as ordinary property elements.
            if ( dataProperty.isId() )
               element = serializeIdProperty( (IdProperty) dataProperty );
            else if ( dataProperty.isVersion() )
               element = serializeVersionProperty( (VersionProperty) dataProperty );
            else
               element = serializeDataProperty( dataProperty );
         }
         else if ( property.isDerived() ) {
            DerivedProperty derivedProperty = (DerivedProperty) property;
            // Constraints are tested before the plain derived case for the same reason.
            if ( derivedProperty.isConstraint() )
               element = serializeConstraint( (Constraint) property );
            else
               element = serializeDerivedProperty( (DerivedProperty) property );
         }
         else {
            assert false; //what is it?
         }
      }
      else if ( child.isVariant() ) {
         element = serializeVariant( (Variant) child );
      }
      else if ( child.isInline() ) {
         element = serializeInline( (Inline) child );
      }
      else if ( child.isMethod() ) {
         element = serializeMethod( (Method) child );
      }
      else if ( child.isFilter() ) {
         Filter filter = (Filter) child;
         if ( filter.isCriteriaBased() )
            element = serializeCriteriaFilter( (CriteriaFilter) child );
         else if ( filter.isPassthrough() )
            element = serializePassthroughFilter( (PassthroughFilter) child );
      }
      else {
         assert false; //what is it?
      }
      return element;
   }

   /**
    * Writes an id element with name, type, length and a generated flag that appears only when it
    * differs from the default or was explicit in the source.
    */
   protected Element serializeIdProperty( IdProperty id ) {
      Element idElement = Dom4jUtil.createElement( "id" );
      Dom4jUtil.addAttribute( idElement, "name", id.getName() );
      String typeExpression = id.getTypeExpression();
      Dom4jUtil.addAttribute( idElement, "type", typeExpression );
      // Example: for a type that TypeUtility reports as numeric, the default is generated, so a
      // non-generated id writes generated="false"; for other types a generated id writes
      // generated="true".
      if ( TypeUtility.isTypeExpressionNumeric( typeExpression ) ) {
         //default generation value is "true" for numeric types and "false" for 
         //all others, so report only deviations from the default in those cases
         if ( !id.isGenerated() )
            Dom4jUtil.addAttribute( idElement, "generated", "false" );
         else if ( fmlSerializationContext.isExplicitDefault( id, "generated" ) ) 
            Dom4jUtil.addAttribute( idElement, "generated", "true" );
      }
      else {
         //default generation value is "true" for numeric types and "false" for 
         //all others, so report only deviations from the default in those cases
         if ( id.isGenerated() )
            Dom4jUtil.addAttribute( idElement, "generated", "true" );
         else if ( fmlSerializationContext.isExplicitDefault( id, "generated" ) ) 
            Dom4jUtil.addAttribute( idElement, "generated", "false" );
      }
      // A length of zero or less counts as unset and is not written.
      if ( id.getLength() > 0 )
         Dom4jUtil.addAttribute( idElement, "length", String.valueOf( id.getLength() ) );
      serializeAnnotations( idElement, id );
      return idElement;
   }
   
   /**
    * Only the name and annotations are written for a version property.
    */
   protected Element serializeVersionProperty( VersionProperty property ) {
       Element versionElement = Dom4jUtil.createElement( "version" );
       Dom4jUtil.addAttribute( versionElement, "name", property.getName() );
       serializeAnnotations( versionElement, property );
       return versionElement;
  }
   
  protected Element serializeDataProperty( DataProperty property ) {
      // Starts a property element with name and style attributes; either is left out when null or
      // empty.
      Element dataElement = createPropertyElement( property );
      serializeAnnotations( dataElement, property );
      serializePropertyChildren( dataElement, property );
      Dom4jUtil.addAttribute( dataElement, "type", property.getTypeExpression() );
      Dom4jUtil.addAttribute( dataElement, "mappedBy", property.getMappedByExpression() );
      // Required is the inverse of optional; required="false" is written only when the source
      // wrote that default explicitly.
      if ( !property.isOptional() )
         Dom4jUtil.addAttribute( dataElement, "required", "true" );
      else if ( fmlSerializationContext.isExplicitDefault( property, "required" ) )
         Dom4jUtil.addAttribute( dataElement, "required", "false" );
      // Unique follows the same rule: true is always written, false only when explicit in the
      // source.
      if ( property.isUnique() )
         Dom4jUtil.addAttribute( dataElement, "unique", "true" );
      else if ( fmlSerializationContext.isExplicitDefault( property, "unique" ) )
         Dom4jUtil.addAttribute( dataElement, "unique", "false" );
      // As for ids, only a positive length is written.
      if ( property.getLength() > 0 )
         Dom4jUtil.addAttribute( dataElement, "length", String.valueOf( property.getLength() ) );
      if ( property.getCardinalityExpression() != null )
         Dom4jUtil.addAttribute( dataElement, "cardinality", property.getCardinalityExpression().toString() );
      // A default value goes out only when the property says it has one.
      if ( property.hasDefaultValue() )
         Dom4jUtil.addAttribute( dataElement, "default", property.getDefaultValue() );
      return dataElement;
   }

   protected Element serializeDerivedProperty( DerivedProperty property ) {
      Element derivedElement = createPropertyElement( property );
      serializeAnnotations( derivedElement, property );
      serializePropertyChildren( derivedElement, property );
      // The type is optional for derived properties.
      if ( property.getTypeExpression() != null )
         Dom4jUtil.addAttribute( derivedElement, "type", property.getTypeExpression() );
      // When an expression child was already written by serializePropertyChildren, onlyIfAttribute
      // is true, so the value goes out only as an attribute and no second expr element appears.
      setDefinitionValue( derivedElement, property, "expr", property.getValueExpression(), hasExpressionChild( property ) );
      return derivedElement;
   }
   
   protected Element serializeConstraint( Constraint constraint ) {
      Element constraintElement = Dom4jUtil.createElement( "constraint" );      
      serializeAnnotations( constraintElement, constraint );
      // Child styles and expression elements are written before the name, style and expr
      // attributes; attribute order on the element does not depend on this.
      serializePropertyChildren( constraintElement, constraint );      
      Dom4jUtil.addAttribute( constraintElement, "name", constraint.getName() );
      String styleName = constraint.getStyleName(); 
      if ( styleName != null )
         Dom4jUtil.addAttribute( constraintElement, "style", styleName );
      // Same duplicate-avoidance rule for expr as in serializeDerivedProperty.
      setDefinitionValue( constraintElement, constraint, "expr", constraint.getValueExpression(), hasExpressionChild( constraint ) );
      return constraintElement;
   }
   
   /**
    * Returns true at the first expression child; an empty child list gives false.
    */
   protected boolean hasExpressionChild( DerivedProperty property ) {
      for ( PropertyChild child : property.getChildList() ) {
         if ( child.isExpression() )
            return true;
      }
      return false;
   }
   
   protected Element serializeVariant( Variant variant ) {
      Element variantElement = Dom4jUtil.createElement( "variant" );
      serializeAnnotations(variantElement, variant );
      // The selector is written as an attribute or an element according to how it was read; false
      // lets it be written as an element when no attribute was recorded.
      setDefinitionValue( variantElement, variant, "selector", variant.getSelectorExpression(), false );
      for ( VariantCase varCase : variant.getCases() ) {
         Element caseElement = Dom4jUtil.addNewElement( variantElement, "case" );
         serializeAnnotations( caseElement, varCase );
         setDefinitionValue( caseElement, varCase, "value", varCase.getSelectorExpression(), false );
         // A case is passed as an Entity, so its children go through the same dispatch as
         // top-level entity children, recursively.
         serializeEntityChildren( caseElement, varCase );
      }
      // The default branch is optional; no default element is written when it is absent.
      if ( variant.getDefault() != null ) {
         Element variantDefaultElement = Dom4jUtil.addNewElement( variantElement, "default" );
         serializeAnnotations( variantDefaultElement, variant.getDefault() );
         serializeEntityChildren( variantDefaultElement, variant.getDefault() );
      }
      return variantElement;
   }
   
   protected void serializeEntityChildren( Element parent, Entity entity ) {
      // Children are written in list order, and each result is added without a null check.
      for ( EntityChild child : entity.getChildList() ) {
         Element entityChildElement = serializeEntityChild( child );
         parent.add( entityChildElement );
      }
   }

   protected void serializeStyleChildren( Element parent, Style style ) {
      // Only messages, masks and validations are written; a child of any other kind is passed
      // over.
      for ( StyleChild styleChild : style.getChildList() ) {
         if ( styleChild.isMessage() ) {
            LocalizeableStyleMessage message = (LocalizeableStyleMessage) styleChild;
            Element messageElement = Dom4jUtil.createElement( "message" );
            Dom4jUtil.addAttribute( messageElement, "name", message.getName() );
            
            // Text, bundle, key and tokens are each optional and written only when non-null.
            if ( message.getText() != null )
              Dom4jUtil.addAttribute( messageElement, "text", message.getText() );
            if ( message.getBundle() != null )
              Dom4jUtil.addAttribute( messageElement, "bundle", message.getBundle() );
            if ( message.getKey() != null )
              Dom4jUtil.addAttribute( messageElement, "key", message.getKey() );
            if ( message.getTokens() != null )
              Dom4jUtil.addAttribute( messageElement, "tokens", message.getTokens() );
            serializeAnnotations( messageElement, message );
            parent.add( messageElement );         
         }
         else if ( styleChild.isMask() ) {
            Mask mask = (Mask) styleChild;
            // The element name comes from the mask's own type rather than a fixed tag.
            Element maskElement = Dom4jUtil.createElement( mask.getMaskType() );
            serializeAnnotations( maskElement, mask );
            // The mask value follows the attribute-or-element placement recorded for it.
            setDefinitionValue( maskElement, mask, "mask", mask.getMask(), false );
            parent.add( maskElement );
         }
         else if ( styleChild.isValidation() ) {
            Validation validation = (Validation) styleChild;
            Element validationElement = Dom4jUtil.createElement( "validation" );
            Dom4jUtil.addAttribute( validationElement, "name", validation.getName() );
            if ( validation.getText() != null )
               Dom4jUtil.addAttribute( validationElement, "text", validation.getText() );
            if ( validation.getBundle() != null )
               Dom4jUtil.addAttribute( validationElement, "bundle", validation.getBundle() );
            if ( validation.getKey() != null )
               Dom4jUtil.addAttribute( validationElement, "key", validation.getKey() );
            if ( validation.getTokens() != null )
               Dom4jUtil.addAttribute( validationElement, "tokens", validation.getTokens() );
            serializeAnnotations( validationElement, validation );
            // The validation expression is written after annotations, as an attribute or a CDATA
            // element.
            setDefinitionValue( validationElement, validation, "expr", validation.getValidationExpression(), false );
            parent.add( validationElement );
         }
      }
   }
      
   protected Element serializeInline( Inline inline ) {
      Element inlineElement = Dom4jUtil.createElement( "inline" );
      // An inline element refers to its entity only by name.
      Dom4jUtil.addAttribute( inlineElement, "entity", inline.getEntityName() );
      serializeAnnotations( inlineElement, inline );
      return inlineElement;
   }

   protected Element serializeMethod( Method method ) {
      Element methodElement = Dom4jUtil.createElement( "method" );
      Dom4jUtil.addAttribute( methodElement, "name", method.getName() );
      // A null or empty argument list or return type leaves that attribute out.
      Dom4jUtil.addAttribute( methodElement, "arguments", method.getArgumentListExpression() );
      Dom4jUtil.addAttribute( methodElement, "return-type", method.getReturnTypeExpression() );
      serializeAnnotations( methodElement, method );
      return methodElement;
   }

   protected Element serializeCriteriaFilter( CriteriaFilter filter ) {
      Element filterElement = createFilterElement( filter );
      // Criteria and order go out as attributes and are dropped when null or empty.
      Dom4jUtil.addAttribute( filterElement, "criteria", filter.getCriteriaExpression() );
      Dom4jUtil.addAttribute( filterElement, "order", filter.getOrderExpression() );
      return filterElement;
   }
   
   protected Element serializePassthroughFilter( PassthroughFilter filter ) {
      Element filterElement = createFilterElement( filter );
      Dom4jUtil.addAttribute( filterElement, "arguments", filter.getArgumentsExpression() );
      // The query follows the recorded attribute-or-element placement, so a long query can stay in
      // a CDATA element.
      setDefinitionValue( filterElement, filter, "query", filter.getQuery(), false );
      return filterElement;
   }
   
   protected Element createFilterElement( Filter filter ) {
      Element filterElement = Dom4jUtil.createElement( "filter" );
      // Filter annotations become child elements; the name is an attribute.
      serializeAnnotations( filterElement, filter );
      Dom4jUtil.addAttribute( filterElement, "name", filter.getName() );
      return filterElement;
   }
   
   protected Element createPropertyElement( Property property ) {
      Element propertyElement = Dom4jUtil.createElement( "property" );
      Dom4jUtil.addAttribute( propertyElement, "name", property.getName() );
      // A null style name leaves the style attribute off.
      Dom4jUtil.addAttribute( propertyElement, "style", property.getStyleName() );
      return propertyElement;
   }
   
   protected void serializePropertyChildren( Element element, Property property ) {
      for ( PropertyChild child : property.getChildList() ) {
         if ( child.isStyle() ) {
            // Inline styles go through serializeStyle, including its include check.
            Element styleElement = serializeStyle( (Style) child );
            element.add( styleElement );
         }
         else if ( child.isExpression() ) {
            // Expression text is wrapped in CDATA so characters such as < or & stay as written.
            Dom4jUtil.addNewElement( element, "expr" )
               .addCDATA( ( (Expression) child ).getExpression() );
         }
      }
   }
   
   
   
   /**
    * Example: name "expr" with value "a + b" becomes expr="a + b" if the context says it was read
    * from an attribute, otherwise a CDATA expr element, unless onlyIfAttribute is set or the value
    * is empty.
    */
   protected void setDefinitionValue( Element parent, Declaration declaration, String name, String value, boolean onlyIfAttribute ) {
      if ( fmlSerializationContext.isValueInAttribute( declaration, name ) )
         Dom4jUtil.addAttribute( parent, name, value );
      else {
         if ( !onlyIfAttribute && value != null && !value.equals( "" ) )
            Dom4jUtil.addNewElement( parent, name ).addCDATA( value );
      }
   }
   
   /**
    * A definition is skipped only when it has a location whose path is one of the include
    * locations in the context.
    */
   protected boolean skipDefinition( Definition definition ) {
      // When includes are expanded, every definition is written inline instead.
      if ( expandIncludes )
         return false;
      
      // Definitions without a location are never skipped.
      Location location = definition.getLocation();
      return ( location != null && 
         fmlSerializationContext.getIncludeLocationPaths().contains( location.getPath() ) );
   }
   
   private void writeFml( Branch xml, Writer writer ) throws IOException {
       // With a format, dom4j's XMLWriter applies it, such as indentation and line breaks.
       if ( outputFormat != null ) {
           XMLWriter xmlPrettyWriter = new XMLWriter( writer, outputFormat );
           xmlPrettyWriter.write( xml );
       }
       else
           writer.write( xml.asXML() );
   }
   
}
