package fiber.core.api;

import fiber.core.api.entity.Entity;
import fiber.core.api.service.Service;
import fiber.core.api.style.Style;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;

import java.util.Collection;
import java.util.Set;

/**
 * Represents a collection of {@link Definition}s.
 *
 * @see DefinitionFactory
 */
public interface Model extends Annotations
{
  /**
   * Marker string referenced from the getAssociatingEntities documentation.
   */
  static final String AdobePatentID_B932 = "AdobePatentID=\"B932\"";
  /**
   * Name under which the built-in functions service is found among the predefined services.
   */
  static final String STANDARD_FUNCTIONS_SERVICE = "Builtin";

  /**
   * Returns the {@link Location} of the {@link Definition} represented by this object.
   *
   * @return the {@link Location} of the {@link Definition} represented by this object.
   **/
  Location getLocation();

  /**
   * Sets the {@link Location} of the {@link Definition} represented by this object.
   *
   * @param location the {@link Location} of the {@link Definition} represented by this object.
   **/
  void setLocation(Location location);

  /**
   * @return the {@link SerializationContext} for this {@code Model}.
   */
  SerializationContext getSerializationContext();

  /**
   * Sets the {@link SerializationContext} for this {@code Model}.
   *
   * @param serializationContext the {@code SerializationContext} for this {@code Model}.
   */
  void setSerializationContext(final SerializationContext serializationContext);

  /**
   * Gets the name of this object.
   *
   * @return the name of this object.
   */
  String getName();

  /**
   * Sets the name of this object.
   *
   * @param name the name of this object.
   */
  void setName(String name);

  /**
   * Get the built-in types used by this {@code Model}.
   *
   * @return the built-in types used by this {@code Model}.
   */
  BaseTypes getBaseTypes();

  /**
   * Gets the object type by the given name.
   * The given name can be any of the following:
   * <ul>
   *   <li>the {@link Type#getName()}</li>
   * </ul>
   *
   * @param name the name of the {@link Type} to get, or {@code null} to return
   *     the {@link Type} for {@code Object}.
   * @return the {@link Type} for the object, or {@code null} if such
   *     a type does not exist.
   */
  Type getType(String name);

  /**
   * Gets the definition by the given name.
   * The given name can be any of the following:
   * <ul>
   *   <li>the {@link Definition#getName()}</li>
   * </ul>
   *
   * @param name the name of the {@code Definition} to get.
   * @return the {@link Definition} for the object, or {@code null} if such
   *     a {@code Definition} does not exist.
   */
  Definition getDefinition(String name);

  /**
   * Removes the named {@link Definition} from the model.
   *
   * @param name the name of the {@code Definition} to remove.
   */
  Definition removeDefinition(final String name);

  /**
   * Returns a live reference to the {@link Definition}s defined for this {@link Model}.
   *
   * @return a reference to the {@link Definition}s defined for this {@link Model}; it will not be {@code null}
   *     but might be an empty collection. The returned {@link Collection} must not be modified;
   *     it will reflect any <em>added</em> or <em>removed</em> children; it will not reflect any
   *     <em>modification</em> to its children.
   * @see #addEntity(Entity)
   * @see #addStyle(Style)
   * @see #addService(Service)
   */
  Collection<Definition> getDefinitions();

  /**
   * Adds an {@link Entity} to this {@code Model}.
   *
   * @param entity the {@code Entity} to add.
   */
  void addEntity(final Entity entity);

  /**
   * Adds an {@link Style} to this {@code Model}.
   *
   * @param style the {@code Style} to add.
   */
  void addStyle(final Style style);

  /**
   * Removes an {@link Entity} from this {@code Model}.
   *
   * @param name the name of the {@link Entity} to remove.
   * @return the removed {@code Entity}, or {@code null} if no {@code Entity}
   *     was present with the given {@code name}.
   */
  Entity removeEntity(final String name);

  /**
   * Removes a {@link Style} from this {@code Model}.
   *
   * @param name the name of the {@link Style} to remove.
   * @return the removed {@code Style}, or {@code null} if no {@code Style}
   *     was present with the given {@code name}.
   */
  Style removeStyle(final String name);

