/*
 * Supplies short overloads of DefinitionFactory methods, each forwarding to a fuller overload with
 * fixed default arguments. The fuller overloads are not implemented here, so a concrete subclass
 * provides them.
 */
package fiber.core.impl;

import fiber.core.api.DefinitionFactory;
import fiber.core.api.Location;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.util.TypeUtility;

/**
 * Fully defaulted imlementation of DefinitionFactory which partially implements
 * new<xyz>(..) methods by forwarding to newXyz(...) methods with implied
 * arguments.
 * 
 */
public abstract class AbstractDefinitionFactory implements DefinitionFactory {

	@Override
	public Entity newEntity(Location location, String name) {
		// The boolean separates plain entities (false) from persistent ones (true), as
		// newPersistentEntity below shows.
		return newEntity(location, name, false);
	}

	@Override
	public Entity newPersistentEntity(Location location, String name) {
		return newEntity(location, name, true);
	}

	@Override
	public DataProperty newDataProperty(Location location, String name, String typeExpression) {
		// Every optional argument of the full overload gets a fixed default here; callers who need
		// other values call the full overload.
		return newDataProperty(location, name, typeExpression, null, null, false, true, false, 0, null, null);
	}

	@Override
	public DerivedProperty newDerivedProperty(Location location, String name, String typeExpression,
			String derivationExpression) {
		return newDerivedProperty(location, name, typeExpression, derivationExpression, null);
	}

	@Override
	public IdProperty newIdProperty(Location location, String name, String typeExpression) {

		// The flag depends only on whether the type expression is numeric, and the trailing
		// argument is 0 in both branches.
		if (TypeUtility.isTypeExpressionNumeric(typeExpression)) {
			return newIdProperty(location, name, typeExpression, true, 0);
		}
		else {
			return newIdProperty(location, name, typeExpression, false, 0);
		}
	}

	@Override
	public CriteriaFilter newImplicitFilter(Location location, String name, String criteriaList) {
		// Implicit filters get no order list and true for the final flag; explicit criteria
		// filters below pass false.
		return newCriteriaFilter(location, name, criteriaList, null, true);
	}

	@Override
	public CriteriaFilter newCriteriaFilter(Location location, String name, String criteriaList, String orderList) {
		return newCriteriaFilter(location, name, criteriaList, orderList, false);
	}

}
