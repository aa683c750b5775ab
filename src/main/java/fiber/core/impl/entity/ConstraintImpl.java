/*
 * Constraint child: a derived property whose type is always boolean. Visitors and annotation
 * validators are sent to their constraint hooks, and its style is left without edit or display
 * masks after it is built.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.EntityChildVisitor;
import fiber.core.api.scope.Resolver;

/**
 * A basic Constraint implementation
 */
public class ConstraintImpl extends DerivedPropertyImpl implements Constraint {

    public static final String AdobePatentID_B933 = "ExampleCorpPatentID=\"B933\"";

    public ConstraintImpl(Location location, String name, String valueExpression, String styleName) {
        // constraints always have the type boolean
        super(location, name, "boolean", valueExpression, styleName);
    }

    public Object accept(EntityChildVisitor visitor) {
        return visitor.visitConstraint(this);
    }

    @Override
    public boolean isConstraint() {
        return true;
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator v) {
        return v.visitConstraint(this);
    }

    public boolean buildStructure(Resolver resolver, BuildContext context) {                
        boolean success = super.buildStructure(resolver, context);
        // constraints should never have editmasks and display masks.
        if( style != null ) {            
            // The masks are cleared after the parent build has set the style, so later collection
            // of style expression references skips the mask terms, which it does only when a mask
            // is non-null.
            style.setDisplayMask(null); style.setEditMask(null);
        }
        return success;
    }
}