  /**
   * Returns the {@link Entity} that is associated with this object, or {@code null} if no
   * such association exists.
   *
   * @param name the name of the {@code Entity} to return.
   * @return the {@link Entity} with the given name associated with this {@link Model},  or
   *     {@code null} if no such association exists.
   **/
  Entity getEntity(final String name);

  /**
   * Returns the {@link Style} that is associated with this object, or {@code null} if no
   * such association exists.
   *
   * @param name the name of the {@code Style} to return.
   * @return the {@link Style} with the given name associated with this {@link Model},  or
   *     {@code null} if no such association exists.
   **/
  Style getStyle(final String name);

  /**
   * Gets all {@link Style} instances defined for this {@code Model}.
   *
   * @return a {@link Collection} of all {@code Style} instances defined for this {@code Model}.
   */
  Collection<Style> getStyles();

  Collection<Definition> getNonStyleDefinitions();

  /**
   * Returns all the {@link Entity} instances defined for this {@link Model}.
   *
   * @return the {@link Entity} instances defined for this {@link Model}. The returned
   *     {@link Collection} must not be modified.
   */
  Collection<Entity> getEntities();

  /**
   * Returns all the persistent {@link Entity} instances defined for this {@link Model}.
   *
   * @return the persistent {@link Entity} instances defined for this {@link Model}. The returned
   *     {@link Collection} must not be modified.
   */
  Collection<Entity> getPersistentEntities();

  /**
   * Returns all the non-persistent {@link Entity} instances defined for this {@link Model}.
   *
   * @return the non-persistent {@link Entity} instances defined for this {@link Model}. The
   *     returned {@link Collection} must not be modified.
   */
  Collection<Entity> getNonPersistentEntities();

  /**
   * Returns the set of {@link Entity} instances that are associated with
   * the given one through a {@link DataProperty} reference.
   *
   * @param entity the {@code Entity} for which to get associations.
   * @param transitive {@code true} to also follow associations of associated entities, or
   *     {@code false} for direct associations only.
   * @param traverseAggregations {@code true} to also take the associations of aggregated
   *     entities, or {@code false} otherwise.
   * @return a {@link Set} of {@link Entity} instances associated with the given
   *     entity in the model.
   * @see #getAggregatingEntities(Entity, boolean)
   * @see Entity
   * @see DataProperty
   * @see Model#AdobePatentID_B932
   */
  Set<Entity> getAssociatingEntities(final Entity entity, final
  boolean transitive, final boolean traverseAggregations);

  /**
   * Returns the set of {@link Entity} instances that have a containment
   * relationship with the given one.
   *
   * @param entity the {@link Entity} for which to get associations.
   * @param closure {@code true} to also take entities that contain the given one indirectly,
   *     {@code false} for direct containment only.
   * @return a {@link Set} of {@link Entity} instances that have
   *     a containing relationship with the given one.
   * @see #getAssociatingEntities(Entity, boolean, boolean)
   * @see Entity
   */
  Set<Entity> getAggregatingEntities(final Entity entity, final
  boolean closure);

  /**
   * Adds a {@link Service} to this {@code Model}.
   *
   * @param service the {@code Service} to add.
   */
  void addService(final Service service);

  /**
   * Removes a {@link Service} from this {@code Model}.
   *
   * @param name the name of the {@link Service} to remove.
   * @return the removed {@code Service}.
   */
  Service removeService(final String name);

  /**
   * Returns the {@link Service} with the given name.
   *
   * @param name the name of the {@code Service} to return.
   * @return the {@code Service} with the given name.
   */
  Service getService(final String name);

  /**
   * @return all {@link Service} instances defined for this {@code Model}.
   */
  Collection<Service> getServices();

  /**
   * Returns the predefined {@link Service} with the given name.
   *
   * @param name the name of the predefined {@code Service} to return.
   * @return the predefined {@code Service} with the given name.
   */
  Service getPredefinedService(final String name);

