/*
 * Resolves names and builds terms against a model. It owns a scope stack seeded with the global
 * scope and an expression parser that reads that same stack, so the push*Scope and popScope calls
 * decide which names parsed text can see. Each push has to be paired with a popScope, as
 * buildEntityTerm does. Terms are parsed and then typed with calculateType, and guard checks go to
 * a checker that calls back into this resolver.
 */
package fiber.core.impl.scope;

import fiber.core.api.BuildContext;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.parse.ExpressionParser;
import fiber.core.api.scope.Resolver;
import fiber.core.api.scope.Scope;
import fiber.core.api.scope.ScopeStack;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.impl.parse.ExpressionParserImpl;
import fiber.core.impl.term.GuardSatisfactionChecker;

public class ResolverImpl implements Resolver {
    protected final Model model;
    protected final ScopeStack scopeStack;
    protected final ExpressionParser expressionParser;
    protected final GuardSatisfactionChecker guardSatisfactionChecker;
    
    public ResolverImpl(Model model) {
        this.model = model;
        scopeStack = new ScopeStackImpl(new GlobalScopeImpl(model));
        expressionParser = new ExpressionParserImpl(model.getTermFactory(), scopeStack);
        // Passing this resolver lets the checker reach the model and these resolving methods.
        guardSatisfactionChecker = new GuardSatisfactionChecker(this);
    }

    @Override
    public Model getModel() {
        return model;
    }
    
    public BaseTypes getBaseTypes() {
        return model.getBaseTypes();
    }

    @Override
    public DefinitionFactory getDefinitionFactory() {
        return model.getDefinitionFactory();
    }

    @Override
    public TermFactory getTermFactory() {
        return model.getTermFactory();
    }

    @Override
    public void pushTypeScope(Type type) {
        // Variant cases get a VariantCaseScopeImpl, whose lookups all return null. Any other type
        // gets a TypeScopeImpl, which resolves entity properties and methods.
        if (type instanceof VariantCase) {
            scopeStack.pushScope(new VariantCaseScopeImpl((VariantCase)type));
        }
        else {
            scopeStack.pushScope(new TypeScopeImpl(type));
        }
    }
    
    @Override
    public void pushStyleValidationScope(Property property) {
        // The ambient entity is read before the push, since StyleValidationScopeImpl is blocking
        // and takes the current top scope off the stack. With no ambient entity the scope gets
        // null, and its "value" name then resolves to nothing.
        scopeStack.pushScope(new StyleValidationScopeImpl(property, scopeStack.getAmbientType() == null ? null : getAmbientEntity()));
    }
    
    @Override
    public void pushFunctionScope(FunctionType functionType) {
        scopeStack.pushScope(new FunctionScopeImpl(functionType));
    }

    @Override
    public Scope popScope() {
        return scopeStack.popScope();
    }
    
    @Override
    public Type resolveTypeExpression(String type, Location location, BuildContext buildContext) {
        return expressionParser.parseTypeExpression(type, location, buildContext);
    }
    
    @Override
    public Term parseTerm(String termString, Location location, BuildContext buildContext) {
        return expressionParser.parseValueExpression(termString, location, buildContext);
    }

    @Override
    public Term buildTerm(String termString, Location location, BuildContext buildContext) {
        // A null parse result skips type calculation and also gives null.
        Term term = parseTerm(termString, location, buildContext);
        
        // Calculate type, return null if type calculation fails
        if (term != null && term.calculateType(this, buildContext)) {
            return term;
        }
        return null;
    }
    
    @Override
    public Term buildEntityTerm(String termString, Location location, Entity entity, BuildContext buildContext) {
        // The entity becomes the ambient type, so its properties and methods resolve as implicit
        // this references. The scope is popped after building whether or not the term is null.
        pushTypeScope(entity);
        Term term = buildTerm(termString, location, buildContext);
        popScope();
        return term;
    }

    @Override
    public boolean checkGuardSatisfaction(BuildContext buildContext, Term guard, Term toCheck) {
        // A null term is treated as satisfying any guard, and the checker is not called.
        return toCheck == null || guardSatisfactionChecker.check(buildContext, guard, toCheck);
    }
    
    @Override
    public Entity getAmbientEntity() {
        Type type = scopeStack.getAmbientType();
        // Only entity types count; a non-entity ambient type gives null.
        return type != null && type.isEntity() ? (Entity) type : null;
    }

    @Override
    public Property getAmbientStyleValidationProperty() {
        return scopeStack.getAmbientStyleValidationProperty();
    }

}
