/*
 * Models a value- or entity-typed property declared on an entity and moves it through staged
 * building: buildStructure, then parseTerms, then typeTerms, then checkGuards. Each stage counts
 * the errors it reports and advances buildState only when that count is zero. The constructor
 * keeps the raw declared strings; later stages fill in the resolved type, the parsed default term,
 * the association cardinality and the mappedBy target. Getters for those results throw
 * IllegalStateException until the matching stage has succeeded. Cardinality comes from an explicit
 * attribute, from a default based on the type, or from the property named by mappedBy.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.EntityChildVisitor;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.type.Type;
import fiber.core.impl.DeclarationState;
import fiber.core.util.NameUtil;

public class DataPropertyImpl extends AbstractProperty implements DataProperty {

	/**
	 * Raw type text from the declaration; fixType resolves it into type.
	 */
	private final String typeExpression;
	/**
	 * Name of a property on the target entity; blank input is stored as null.
	 */
	private final String mappedByExpression;
	private final boolean optional;
	private final boolean mutable;
	/**
	 * Cardinality exactly as declared, or null; the effective value lives in cardinality.
	 */
	private AssociationCardinality cardinalityExpression = null;
	private final int length;
	/**
	 * Raw default text; blank input is stored as null so hasDefaultValue reports false.
	 */
	private final String defaultValue;

	/**
	 * Resolved type; it stays null until fixType runs and may be left unset if resolution fails.
	 */
	protected Type type;
	/**
	 * Set only when fixMappingProperty accepts the property named by mappedByExpression.
	 */
	private DataProperty mappingProperty;
	/**
	 * Parsed form of defaultValue, filled by parseTerms and checked against type in fixType.
	 */
	private Term defaultTerm;
	/**
	 * Effective cardinality; it stays null for non-entity types and for mappedBy properties whose
	 * mapping is rejected.
	 */
	protected AssociationCardinality cardinality = null;
    protected boolean unique;

    public DataPropertyImpl(Location location, String name, String typeExpression,
                            String mappedByExpression, final AssociationCardinality cardinality,
                            boolean optional, boolean mutable, boolean unique, int length, String styleName,
                            String defaultValue) {
        super(location, name, styleName);

        this.typeExpression = typeExpression;
		// Map blank mappedBy attributes to null
        if (mappedByExpression != null && mappedByExpression.trim().equals("")) {
            this.mappedByExpression = null;
        } else {
            this.mappedByExpression = mappedByExpression;
        }
        this.cardinalityExpression = cardinality;
        this.optional = optional;
		this.mutable = mutable;
		this.unique = unique;
		this.length = length;

		// For example, a default of "  " becomes null, so parseTerms skips it and hasDefaultValue
		// returns false.
		if (defaultValue != null && defaultValue.trim().equals("")) {
			this.defaultValue = null;
		} else {
			this.defaultValue = defaultValue;
		}
	}

	@Override public Type getType() {
		if (!termsTyped()) {
			throw new IllegalStateException("terms not yet typed");
		}
		return type;
	}

    @Override public String getTypeExpression() {
        return typeExpression;
    }

    @Override public DataProperty getMappedByProperty() {
		if (!coreResolutionComplete()) {
			throw new IllegalStateException("not resolved");
		}
		return mappingProperty;
	}

    @Override public String getMappedByExpression() {
        return mappedByExpression;
    }

    @Override public boolean isData() {
		return true;
	}

    @Override public boolean isOptional() {
		return optional;
	}

    @Override public boolean isUnique() {
        return unique;
    }

    @Override public boolean isDerived() {
		return false;
	}

    @Override public boolean isId() {
		return false;
	}

    @Override public boolean isVersion() {
        return false;
    }

    @Override public boolean isMutable() {
		return mutable;
	}

    @Override public boolean isGenerated() {
		return false;
	}

    /**
     * Uses the leaf type, so a collection of non-persistent entities also counts as an
     * aggregation.
     */
    @Override public boolean isAggregation() {
		if (!termsTyped()) {
			throw new IllegalStateException("terms not yet typed");
		}
		return type.getLeafType().isNonPersistentEntity();
	}

    /**
     * Same leaf-type rule as isAggregation, but for persistent entities, so the two are mutually
     * exclusive.
     */
    @Override public boolean isAssociation() {
		if (!termsTyped()) {
			throw new IllegalStateException("terms not yet typed");
		}
		return type.getLeafType().isPersistentEntity();
	}

    @Override public String getStyleName() {
	    return styleName;
    }

    @Override public int getLength() {
        return length;
    }

    @Override public boolean hasDefaultValue() {
        return getDefaultValue() != null;
    }

    @Override public String getDefaultValue() {
		return defaultValue;
	}

	@Override public Term getDefaultValueTerm() {
		if (! termsParsed() ) {
			throw new IllegalStateException("terms not yet parsed");
		}
		return defaultTerm;
	}

    @Override public boolean isProperty() {
        return true;
    }

    /**
     * The style is validated only when no style name is set but a style object exists; &= keeps a
     * failure from either check.
     */
    @Override protected boolean concreteAcceptAnnotationValidator(AnnotationValidator v) {
        boolean success = v.visitDataProperty(this);

        if (getStyleName() == null && getStyle() != null) {
            success &= getStyle().acceptAnnotationValidator(v);
        }

        return success;
    }

    @Override public Object accept(EntityChildVisitor v) {
        return v.visitDataProperty(this);
    }

    /**
     * unresolve first clears earlier results, and the pushed error count means only errors from
     * this call decide whether STRUCTURE_BUILT is reached.
     */
    @Override public boolean buildStructure(Resolver resolver, BuildContext ctx) {
        unresolve();
        ctx.pushErrorCount();
        validateLocalDefinition(ctx);
        super.buildStructure(resolver, ctx);
        if (ctx.popErrorCount() == 0) {
            // structure built
            buildState = DeclarationState.STRUCTURE_BUILT;
        }
        return structureBuilt();
    }

    /**
     * Returns whether this check alone reported errors; buildStructure relies on its own error
     * count instead.
     */
    protected boolean validateLocalDefinition(BuildContext ctx) {
        ctx.pushErrorCount();
        if (!NameUtil.isValidName(name, NameUtil.NameType.PROPERTY)) {
            ctx.error(location, "\"{0}\" is not a valid property name, it must contain only letters, " +
            		"numbers or underscores", name);
        }
        return ctx.popErrorCount() == 0;
    }

    /**
     * Requires a built structure; reaches TERMS_PARSED only when the default and the style terms
     * parse without errors.
     */
    @Override public boolean parseTerms(Resolver resolver, BuildContext ctx) {

		assert (structureBuilt());

        ctx.pushErrorCount();

		if (defaultValue != null) {
            defaultTerm = resolver.parseTerm(defaultValue, location, ctx);

            // A null term means parsing failed, and the parser has already reported it. Collection
            // literals are rejected even though they count as literals, so a default must be a
            // single value.
            if (defaultTerm != null
                && (!defaultTerm.isLiteral() || defaultTerm instanceof CollectionLiteral)) {
                ctx.error(location, "default attribute on property \"{0}\" must be a literal value", name);
			}
		}
		parseStyleTerms(resolver, ctx);

        if (ctx.popErrorCount() == 0) {
            // terms parsed
            buildState = DeclarationState.TERMS_PARSED;
        }

        return termsParsed();
	}

    /**
     * A call that arrives while this property is in TERMS_TYPING means typing looped back to
     * itself, for example through the mappedBy lookup below. In that case an error is reported and
     * the state is left as it is.
     */
    @Override public boolean typeTerms(Resolver resolver, BuildContext ctx) {
		// state 4: typing in progress, 5: terms typed, 3: terms parsed
		if (buildState == DeclarationState.TERMS_TYPING) {
			// Self-dependency
			ctx.error(location, "derived property \"{0}\" has ambiguous implicit type (self-dependent)",
					  this.getName());
		} else if (!termsTyped()) {
			assert (termsParsed());
			ctx.pushErrorCount();
			buildState = DeclarationState.TERMS_TYPING;
            fixType(resolver, ctx);
			if (ctx.popErrorCount() == 0) {
				buildState = DeclarationState.TERMS_TYPED;
			} else {
				buildState = DeclarationState.TERMS_PARSED;
			}
		}
		return termsTyped();
	}

    /**
     * Resolves the type and then applies every attribute check against it; any error reported here
     * stops typeTerms from reaching TERMS_TYPED.
     */
    protected void fixType(Resolver resolver, BuildContext ctx) {
		// Resolve the type.
        type = resolver.resolveTypeExpression(typeExpression, location, ctx);

		// The checks below run only when the current error count is zero, so they never see a type
		// that failed to resolve.
		if (ctx.getCurrentErrorCount() == 0) {
			// Constrain property attributes by logical type of the property.

            if (length > 0
                && !type.isSubtypeOf(resolver.getBaseTypes().getStringType())
                && !type.isSubtypeOf(resolver.getBaseTypes().getBlobType())) {
                ctx.error(location, "length is only valid on string or blob type properties");
			} else if (type.isSubtypeOf(resolver.getBaseTypes().getVoidType())) {
                ctx.error(location, type.getExpression() + " is not a valid property type");
            } else if (!type.isNumericType() && this.isGenerated()) {
                ctx.error(location, "non-numeric types may not be generated");
			}

            if (this.unique) {
                if (type.isEntity()) {
                    ctx.error(location, "only built-in types can be unique");
                } else if (type.isCollectionType()) {
                    ctx.error(location, "a collection type cannot be unique");
                }
			}

            // A cardinality attribute is accepted only when the leaf type is an entity.
            if (!type.getLeafType().isEntity()) {
                if (cardinalityExpression != null) {
                    ctx.error(location, "built-in types can not specify cardinality");
				}
			}

            // When mappedBy is present this block sets nothing, so cardinality for such properties
            // comes only from fixMappingProperty.
            if (type.getLeafType().isEntity()) {
                if (mappedByExpression == null) {
                    if (cardinalityExpression == null) {
                        // Determine default cardinality.
                        if (type.getLeafType().isPersistentEntity()) {
                            cardinality = type.isCollectionType()
                                ? AssociationCardinality.MANY_TO_MANY
                                : AssociationCardinality.MANY_TO_ONE;
                        } else {
                            cardinality = type.isCollectionType()
                                ? AssociationCardinality.ONE_TO_MANY
                                : AssociationCardinality.ONE_TO_ONE;
                        }
					} else {
						// Verify that the specified cardinality is sensible. The attribute value was
						// specified in the cardinality expression.
                        if (type.isCollectionType()
                            && (
                            cardinalityExpression == AssociationCardinality.ONE_TO_ONE
                                || cardinalityExpression == AssociationCardinality.MANY_TO_ONE)) {
                            ctx.error(location,
                                     "a collection type can not have a cardinality of one-to-one or many-to-one");
                        } else if (!type.isCollectionType()
                                   && (
                                   cardinalityExpression == AssociationCardinality.ONE_TO_MANY
                                       || cardinalityExpression == AssociationCardinality.MANY_TO_MANY)) {
                            ctx.error(location,
                                     "one-to-many and many-to-many cardinality is only allowed on " +
                                         "collection-typed properties");
                        } else if (type.getLeafType().isNonPersistentEntity() &&
                            (cardinalityExpression == AssociationCardinality.MANY_TO_ONE
                                || cardinalityExpression == AssociationCardinality.MANY_TO_MANY)) {
                            ctx.error(location,
                                     "many-to-one and many-to-many cardinality is only allowed on properties whose type is a persistent Entity");
                        } else {
                            cardinality = cardinalityExpression;
                        }
                    }
                }
            }

            // defaultTerm was parsed in parseTerms, and its type is compared only after the
            // declared type has resolved.
            if (defaultTerm != null && !defaultTerm.getType().canCoerceTo(type)) {
                ctx.error(location,
                         "type \"{0}\" of default expression \"{1}\" is incompatible with declared type \"{2}\"",
                          defaultTerm.getType().getExpression(), defaultValue, type.getExpression());
            }

            // This runs last, so mapping checks use the type already validated above.
            this.fixMappingProperty(resolver, ctx);
        }
    }

    /**
     * Resolves mappedBy on the inverse side of a bidirectional association, checks that both sides
     * agree, and derives this side's cardinality from the other side.
     */
    protected void fixMappingProperty(Resolver resolver, BuildContext ctx) {
		assert (type != null);
		if (mappedByExpression != null) {
			// A mappedBy property must be declared mutable; otherwise an error is reported.
			if (! isMutable()) {
                ctx.error(location, "mutability is meaningless on mappedBy properties");
			}
			if (!type.getLeafType().isPersistentEntity()) {
                ctx.error(location, "only properties typed as persistent entities can specify a mappedBy property");
			} else {
				// The cast holds because the leaf type was just confirmed to be a persistent
				// entity.
				final Entity targetEntity = (Entity) type.getLeafType();
				final Property candidate = targetEntity.getProperty(mappedByExpression);
				if (candidate == null) {
					ctx.error(location, "mapping property \"{0}\" not found on type \"{1}\"",
							this.mappedByExpression, this.typeExpression);
				} else {
					// The candidate may not be typed yet, so it is typed on demand inside the
					// target entity's scope. The push and pop must stay paired so the resolver's
					// scope stack is unchanged afterwards.
					if (!candidate.termsTyped()) {
						resolver.pushTypeScope(targetEntity);
						candidate.typeTerms(resolver, ctx);
						resolver.popScope();
					}
					if (candidate.termsTyped()) {

						// The candidate must point back at the entity currently being resolved;
						// otherwise it is not the other side of this association.
						if (candidate.isData() && resolver.getAmbientEntity().equals(candidate.getType().getLeafType())) {
							// Chains are rejected: the owning side must not itself use mappedBy.
							if (((DataProperty) candidate).getMappedByExpression() != null) {
								ctx.error(location, "mapped property must not be mappedBy another mapped property");
							} else {
								final DataProperty mappingProp =
                                    (DataProperty) candidate;
                                final AssociationCardinality mappedCardinality =
                                    mappingProp.getAssociationCardinality();

                                // The owning side of the bidirectional relationship can not have a cardinality
                                // of one-to-many because that is the non-owning side.
                                if (mappedCardinality == AssociationCardinality.ONE_TO_MANY) {
                                    ctx.error(location,
                                             "the owning side of a bidirectional association cannot have cardinality one-to-many");
                                } else if (type.isCollectionType() && (mappedCardinality == AssociationCardinality.ONE_TO_ONE)) {
                                    ctx.error(location,
                                             "mapped property cannot be a collection if its " +
                                                 "mappedBy property cardinality attribute is one-to-one");
                                } else if (!type.isCollectionType() &&
                                    (
                                        mappedCardinality == AssociationCardinality.MANY_TO_ONE
                                            || mappedCardinality == AssociationCardinality.MANY_TO_MANY)) {
                                    ctx.error(location,
                                             "mapped property must be a collection if its mappedBy property " +
                                                 "cardinality attribute is many-to-one or many-to-many");
                                } else {
                                    // Determine cardinality based on the cardinality attribute specified on
                                    // the mappedBy property.
                                    if (AssociationCardinality.ONE_TO_MANY == mappedCardinality) {
                                        cardinality = AssociationCardinality.MANY_TO_ONE;
                                    } else if (AssociationCardinality.MANY_TO_ONE ==
                                        mappedCardinality) {
                                        cardinality = AssociationCardinality.ONE_TO_MANY;
                                    } else {
                                        cardinality = mappedCardinality;
                                    }

                                    mappingProperty = mappingProp;
                                }
                            }
                        } else {
                            ctx.error(location,
                                     "mappedBy property must be a data property and its type " +
                                         "must be the parent entity of the mapped property");
                        }
                    }
				}
			}
		}
	}

    /**
     * Always returns true. Core resolution completes only when this property's guard is satisfied
     * and, if a style exists, that style's guards also pass.
     */
    @Override public boolean checkGuards(Resolver resolver, BuildContext ctx) {
		assert termsTyped();
        if (ctx.isDebug()) {
            ctx.debug(location, "*** DataPropertyImpl(\"{0}\").checkGuards ***", name);
        }

        if (resolver.checkGuardSatisfaction(ctx, null, guardTerm)
            && (style == null || this.style.checkGuards(resolver, ctx))) {
            completeCoreResolution(resolver);
		}
        return true;
    }

    @Override public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}
        return equalsHelper((DataPropertyImpl) o, true, true);
	}

    @Override public boolean unresolvedEquals(Declaration d) {
		if (this == d) {
			return true;
		}
		if (d == null || this.getClass() != d.getClass()) {
			return false;
		}
        return equalsHelper((DataPropertyImpl) d, false, true);
	}

    @Override public boolean equalsModuloTermsAndStyles(Property p) {
			if (this == p) {
				return true;
			}
			if (p == null || getClass() != p.getClass()) {
				return false;
			}
        return equalsHelper((DataPropertyImpl) p, true, false);
		}

    /**
     * includeResolution compares build state, resolved type, mapping property and effective
     * cardinality. includeTerms compares the guard term and styles. equals uses both,
     * unresolvedEquals only terms, and equalsModuloTermsAndStyles only resolution.
     */
    protected boolean equalsHelper(DataPropertyImpl o, boolean includeResolution, boolean includeTerms) {
		if (includeResolution) {
			if (buildState != o.buildState) {
				return false;
			}
			// Guard terms are compared only when resolution is also included, because this test
			// sits inside the includeResolution block.
			if (includeTerms && (guardTerm != null ? !guardTerm.equals(o.guardTerm): o.guardTerm != null)) {
				return false;
			}
			if (type != null ? !type.equals(o.type) : o.type != null) {
				return false;
			}
			if (mappingProperty != null ? !mappingProperty.equals(o.mappingProperty) : o.mappingProperty != null) {
				return false;
			}
			// The enum constants are compared by identity, which is sufficient for enum values.
			if (cardinality != null ? cardinality != o.cardinality : o.cardinality != null) {
				return false;
			}
		}
		if (!name.equals(o.name)) {
			return false;
		}
		if (!typeExpression.equals(o.typeExpression)) {
			return false;
		}
		if (mappedByExpression != null ? !mappedByExpression.equals(o.mappedByExpression) : o.mappedByExpression != null) {
			return false;
		}
		if (optional != o.optional) {
			return false;
		}
		if (mutable != o.mutable) {
			return false;
		}
		if (cardinalityExpression != o.cardinalityExpression) {
			return false;
		}
		if (length != o.length) {
			return false;
		}
		if (includeTerms && !areStylesEqual(o)) {
			return false;
		}
		return true;
	}

	/**
	 * Combines the fields with a multiplier of 29. It uses the effective cardinality rather than
	 * the declared one, and the style name rather than the style contents.
	 */
	@Override public int hashCode() {
		int result = name.hashCode();
		result = 29 * result + typeExpression.hashCode();
		result = 29 * result + (mappedByExpression != null ? mappedByExpression.hashCode() : 0);
		result = 29 * result + (optional ? 1 : 0);
		result = 29 * result + (mutable ? 1 : 0);
		result = 29 * result + (cardinality != null ? cardinality.hashCode() : 0);
		result = 29 * result + length;
        result = 29 * result + (styleName != null ? styleName.hashCode() : 0);
		return result;
	}

    /**
     * Returns null for non-entity types and for cases where validation left the cardinality unset,
     * even after typing succeeds.
     */
    @Override public AssociationCardinality getAssociationCardinality() {
		if (!termsTyped()) {
			throw new IllegalStateException("terms not yet typed");
		}
		return cardinality;
	}

    /**
     * Unlike getAssociationCardinality, this has no state check because it only returns the
     * declared attribute.
     */
    @Override public DataProperty.AssociationCardinality getCardinalityExpression() {
        return cardinalityExpression;
    }
}