  /**
   * @return all predefined {@link Service} instances of this {@code Model}.
   */
  Collection<Service> getPredefinedServices();

  /**
   * Adds definitions from the given source {@code Model} and does not
   * perform any resolution.
   *
   * @param model the source {@code Model} whose definitions are to be added to this {@code Model}.
   */
  void addModelDefinitions(final Model model);

  /**
   * Loads definitions from the given source {@code Model}, and resolves
   * the content of this model using semantics allowing failed resolution
   * of core element types (such as types, inheritance, and providers)
   * to indicate that the resolver has not yet been loaded.
   *
   * @param model the source {@code Model} from whom definitions are copied
   *     into this {@code Model}.
   * @param context a {@link BuildContext} for reporting errors.
   * @return {@code true} if the copy was successful with no errors, or {@code false}
   *     if the copy could not happen because not all definitions were resolved or if
   *     some other error occurred.
   */
  boolean loadModelDefinitions(final Model model, final BuildContext context);

  /**
   * Resolves the content of this model.
   *
   * @param context a {@link BuildContext} for reporting errors.
   * @return {@code true} if resolution was successful, or {@code false} if
   *     the model could not be satisfied because not all model declarations
   *     could be resolved.
   */
  boolean resolve(final BuildContext context);

  /**
   * Resolves the content of this model.
   *
   * @param context a {@link BuildContext} for reporting errors.
   * @param forceCoreResolution {@code true} to rerun core type system resolution even if it is
   *     already complete, or {@code false} to run it only when it is not.
   * @return {@code true} if resolution was successful, or {@code false} if
   *     the model could not be satisfied because not all model declarations
   *     could be resolved.
   */
  boolean resolve(final BuildContext context, final boolean forceCoreResolution);

  /**
   * Builds the structure of all definitions in this model, as a precondition for {@link #resolve}.
   *
   * @param buildContext a {@link BuildContext} for reporting errors.
   * @return {@code true} if all definitions were processed with no errors, or {@code false}
   *     if some definitions were not processed.
   */
  boolean buildStructure(final BuildContext buildContext);

  /**
   * Un-resolves this model object.
   *
   * @return {@code true} if the object was un-resolved, or {@code false}
   *     if an error occurred during un-resolution.
   */
  boolean unresolve();

  /**
   * @return {@code true} if this object has already been resolved for core type system resolution.
   */
  boolean coreResolutionComplete();

  /**
   * @return {@code true} if this object has already been entirely resolved for annotation processing.
   */
  boolean isResolved();

  /**
   * @return {@code true} if the structure of all definitions in this model was built, or {@code false}
   * if some definitions were not processed.
   */
  boolean isStructureBuilt();

  /**
   * Returns the  {@link DefinitionFactory} that was used to create this {@code Model},
   * or {@code null} if no {@code DefinitionFactory} has been used.
   *
   * @return the  {@code DefinitionFactory} that was used to create this {@code Model},
   * or {@code null} if no {@code DefinitionFactory} has been used
   **/
  DefinitionFactory getDefinitionFactory();

  /**
   * @return the {@link TermFactory} for this {@code Model}.
   */
  TermFactory getTermFactory();

  /**
   * Registers the given {@link AnnotationValidator} with this resolver.
   *
   * @param annotationValidator the {@code AnnotationValidator} to register.
   */
  void registerAnnotationValidator(final AnnotationValidator annotationValidator);

  /**
   * @return the registered {@link AnnotationValidator} with the given {@code id}.
   */
  AnnotationValidator getAnnotationValidator(final String id);

  /**
   * @return all registered {@link AnnotationValidator}s with this resolver.
   */
  Collection<AnnotationValidator> getAnnotationValidators();

  /**
   * Removes the given {@link AnnotationValidator} with this resolver.
   *
   * @param id the {@code id} of the {@code AnnotationValidator} to remove.
   * @return the removed {@code AnnotationValidator} with the given {@code id}, or
   * {@code null} if no such {@code AnnotationValidator} was removed.
   */
  AnnotationValidator removeAnnotationValidator(final String id);
}
