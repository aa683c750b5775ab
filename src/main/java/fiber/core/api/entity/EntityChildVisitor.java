/*
 * Visitor over entity children with one method per concrete kind, each returning an Object.
 * EntityChild.accept picks which one runs.
 */
package fiber.core.api.entity;

public interface EntityChildVisitor {

  Object visitDataProperty(DataProperty dataProperty);

  Object visitIdProperty(IdProperty idProperty);

  Object visitVersionProperty(VersionProperty versionProperty);

  Object visitDerivedProperty(DerivedProperty derivedProperty);

  Object visitConstraint(Constraint constraint);

  Object visitVariant(Variant variant);

  Object visitInline(Inline inline);

  Object visitMethod(Method method);

  Object visitFilter(Filter filter);
}
