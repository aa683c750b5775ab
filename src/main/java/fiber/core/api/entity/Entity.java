/*
 * Describes an entity that is both a definition and a type, built from an ordered list of
 * children. Children can be read, inserted and removed by position, name or source location.
 * Adding a declared child may also add synthetic children, which are returned through a separate
 * list. Properties are looked up by name or listed by kind (data, derived, constraint, id,
 * version, association, aggregation, collection). Methods and filters are looked up by name, and
 * filters also by Kind. Further queries report which derived, style or guard properties depend on
 * a given property, which entities are associated or aggregated, and the services the entity
 * depends on.
 */
package fiber.core.api.entity;

import fiber.core.api.Definition;
import fiber.core.api.Location;
import fiber.core.api.service.Service;
import fiber.core.api.type.Type;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface Entity extends Definition, Type {

  public boolean getPersistence();

  public void setPersistence(boolean persistence);

  public List<EntityChild> getChildList();

  /**
   * The three lookups match the three removals below: by index into getChildList, by name, or by
   * source location.
   */
  public EntityChild getChildByPosition(int position);

  public EntityChild getChildByName(String name);

  public EntityChild getChildByLocation(Location location);

  /*
   * Adds a declared child, also adding corresponding
   * synthetic children, if any.
   */
  public EntityChild addChild(EntityChild child);

  /**
   * Inserts at an index of the child list instead of appending, as addChild does.
   */
  public EntityChild addChildAtPosition(int position, EntityChild child);

  public EntityChild removeChildByPosition(int position);

  public EntityChild removeChildByName(String name);

  public EntityChild removeChildByLocation(Location location);

  /**
   * Synthetic children that addChild creates alongside declared ones are returned through this
   * list.
   */
  List<EntityChild> getSyntheticChildList();

  public Map<String, Property> getPropertyMap();

  public Property getProperty(String propertyName);

  public DataProperty getDataProperty(String propertyName);

  public DerivedProperty getDerivedProperty(String propertyName);

  public Constraint getConstraint(String constraintName);

  public IdProperty getIdProperty(String idName);

  public VersionProperty getVersionProperty(String versionName);

  public Collection<Property> getProperties();

  public Collection<Property> getAlwaysAvailableProperties();

  public Collection<Property> getGuardedProperties();

  public Collection<DataProperty> getDataProperties();

  public Collection<DataProperty> getRequiredProperties();

  public Collection<DerivedProperty> getDerivedProperties();

  public Collection<Constraint> getConstraints();

  public Collection<IdProperty> getIdProperties();

  public Collection<VersionProperty> getVersionProperties();

  public Collection<Property> getAssociationProperties();

  public Collection<Property> getCollectionProperties();

  public boolean hasAssociationProperties();

  public Collection<Property> getAggregationProperties();

  public boolean hasAggregationProperties();

  /**
   * transitive also follows the associations of associated entities; traverseAggregations also
   * takes the associations of aggregated entities.
   */
  public Collection<fiber.core.api.entity.Entity> getAssociatedEntities(
      boolean transitive, boolean traverseAggregations);

  /**
   * With transitive set, the result also takes the entities aggregated by the aggregated entities.
   */
  public Collection<fiber.core.api.entity.Entity> getAggregatedEntities(boolean transitive);

  /*
   * Collects all associated variant entities of this entity (if any).
   */
  public Collection<fiber.core.api.entity.Variant> getVariants();

  /**
   * With closure set, the result also takes properties that depend on those dependents, and so on
   * outward.
   */
  public Collection<DerivedProperty> getDependentProperties(Property property, boolean closure);

  public Collection<Property> getStyleDependentProperties(Property property, boolean closure);

  public Collection<Property> getGuardDependentProperties(Property property, boolean closure);

  public Collection<Service> getDependentOnServices();

  public Map<String, Method> getMethodMap();

  public Method getMethod(String methodName);

  public Collection<Method> getMethods();

  public Map<String, Filter> getFilterMap();

  public Filter getFilter(String filterName);

  /**
   * Kind narrows the match to DECLARED or IMPLICIT filters, or to either with ALL.
   */
  public Filter getFilter(String filterName, Filter.Kind kind);

  public Collection<Filter> getFilters();

  public Collection<Filter> getFilters(Filter.Kind kind);

  public static final String AdobePatentID_B932 = "AdobePatentID=\"B932\"";
}
