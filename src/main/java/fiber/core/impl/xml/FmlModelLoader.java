/*
 * Builds a Model from FML XML through a DefinitionFactory, reporting problems to a BuildContext
 * and returning null from each public load whenever popErrorCount yields a nonzero count. A load
 * opens or takes a Reader, parses it with a SAXReader from ModelReader, and walks the root
 * element. Entities, services, styles, annotations and includes are each handled by a load method
 * that builds a definition through the factory and then reads that element's children recursively.
 * Each load method brackets its work with pushErrorCount and popErrorCount, and the popped count
 * decides whether the built object is returned. buildContext and location are set by each public
 * load before any element is located. The include list and serialization context are shared by
 * reference with the nested loaders that processInclude creates. Included files are loaded
 * unresolved and merged in, and references are resolved once on the top-level model.
 */
package fiber.core.impl.xml;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Annotations;
import fiber.core.api.BuildContext;
import fiber.core.api.Definition;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.IncludeHandler;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.ModelLoader;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.EntityChild;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VariantDefault;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.entity.Expression;
import fiber.core.impl.xml.located.LocatedElement;
import fiber.core.util.NameUtil;
import fiber.core.util.TypeUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.xml.validation.Schema;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;

/**
 * Model loader implementation that operates off FML files.
 * 
 */
public class FmlModelLoader implements ModelLoader {

	public static final String FML_EXT = ".fml";

	/**
	 * Creates every definition this loader builds; nested loaders for includes use the same
	 * factory.
	 */
	protected final DefinitionFactory definitionFactory;

	/**
	 * Set at the start of each public load and used by every helper for error reporting, so
	 * helpers only work after a load has set it.
	 */
	protected BuildContext buildContext;

	/**
	 * Base location of the document being read; getLocation clones it for each element, so it must
	 * be set before any element is located.
	 */
	protected Location location;

	/**
	 * The serialization context records how the model was written in the
	 * source (values given as attributes, explicitly specified default values
	 * and included files) so that it can be serialized the same way.
	 */
	protected FmlSerializationContext fmlSerializationContext;

	/**
	 * File-based handler used until setIncludeHandler installs another.
	 */
	protected final FileIncludeHandler default_handler = new FileIncludeHandler();

	protected IncludeHandler includeHandler = default_handler;

	/**
	 * Locations of the includes already read during the current top-level load. It is created
	 * lazily by processInclude, shared by reference with nested loaders, and set back to null when
	 * loadModel finishes.
	 */
	protected List<Location> includeList;

	/**
	 * The set of {@link AnnotationValidator}s declared using
	 * {@link #registerAnnotationValidator(Class)}.
	 */
	protected final Collection<Class<? extends AnnotationValidator>> annotationValidators;

	/**
	 * Normal Constructor.
	 * 
	 * @param definitionFactory
	 */
	public FmlModelLoader(final DefinitionFactory definitionFactory) {
		this.definitionFactory = definitionFactory;

		// A LinkedHashSet keeps validators in registration order and ignores a class that is
		// registered twice.
		this.annotationValidators = new LinkedHashSet<Class<? extends AnnotationValidator>>();
	}

	/**
	 * Copy Constructor.
	 * 
	 * @param original
	 */
	private FmlModelLoader(final FmlModelLoader original) {
		this.definitionFactory = original.definitionFactory;
		// The nested loader resolves and reads its own includes through the same handler as its
		// parent.
		this.includeHandler = original.includeHandler;
		// Sharing the list lets a nested loader see, and add to, the files the parent has already
		// read, so a file reached twice, or one that includes itself, is skipped.
		this.includeList = original.includeList;

		this.annotationValidators = original.annotationValidators;

		// Definitions from included files register into the parent's context, so one context
		// covers the whole model. buildContext and location are not copied; the nested loadModel
		// call sets them for the included file.
		this.fmlSerializationContext = original.fmlSerializationContext;
	}

	@Override
	public Model loadModel(File file, BuildContext buildContext) {
		// Delegates with resolve set to true, so references are resolved after loading.
		return this.loadModel(file, buildContext, true);
	}

