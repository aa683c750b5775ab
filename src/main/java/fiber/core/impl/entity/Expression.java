package fiber.core.impl.entity;

import fiber.core.api.Location;
import fiber.core.api.entity.PropertyChild;

/**
 * An unparsed expression, together with its source location, appearing as a property child.
 */
public class Expression implements PropertyChild {

    /**
     * Both fields are final and set only by the constructor.
     */
    protected final Location location;
    protected final String expression;

    /**
     * Creates an expression.
     * @param location the location of this declaration in the source definition document
     * @param expression the expression text
     */
    public Expression(Location location, String expression) {
        this.location = location;
        this.expression = expression;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isExpression() {
        return true;
    }


    public boolean isStyle() {
        return false;
    }

    
    public String getExpression() {
        return expression;
    }

}