	@Override
	public Model loadModel(File file, BuildContext buildContext, boolean resolve) {
		Model model = null;

		// A missing file is reported, and null is returned without opening anything.
		if (file.exists()) {
			Reader in = null;
			try {
				in = new InputStreamReader(new FileInputStream(file), "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				// Opening errors are reported here outside any error scope; the method still
				// returns null because model stays null.
				buildContext.error("Inputstream creation failed for the file \"{0}\"", file.getAbsolutePath());
			} catch (FileNotFoundException fnf) {
				buildContext.error("File \"{0}\" not found", file.getAbsolutePath());
			}

			// in is null only when opening the file failed above.
			if (in != null)
				try {
					// The absolute path becomes the location, and the model name is derived from
					// its file name stem.
					model = loadModel(in, new LocationImpl(file.getAbsolutePath()), buildContext, resolve);
				} finally {
					// The reader is closed even when loading throws; a failure to close is
					// ignored.
					try {
						in.close();
					} catch (IOException ignore) {
					}
				}
		} else
			buildContext.error("File \"{0}\" not found", file.getAbsolutePath());

		return model;
	}

	@Override
	public Model loadModel(final Reader reader, final Location location, final BuildContext buildContext) {
		return this.loadModel(reader, location, buildContext, true);
	}

	@Override
	public Model loadModel(final Reader reader, final Location location, final BuildContext buildContext, boolean resolve) {
		// Opens this load's error scope, closed by popErrorCount at the return below.
		buildContext.pushErrorCount();

		this.buildContext = buildContext;
		this.location = location;

		Model model = null;

		String name = null;
		if (location != null) {
			// The name is the path's file name stem, passed through makeValidName.
			name = NameUtil.getFilenameStemFromPath(location.getPath());
			name = NameUtil.makeValidName(name);
		}

		// A null location or an empty name is reported, and nothing is parsed, so the popped count
		// is nonzero and null is returned.
		if (name == null || name.length() == 0) {
			buildContext.error("unable to derive valid domain name from location");
		} else {
			try {
				SAXReader modelReader = ModelReader.getInstance(buildContext);
				// If no reader can be obtained, nothing is parsed and model stays null.
				if (modelReader != null) {
					Document modelDocument = modelReader.read(reader);
					model = this.loadDocument(modelDocument, name, resolve);
				}
			} catch (final DocumentException e) {
				// A parse failure is reported against the document's location, not against an
				// element.
				buildContext.error(location, "XML parse error : {0}", e.getLocalizedMessage());
			}
		}

		// Cleared after every top-level load so the next load starts with no remembered includes
		// and a serialization context of its own; a nested loader clears only its own fields,
		// leaving the parent's intact.
		this.includeList = null;
		this.fmlSerializationContext = null;

		// Even a fully built model is discarded if any error was counted in this scope.
		return buildContext.popErrorCount() == 0 ? model : null;
	}

	@Override
	public Entity loadEntity(final Reader reader, final Location location, final BuildContext buildContext) {
		// buildContext is set before the push because the push itself goes through it.
		this.buildContext = buildContext;
		this.buildContext.pushErrorCount();
		this.location = location;
		Entity entity = null;

		try {
			// The document is parsed without validation first, since a lone entity root does not
			// match the schema; it is validated after being wrapped below.
			SAXReader modelReader = ModelReader.getNonValidatingInstance(buildContext);
			if (modelReader != null) {
				Document entityDocument = modelReader.read(reader);

				// Wrap the entity in a model element so the document can be
				// validated against the schema.
				Element rootEntityElement = entityDocument.getRootElement();
				Element modelElement = Dom4jUtil.createElement("model");
				// The original root becomes a child of the new model element, and
				// rootEntityElement still refers to it for loading below.
				modelElement.add(rootEntityElement);
				entityDocument.setRootElement(modelElement);
				Schema schema = ModelReader.getFiberSchema(buildContext);
				// A validation failure throws and is caught below, where it is reported as a parse
				// error, so no entity is loaded.
				schema.newValidator().validate(new DocumentSource(entityDocument));

				// The element keeps the line and column from the parse, so getLocation still works
				// on it after wrapping.
				entity = loadEntity(rootEntityElement);
			}
		} catch (final Exception e) {
			buildContext.error(location, "XML parse error : {0}", e.getLocalizedMessage());
		}

		// Same rule as loadModel: any counted error discards the entity.
		return buildContext.popErrorCount() == 0 ? entity : null;
	}

	@Override
	public void setIncludeHandler(final IncludeHandler includeHandler) {
		// Includes are resolved and read through this handler from now on.
		this.includeHandler = includeHandler;
	}

	@Override
	public IncludeHandler getIncludeHandler() {
		return includeHandler;
	}

	protected Model loadDocument(final Document document, final String name, final boolean resolve) {
		// An inner scope, so the resolve check below sees only errors raised while reading this
		// document.
		this.buildContext.pushErrorCount();

		final Element element = document.getRootElement();
		final Model model = definitionFactory.newModel(annotationValidators);

		// A nested loader has already inherited its parent's context through the copy constructor,
		// so only a top-level load creates one.
		if (fmlSerializationContext == null)
			fmlSerializationContext = new FmlSerializationContext();
		model.setSerializationContext(fmlSerializationContext);

		model.setName(name);
		model.setLocation(this.location);

		// Includes are merged while the children are walked, so resolution below sees the
		// assembled model.
		this.modelChildElements(model, element);

		// Resolve all references on the fully assembled model.
		if (resolve && buildContext.getCurrentErrorCount() == 0)
			model.resolve(this.buildContext);

		// Returns null when this document's scope counted any error.
		return buildContext.popErrorCount() == 0 ? model : null;
	}

	protected void modelChildElements(final Model model, final Element element) {
		// Children are handled in document order, so duplicate checks compare against everything
		// added earlier, including definitions merged from earlier includes.
		for (Element child : element.elements()) {
			final String childName = child.getName();

			if (childName.equals("entity")) {
				// A null entity means the factory built nothing; nothing is added or reported
				// here.
				Entity childEntity = loadEntity(child);
				if (childEntity != null) {
					Definition oldEntity = model.getDefinition(childEntity.getName());
					// A base type has no location, so the entity's own is named for it.
					if (model.getType(childEntity.getName()) != null || oldEntity != null)
						buildContext.error(childEntity.getLocation(), "entity \"{0}\" already defined at {1}", childEntity.getName(), (oldEntity != null ? oldEntity : childEntity).getLocation());
					// A name already taken by a type or by any definition is reported and not
					// added, and the failing count makes the whole load return null.
					else
						model.addEntity(childEntity);
				}
			} else if (childName.equals("service")) {
				final Service service = loadService(child);
				if (service != null) {
					// Unlike entities, services are checked only against existing definitions, not
					// against types.
					Definition oldService = model.getDefinition(service.getName());
					if (oldService != null)
						buildContext.error(service.getLocation(), "service \"{0}\" already defined at {1}", service.getName(), oldService.getLocation());
					else
						model.addService(service);
				}
			} else if (childName.equals("style")) {
				// isTopLevel true marks a named, reusable style; anonymous styles nested under
				// properties and constraints are loaded with false.
				final Style style = loadStyle(child, true);
				if (style != null) {
					Definition oldStyle = model.getDefinition(style.getName());
					if (oldStyle != null)
						buildContext.error(style.getLocation(), "style \"{0}\" already defined at {1}", style.getName(), oldStyle.getLocation());
					else
						model.addStyle(style);
				}
			} else if (childName.equals("annotation"))
				this.processAnnotations(model, child);
			else if (childName.equals("include"))
				this.processInclude(model, child);
			else
				buildContext.error(this.getLocation(child), "element \"{0}\" not allowed here", childName);
		}
	}

	/**
	 * Load and return a reusable presentation style object.
	 * 
	 * @param styleElement
	 *            The xml dom4j element defining the style
	 * @return the style
	 */
	protected Style loadStyle(Element styleElement, final boolean isTopLevel) {
		Location location = getLocation(styleElement);
		String name = styleElement.attributeValue("name");
		String extendsString = styleElement.attributeValue("extends");

		// The extends text is passed to the factory as written, without being parsed here.
		Style style = definitionFactory.newStyle(location, name, extendsString, isTopLevel);

		this.styleChildElements(style, styleElement);

		return style;
	}

	protected void styleChildElements(final Style style, final Element element) {
		// These flags allow one edit-mask and one display-mask per style.
		boolean editMaskFound = false;
		boolean displayMaskFound = false;

		// A childless style is an error unless it extends another. For example, a style named s
		// with no children is rejected, while a childless style named s that extends base is
		// accepted.
		if (element.elements().size() == 0 && style.getExtendsString() == null) {
			buildContext.error(style.getLocation(), "A style must contain at least one aspect");
			return;
		}

		for (Element child : element.elements()) {
			final Location location = getLocation(child);
			final String elementName = child.getName();

			if (elementName.equals("message")) {
				// Every message attribute is optional here and is passed to the factory as
				// written, including nulls.
				final String localizableName = child.attributeValue("name"), bundle = child.attributeValue("bundle"), key = child.attributeValue("key"), text = child.attributeValue("text"), tokens = child.attributeValue("tokens");
				LocalizeableStyleMessage lsm = definitionFactory.newLocalizeableStyleMessage(location, localizableName, bundle, key, text, tokens);

				for (Element annotation : child.elements("annotation")) {
					processAnnotations(lsm, annotation);
				}

				style.addChild(lsm);
			} else if (elementName.equals("edit-mask") || elementName.equals("display-mask")) {

				if (elementName.equals("edit-mask")) {
					// On a second mask of either kind, the error is reported and the method
					// returns, so the remaining children of this style are not read.
					if (editMaskFound) {
						buildContext.error(location, "too many values specified for \"{0}\"", "edit-mask");
						return;
					}
					editMaskFound = true;
				} else {
					if (displayMaskFound) {
						buildContext.error(location, "too many values specified for \"{0}\"", "display-mask");
						return;
					}
					displayMaskFound = true;
				}

				// A mask is also refused when the style already holds a message aspect under the
				// same element name.
				if (style.getMessageAspect(elementName) != null) {
					buildContext.error(location, "too many values specified for \"{0}\"", elementName);
					return;
				}

				// The mask value is required and may come from an attribute or a child element;
				// removeValueElement true detaches that child element once its text has been read.
				final String maskExpression = getDefinitionValue(location, child, "mask", true, true);
				final Mask mask = definitionFactory.newMask(location, maskExpression, elementName);
				style.addChild(mask);

				for (Element annotation : child.elements("annotation")) {
					processAnnotations(mask, annotation);
				}
				// Only the attribute form is recorded, so the serializer can write the value back
				// as an attribute; the element form records nothing.
				final boolean hasMaskAttribute = child.attributeValue("mask") != null;
				if (fmlSerializationContext != null && hasMaskAttribute) {
					fmlSerializationContext.registerValueInAttribute(mask, "mask");
				}
			} else if (elementName.equals("validation")) {
				final String bundle = child.attributeValue("bundle"), key = child.attributeValue("key"), text = child.attributeValue("text"), tokens = child.attributeValue("tokens");
				// expr is optional for a validation, so a missing expression is not an error.
				final String expression = getDefinitionValue(location, child, "expr", false, true);
				final Validation validation = definitionFactory.newValidation(location, bundle, key, text, tokens, expression);

				style.addChild(validation);

				for (Element annotation : child.elements("annotation")) {
					processAnnotations(validation, annotation);
				}
				final boolean hasExprAttribute = child.attributeValue("expr") != null;
				if (fmlSerializationContext != null && hasExprAttribute) {
					fmlSerializationContext.registerValueInAttribute(validation, "expr");
				}
			} else if (elementName.equals("annotation")) {
				// An annotation directly under a style annotates the style itself.
				processAnnotations(style, child);
			} else {
				buildContext.error(this.getLocation(child), "element \"{0}\" not allowed here", elementName);
			}
		}
	}

	/**
	 * Load a single entity whose value has already been loaded from the xml
	 * file.
	 * 
	 * @param entityElement
	 *            the xml dom4j element defining the entity
	 * @return the entity
	 */
	protected Entity loadEntity(final Element entityElement) {
		Entity entity = null;

		final Location location = this.getLocation(entityElement);
		final String name = entityElement.attributeValue("name");
		// A missing persistent attribute means false.
		boolean persistent = Dom4jUtil.getBooleanAttribute(entityElement, "persistent", false);
		// The factory builds the persistent or the plain kind of entity, and may return null,
		// which is checked next.
		entity = persistent ? definitionFactory.newPersistentEntity(location, name) : definitionFactory.newEntity(location, name);

		if (entity != null) {
			final boolean hasPersistentAttribute = entityElement.attributeValue("persistent") != null;

			if (this.fmlSerializationContext != null) {
				// persistent="false" states the default explicitly and is recorded so that a
				// rewrite keeps it; persistent="true" records nothing.
				if (hasPersistentAttribute && !persistent) {
					this.fmlSerializationContext.registerExplicitDefault(entity, "persistent");
				}
			}

			this.entityChildElements(entity, entityElement);
		}

		return entity;
	}

	/**
	 * Load the child elements for an Entity.
	 * 
	 * @param entity
	 *            the entity to add loaded values to
	 * @param entityElement
	 *            the xml dom4j entity element
	 */
	protected void entityChildElements(final Entity entity, final Element entityElement) {
		// Also used for variant cases and defaults, whose bodies hold the same children as an
		// entity.
		for (Element element : entityElement.elements()) {
			final String name = element.getName();

			EntityChild entityChild = null;

			if (name.equals("annotation"))
				this.processAnnotations(entity, element);
			else if (name.equals("id")) {
				// id and version children are accepted only in persistent entities; elsewhere they
				// are reported and skipped.
				if (entity.isPersistentEntity()) {
					entityChild = loadIdProperty(element);
				} else {
					buildContext.error(getLocation(element), "element \"{0}\" is not allowed in the non-persistent entity \"{1}\"", name, entity.getName());
				}
			} else if (name.equals("version")) {
				if (entity.isPersistentEntity()) {
					entityChild = loadVersionProperty(element);
				} else {
					buildContext.error(getLocation(element), "element \"{0}\" is not allowed in the non-persistent entity \"{1}\"", name, entity.getName());
				}
			} else if (name.equals("property"))
				entityChild = loadProperty(element);
			else if (name.equals("constraint"))
				entityChild = loadConstraint(element);
			else if (name.equals("variant"))
				entityChild = loadVariant(element);
			else if (name.equals("inline"))
				entityChild = loadInline(element);
			else if (name.equals("method"))
				entityChild = loadMethod(element);
			else if (name.equals("filter"))
				entityChild = loadFilter(element);
			else {
				buildContext.error(this.getLocation(element), "element \"{0}\" not allowed here", name);
				entityChild = null;
			}

			// Once any error has been counted in the current scope, later children are still
			// loaded, so their own errors get reported, but they are no longer added.
			if (buildContext.getCurrentErrorCount() == 0 && entityChild != null)
				entity.addChild(entityChild);
		}
	}

	/**
	 * Load and return a new property.
	 * 
	 * @param element
	 *            the xml dom4j property element
	 * @return the property
	 */
	protected Property loadProperty(final Element element) {
		// This property's own scope; the factory calls below are gated on it.
		buildContext.pushErrorCount();
		Property property = null;

		final Location location = this.getLocation(element);
		final String name = element.attributeValue("name");
		final String type = element.attributeValue("type");
		final String style = element.attributeValue("style");

		// expr is optional here: a null value makes this a data property, and any non-null value,
		// even an empty string from expr="", makes it a derived one. The expr element is not
		// removed, so the child loop below sees it.
		final String value = this.getDefinitionValue(location, element, "expr", false, false);

		if (value == null) {
			// A data property must declare its type.
			if (type == null)
				buildContext.error(location, "type attribute missing from data property (\"{0}\")", name);

			String mappedBy = element.attributeValue("mappedBy");

			// length defaults to 0; Dom4jUtil reports a value that is not a positive integer.
			int length = Dom4jUtil.getPositiveIntegerAttribute(element, "length", 0, location, buildContext);

			// Only "true" marks a property required (case ignored). For example, required="true"
			// gives optional false, while a missing attribute or required="yes" gives optional
			// true.
			boolean optional = !Boolean.parseBoolean(element.attributeValue("required"));
			boolean unique = Boolean.parseBoolean(element.attributeValue("unique"));
			boolean updatable = (null == mappedBy);

			String cardinalityStr = element.attributeValue("cardinality");
			// A mappedBy property may not carry required or cardinality; each such combination
			// reports one error.
			if (mappedBy != null && (element.attributeValue("required") != null || cardinalityStr != null))
				buildContext.error(location
						, "the attributes ''cardinality'' and ''required'' must not be specified on mappedBy data property \"{0}\""
						, name);

			DataProperty.AssociationCardinality cardinality = null;
			if (cardinalityStr != null)
				cardinality = getCardinality(location, cardinalityStr);

			final String defaultValue = element.attributeValue("default");

			// The factory is called only if nothing failed in this property's scope.
			if (buildContext.getCurrentErrorCount() == 0) {
				property = definitionFactory
						.newDataProperty(location, name, type, mappedBy, cardinality, optional, true, unique, length, style, defaultValue);

				if (this.fmlSerializationContext != null) {
					final boolean hasRequiredAttribute = element.attributeValue("required") != null;
					// The attribute is recorded as an explicit default when present but not
					// "true", since that leaves the property optional, as when it is missing.
					if (hasRequiredAttribute && optional) {
						this.fmlSerializationContext.registerExplicitDefault(property, "required");
					}
					final boolean hasUniqueAttribute = element.attributeValue("unique") != null;
					// Likewise, unique is recorded when given but not "true".
					if (hasUniqueAttribute && !unique) {
						this.fmlSerializationContext.registerExplicitDefault(property, "unique");
					}
					final boolean hasCardinalityAttribute = element.attributeValue("cardinality") != null;
					// A cardinality attribute is recorded whenever it is present, whatever its
					// value.
					if (hasCardinalityAttribute && cardinalityStr != null) {
						this.fmlSerializationContext.registerExplicitDefault(property, "cardinality");
					}
				}
			}
		} else {

			// Each data-only attribute on a derived property is reported separately, so one
			// element can produce several errors and no property.
			if (element.attributeValue("length") != null)
				buildContext.error(location, "length attribute is not meaningful on derived property (\"{0}\")", name);
			if (element.attributeValue("required") != null)
				buildContext.error(location, "required attribute is not meaningful on derived property (\"{0}\")", name);
			if (element.attributeValue("unique") != null)
				buildContext.error(location, "unique attribute is not meaningful on derived property (\"{0}\")", name);
			if (element.attributeValue("cardinality") != null)
				buildContext.error(location, "cardinality attribute is not meaningful on derived property (\"{0}\")", name);
			if (element.attributeValue("mappedBy") != null)
				buildContext.error(location, "mappedBy attribute is not meaningful on derived property (\"{0}\")", name);
			if (element.attributeValue("default") != null)
				buildContext.error(location, "default attribute is not meaningful on derived property (\"{0}\")", name);
			if (buildContext.getCurrentErrorCount() == 0) {
				// type may be null for a derived property; no check is made here.
				property = definitionFactory.newDerivedProperty(location, name, type, value, style);
			}

			// The expression is recorded as attribute-form only when the expr attribute was used.
			final boolean hasExprAttribute = element.attributeValue("expr") != null;
			if (this.fmlSerializationContext != null && hasExprAttribute) {
				this.fmlSerializationContext.registerValueInAttribute(property, "expr");
			}
		}

		if (property != null) {
			// Because getDefinitionValue left the expr element in place, it is seen here and
			// attached as an Expression child as well.
			for (Element child : element.elements()) {
				final String childName = child.getName();

				if (childName.equals("expr")) {
					String text = element.elementTextTrim(childName);
					Expression expr = new Expression(this.getLocation(child), text);
					property.addChild(expr);
				} else if (childName.equals("style")) {
					// Process anonymous style
					Style styleOverride = this.loadStyle(child, false);
					property.addChild(styleOverride);
				}
			}

			// Annotations are read in their own pass; the loop above ignores them.
			for (Element ele : element.elements("annotation")) {
				processAnnotations(property, ele);
			}
		}

		return buildContext.popErrorCount() == 0 ? property : null;
	}

	/**
	 * Load the cardinality.
	 * 
	 * @param location
	 * @param cardinalityStr
	 * @return the cardinality, or null if the value is invalid
	 */
	protected DataProperty.AssociationCardinality getCardinality(final Location location, final String cardinalityStr) {
		DataProperty.AssociationCardinality cardinality = null;
		try {
			// The value is upper-cased and hyphens become underscores before the enum lookup. For
			// example, "one-to-many" becomes "ONE_TO_MANY", which is accepted only if the enum has
			// a constant of that name.
			String newCardinalityStr = cardinalityStr.toUpperCase();
			newCardinalityStr = newCardinalityStr.replace('-', '_');
			cardinality = DataProperty.AssociationCardinality.valueOf(newCardinalityStr);
		} catch (final IllegalArgumentException e) {
			// An unknown value is reported and null is returned; the caller's error count then
			// stops the property from being built.
			buildContext.error(location, "An invalid value for cardinality was encountered: \"{0}\"", cardinalityStr);
			cardinality = null;
		}
		return cardinality;
	}

	/**
	 * Load and return a property constraint.
	 * 
	 * @param element
	 *            the xml dom4j property element defining the constraint
	 * @return the property's constraint
	 */
	protected Constraint loadConstraint(final Element element) {
		final Location location = this.getLocation(element);
		final String name = element.attributeValue("name");

		// The scope covers only reading the expression, so errors raised later while reading
		// styles or annotations do not make this method return null.
		buildContext.pushErrorCount();

		// expr is required, and its element is kept so that it is also attached as an Expression
		// child below.
		final String expression = this.getDefinitionValue(location, element, "expr", true, false);
		final String style = element.attributeValue("style");

		if (buildContext.popErrorCount() == 0) {
			Constraint constraint = definitionFactory.newConstraint(location, name, expression, style);
			final boolean hasExprAttribute = element.attributeValue("expr") != null;
			if (fmlSerializationContext != null && hasExprAttribute) {
				fmlSerializationContext.registerValueInAttribute(constraint, "expr");
			}

			for (Element child : element.elements()) {
				final String childName = child.getName();

				if (childName.equals("expr")) {
					String text = element.elementTextTrim(childName);
					Expression expr = new Expression(this.getLocation(child), text);
					constraint.addChild(expr);
				} else if (childName.equals("style")) {
					// Process anonymous style
					Style styleOverride = this.loadStyle(child, false);
					constraint.addChild(styleOverride);
				}
			}

			for (Element ele : element.elements("annotation")) {
				this.processAnnotations(constraint, ele);
			}

			return constraint;
		} else
			return null;
	}

	/**
	 * Load a property variant object. This defines a property to switch to
	 * based on a type indicator.
	 * 
	 * @param element
	 *            the xml dom4j element for the variant
	 * @return the variant object.
	 */
	protected Variant loadVariant(final Element element) {
		final Location location = this.getLocation(element);
		buildContext.pushErrorCount();
		// selector is required, and its child element is detached after reading.
		final String selectorExpressionStr = getDefinitionValue(location, element, "selector", true, true);
		final Variant variant = definitionFactory.newVariant(location, selectorExpressionStr);
		final boolean hasSelectorAttribute = element.attributeValue("selector") != null;
		if (fmlSerializationContext != null && hasSelectorAttribute) {
			fmlSerializationContext.registerValueInAttribute(variant, "selector");
		}
		variantChildElements(variant, element);
		// Errors counted in any case or default, or reported for a bad child element, discard the
		// whole variant.
		return buildContext.popErrorCount() == 0 ? variant : null;
	}

	/**
	 * Load the child elements of the variant tag.
	 * 
	 * @param variant
	 *            the variant object to add children to
	 * @param element
	 *            the xml dom4j element
	 */
	protected void variantChildElements(final Variant variant, final Element element) {
		for (Element ele : element.elements()) {
			// Only case, default and annotation elements are allowed; any other child is reported.
			if (ele.getName().equals("case")) {
				final VariantCase variantCase = this.loadVariantCase(ele);
				if (variantCase != null)
					variant.addCase(variantCase);
			} else if (ele.getName().equals("default")) {
				final VariantCase variantCase = this.loadVariantDefault(ele);
				if (variantCase != null)
					variant.setDefault((VariantDefault) variantCase);
			} else if (ele.getName().equals("annotation"))
				this.processAnnotations(variant, ele);
			else
				buildContext.error(this.getLocation(ele), "element \"{0}\" not allowed inside variant", ele.getName());
		}
	}

	/**
	 * Load a case statement of a property variant.
	 * 
	 * @param element
	 *            the case xml element
	 * @return a new variant case
	 */
	protected VariantCase loadVariantCase(final Element element) {
		final Location location = this.getLocation(element);
		// The value is read before pushErrorCount, so an error for a missing value is not in the
		// scope popped below.
		final String valueStr = getDefinitionValue(location, element, "value", true, true);
		VariantCase variantCase = null;

		buildContext.pushErrorCount();

		// The case is built even when valueStr is null.
		variantCase = definitionFactory.newVariantCase(location, valueStr);
		final boolean hasValueAttribute = element.attributeValue("value") != null;
		if (fmlSerializationContext != null && hasValueAttribute) {
			fmlSerializationContext.registerValueInAttribute(variantCase, "value");
		}
		// A case body is read exactly like an entity body.
		this.entityChildElements(variantCase, element);
		return buildContext.popErrorCount() == 0 ? variantCase : null;
	}

	/**
	 * Load the default statement of a property variant.
	 * 
	 * @param element
	 *            the default variant element
	 * @return the property's variant default case
	 */
	protected VariantDefault loadVariantDefault(final Element element) {
		final Location location = getLocation(element);
		VariantDefault variantDefault = null;

		// The scope covers the default's whole body, so any error inside it makes this return
		// null.
		buildContext.pushErrorCount();

		variantDefault = definitionFactory.newVariantDefault(location);
		entityChildElements(variantDefault, element);

		return buildContext.popErrorCount() == 0 ? variantDefault : null;
	}

	protected Inline loadInline(final Element element) {
		final Location location = this.getLocation(element);
		// The entity attribute is passed through as a name, without being looked up here.
		final String entity = element.attributeValue("entity");

		Inline inline = definitionFactory.newInline(location, entity);

		for (Element ele : element.elements("annotation")) {
			processAnnotations(inline, ele);
		}

		return inline;
	}

	protected Method loadMethod(final Element methodElement) {
		final Location location = this.getLocation(methodElement);
		final String name = methodElement.attributeValue("name");
		String arguments = methodElement.attributeValue("arguments");
		// A method without an arguments attribute gets an empty string, so the factory never
		// receives null for it; return-type may still be null.
		if (arguments == null)
			arguments = "";
		final String returnType = methodElement.attributeValue("return-type");
		Method method = definitionFactory.newMethodPrototype(location, name, arguments, returnType);

		for (Element element : methodElement.elements("annotation")) {
			processAnnotations(method, element);
		}

		return method;
	}

	protected Filter loadFilter(final Element element) {
		// The scope covers the conflict check below and decides the return value.
		buildContext.pushErrorCount();

		Filter filter = null;

		final Location location = getLocation(element);
		final String name = element.attributeValue("name");
		final String criteria = element.attributeValue("criteria");
		final String order = element.attributeValue("order");
		final String arguments = element.attributeValue("arguments");
		// query is optional and may be an attribute or a child element; the child element is
		// detached after reading.
		final String query = this.getDefinitionValue(location, element, "query", false, true);
		boolean passthrough = false;

		// A query or an arguments attribute makes the filter passthrough, which then forbids
		// criteria and order. For example, arguments="a" with order="x" is reported, and null is
		// returned.
		if (query != null || arguments != null) {
			passthrough = true;
			if (criteria != null || order != null)
				buildContext.error(location, "filter with arguments must specify a query and cannot specify criteria and order.");
		}

		if (buildContext.getCurrentErrorCount() == 0) {
			// Without query or arguments, a criteria filter is built, even if criteria and order
			// are both null.
			filter = passthrough ? definitionFactory.newPassthroughFilter(location, name, arguments, query) : definitionFactory.newCriteriaFilter(location, name, criteria, order);
			final boolean hasQueryAttribute = element.attributeValue("query") != null;
			if (fmlSerializationContext != null && hasQueryAttribute) {
				fmlSerializationContext.registerValueInAttribute(filter, "query");
			}

			for (Element child : element.elements("annotation")) {
				this.processAnnotations(filter, child);
			}
		}

		return buildContext.popErrorCount() == 0 ? filter : null;
	}

	/**
	 * Load the id property element and return the property.
	 * 
	 * @param element
	 *            the xml dom4j element for the id property
	 * @return the id property
	 */
	protected IdProperty loadIdProperty(Element element) {
		final Location location = getLocation(element);

		final String name = element.attributeValue("name");
		final String type = element.attributeValue("type");
		// generated defaults to true for numeric id types and to false for all others.
		boolean computedDefault = TypeUtility.isTypeExpressionNumeric(type);

		int length = Dom4jUtil.getPositiveIntegerAttribute(element, "length", 0, location, buildContext);
		final boolean generated = Dom4jUtil.getBooleanAttribute(element, "generated", computedDefault);

		final IdProperty idProperty = definitionFactory.newIdProperty(location, name, type, generated, length);

		final boolean hasGeneratedAttribute = element.attributeValue("generated") != null;
		// The attribute is recorded when it only repeats the computed default. For example,
		// generated="true" on a numeric type, or generated="false" on a non-numeric type, is
		// recorded; the opposite values are not.
		if (fmlSerializationContext != null && hasGeneratedAttribute && (computedDefault && generated || (!computedDefault && !generated))) {
			fmlSerializationContext.registerExplicitDefault(idProperty, "generated");
		}

		for (Element ele : element.elements("annotation")) {
			this.processAnnotations(idProperty, ele);
		}

		return idProperty;
	}

	protected VersionProperty loadVersionProperty(final Element element) {
		final Location location = getLocation(element);

		final String name = element.attributeValue("name");

		// A version property takes only a name; its other attributes are not read.
		final VersionProperty versionProperty = definitionFactory.newVersionProperty(location, name);

		for (Element ele : element.elements("annotation")) {
			this.processAnnotations(versionProperty, ele);
		}

		return versionProperty;
	}

	protected Service loadService(final Element element) {
		final Location location = getLocation(element);
		final String name = element.attributeValue("name");
		final Service service = definitionFactory.newService(location, name);
		this.serviceChildElements(service, element);
		return service;
	}

	protected void serviceChildElements(final Service service, final Element serviceElement) {
		// Only annotation and function children are accepted; anything else is reported.
		for (Element element : serviceElement.elements()) {
			final String name = element.getName();

			if (name.equals("annotation"))
				this.processAnnotations(service, element);
			else if (name.equals("function")) {
				final Function function = this.loadFunction(element);
				if (function != null) {
					Function oldFunction = service.getFunction(function.getName());
					// A duplicate name is reported, and addFunction is still called; the reported
					// error is counted in the enclosing scope.
					if (oldFunction != null)
						buildContext.error(function.getLocation(), "function \"{0}\" already defined at {1}", function.getName(), oldFunction.getLocation());
					service.addFunction(function);
				}
			} else {
				buildContext.error(this.getLocation(element), "element \"{0}\" not allowed here", name);
			}
		}
	}

	protected Function loadFunction(final Element functionElement) {
		final Location location = this.getLocation(functionElement);
		final String name = functionElement.attributeValue("name");
		String arguments = functionElement.attributeValue("arguments");
		// As with methods, a missing arguments attribute becomes an empty string.
		if (arguments == null)
			arguments = "";
		final String returnType = functionElement.attributeValue("return-type");
		final Function function = definitionFactory.newFunctionPrototype(location, name, arguments, returnType);

		for (Element element : functionElement.elements("annotation")) {
			processAnnotations(function, element);
		}

		return function;
	}

	protected void processInclude(final Model model, final Element element) {

		// Created on the first include of a top-level load, before the nested loader copies the
		// reference, so parent and child share one list.
		if (includeList == null)
			includeList = new ArrayList<Location>();

		String includePath = element.attributeValue("file");
		// The handler resolves the path given in the file attribute relative to the location of
		// the include element.
		Location resolvedLocation = includeHandler.resolveLocation(getLocation(element), includePath);

		if (resolvedLocation == null) {
			buildContext.error(getLocation(element), "File \"{0}\" not found", includePath);
			return;
		}

		// A repeated include is only noted at info level, not as an error, and is not read again.
		if (this.alreadyProcessed(resolvedLocation)) {
			buildContext.info(getLocation(element), "Skipping already processed include file \"{0}\"", includePath);
			return;
		}

		// The location is added before the content is read, so a file that includes itself,
		// directly or through other files, is skipped when it is reached again.
		includeList.add(resolvedLocation);
		final Reader content = includeHandler.getContent(resolvedLocation, buildContext);
		// When the handler supplies no content, nothing is loaded or merged.
		if (content == null)
			return;

		Model includedModel;
		try {
			// The nested loader sets its own buildContext and location, leaving this loader's
			// fields intact for the rest of this document.
			FmlModelLoader loader = new FmlModelLoader(this);
			// resolve false leaves references open until the top-level model is resolved.
			includedModel = loader.loadModel(content, resolvedLocation, buildContext, false);
		} finally {
			try {
				content.close();
			} catch (IOException ignore) {
			}
		}
		// A nested load that counted errors returns null, so nothing from that file is merged.
		if (includedModel != null) {
			model.loadModelDefinitions(includedModel, buildContext);
			if (fmlSerializationContext != null)
				fmlSerializationContext.registerInclude(includePath, includedModel.getLocation());
		}
	}

	protected void processAnnotations(final Annotations annotationHolder, final Element element) {
		final String name = element.attributeValue("name");
		// A missing or blank group name is reported, and the element is skipped.
		if (name == null || name.trim().length() == 0) {
			buildContext.error(getLocation(element), "the \"{0}\" attribute is required on this element", "name");
			return;
		}
		// The trimmed name is used for lookup and storage, while messages quote the name as
		// written.
		final String groupName = name.trim();

		// Each holder allows one group per name; a second group of that name is reported and
		// ignored.
		if (annotationHolder.getAnnotationGroup(groupName) != null) {
			buildContext.error(getLocation(element), "Annotation group \"{0}\" declared multiple times.  Duplicate annotation groups are not allowed.", name);
			return;
		}

		// A LinkedHashMap keeps the items in document order, attributes first and then item
		// elements. For example, an annotation named ui with label="x" and an item named hint with
		// text y gives the group ui with label=x, then hint=y.
		final Map<String, String> pairs = new LinkedHashMap<String, String>();

		List<Attribute> attrs = element.attributes();
		for (Attribute attribute : attrs) {
			final String attrName = attribute.getName();
			// The name attribute names the group and is not an item.
			if ("name".equals(attrName)) {
				continue;
			}
			final String attrValue = attribute.getStringValue();
			// Keys and values are trimmed. A repeated key, whether from two attributes or from an
			// attribute and an item, is reported, and the later value replaces the earlier one.
			if (pairs.put(attrName.trim(), attrValue.trim()) != null)
				buildContext.error(getLocation(element), "Annotation item \"{0}\" used multiple times in annotation group \"{1}\".  Duplicate annotation items not allowed.", attrName,
						name);

			if (fmlSerializationContext != null) {
				// Attribute-form items are recorded under the holder's name, so the serializer can
				// write them back as attributes.
				fmlSerializationContext.registerItemInAttribute(annotationHolderName(annotationHolder), groupName, attrName);
			}
		}

		for (Element itemElement : element.elements()) {
			final String eleName = itemElement.getName();
			if (!eleName.equals("item")) {
				buildContext.error(getLocation(itemElement), "element \"{0}\" not allowed here", itemElement.getName());
				continue;
			}

			final String attrName = itemElement.attributeValue("name");
			if (attrName == null || attrName.length() == 0) {
				buildContext.error(getLocation(itemElement), "the \"{0}\" attribute is required on this element", "name");
				continue;
			}

			// An item's value is its trimmed element text.
			final String attrValue = itemElement.getText();
			if (pairs.put(attrName.trim(), attrValue.trim()) != null)
				buildContext.error(getLocation(itemElement), "Annotation item \"{0}\" used multiple times in annotation group \"{1}\".  Duplicate annotation items not allowed.", attrName,
						name);
		}

		// The group is stored even when duplicate items were reported.
		annotationHolder.setAnnotationGroup(groupName, pairs);
	}

	/**
	 * The name under which the items a holder's annotation gives as attributes are registered,
	 * and found again by the serializer. The first matching type supplies the name; a holder of
	 * none of these types has a null name.
	 */
	static String annotationHolderName(final Object annotationHolder) {
		if (annotationHolder instanceof Definition) {
			return ((Definition) annotationHolder).getName();
		} else if (annotationHolder instanceof Model) {
			return ((Model) annotationHolder).getName();
		} else if (annotationHolder instanceof Property) {
			return ((Property) annotationHolder).getName();
		} else if (annotationHolder instanceof Function) {
			return ((Function) annotationHolder).getName();
		}
		return null;
	}

	protected String getDefinitionValue(final Location location, final Element element, final String name, boolean isRequired, final boolean removeValueElement) {
		String value = null;

		String attrValue = element.attributeValue(name);
		// Counts the places a value is given: each child element with this name, plus the
		// attribute when it is non-empty. For example, expr="a" together with an expr element
		// gives a count of 2, which is reported, and null is returned.
		int count = element.elements(name).size();
		if (attrValue != null && !attrValue.equals("")) {
			count++;
		}
		if (count > 1) {
			buildContext.error(location, "too many values specified for \"{0}\"", name);
			return null;
		}
		// With no value, a required name is reported and null is returned.
		if (count < 1 && isRequired) {
			buildContext.error(location, "missing required attribute or child tag \"{0}\"", name);
			return null;
		}

		String elementValue = element.elementTextTrim(name);
		// Non-empty element text wins over the attribute. An empty attribute is not counted above,
		// yet when the value is optional it is returned as "", not null.
		if (elementValue == null || elementValue.equals("")) {
			value = attrValue;
		} else {
			// The element is removed only when its text is the value used.
			if (removeValueElement)
				element.remove(element.element(name));
			value = elementValue;
		}

		return value;
	}

	protected Location getLocation(final Element element) {
		// The assertion only runs with assertions enabled; every element must come from a reader
		// that records line and column, or the cast fails.
		assert (element instanceof LocatedElement);
		LocatedElement locatedElement = (LocatedElement) element;

		// Each element gets its own clone of the document location, stamped with that element's
		// line and column. In a nested loader this is the included file's location.
		Location newLocation = this.location.clone();
		newLocation.setLine(locatedElement.getLine());
		newLocation.setColumn(locatedElement.getColumn());

		return newLocation;
	}

	private boolean alreadyProcessed(Location location) {
		String thisPath = location.getPath();
		// A location without a path never matches, so such an include is always read.
		if (thisPath == null)
			return false;
		for (Location loc : includeList) {
			// Paths are compared as exact strings, so two different spellings of the same file are
			// treated as different files.
			if (thisPath.equals(loc.getPath()))
				return true;
		}
		return false;
	}

	@Override
	public void registerAnnotationValidator(Class<? extends AnnotationValidator> validator) {
		// Validators registered here are passed to each model that loadDocument creates
		// afterwards.
		this.annotationValidators.add(validator);
	}

	@Override
	public Collection<Class<? extends AnnotationValidator>> getAnnotationValidators() {
		// Returns the loader's own set, not a copy, so changes made through it affect later loads.
		return this.annotationValidators;
	}

	@Override
	public boolean removeAnnotationValidator(Class<? extends AnnotationValidator> validatorClass) {
		// Returns true only if the class had been registered.
		return this.annotationValidators.remove(validatorClass);
	}
}
