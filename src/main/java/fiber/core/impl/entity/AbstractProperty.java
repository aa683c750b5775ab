/*
 * Base class for properties that own an ordered list of children and an optional style. The style
 * can come from a named model style or from a single style child. buildStructure resolves the
 * style, parseStyleTerms parses its terms, and once core resolution is done two methods gather the
 * property roots and property references used by the style's validations, messages and masks,
 * memoized in the shared cache. Any change to the children calls unresolve, which also discards
 * the style, so the build steps must run again.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.PropertyChild;
import fiber.core.api.scope.Resolver;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.impl.term.PropertyReferenceCollector;
import fiber.core.impl.term.PropertyRootCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Abstract base for properties
 */
public abstract class AbstractProperty extends AbstractEntityChild implements Property {

    /**
     * Ordered child list. Every successful insert or removal through the methods below also
     * unresolves the property.
     */
    protected final ArrayList<PropertyChild> childList;

    protected final String name;

    protected final String styleName;

    /**
     * Resolved style. buildStructure sets it from styleName or from a style child, and unresolve
     * resets it to null.
     */
    protected Style style;
    
    /**
     * Starts true in the constructor. Only setRequiresCoreResolution changes it.
     */
    protected boolean requiresCoreResolution;

    // constructor
    public AbstractProperty(Location location, String name, String styleName) {
        super(location);
        // don't keep an empty string as style name
        if ((styleName != null) && (styleName.trim().equals("")))
            styleName = null;

        // A blank name such as "  " was turned into null just above, so null stands for both "no
        // name" and "blank name".
        this.styleName = styleName;
        this.name = name;
        // create child list
        childList = new ArrayList<PropertyChild>();
        requiresCoreResolution = true;
    }

    public Style getStyle() {
        if (!termsParsed())            
            throw new IllegalStateException("terms not yet parsed");

        return style;
    }

    /**
     * Returns false if the named style is missing or any style child fails, but it keeps going
     * after each error so that all problems are reported in one pass.
     */
    public boolean buildStructure(Resolver resolver, BuildContext context) {
        boolean success = true;
        Style style = null;
        if (styleName != null) {
            style = resolver.getModel().getStyle(styleName);
            if (style == null) {
                context.error(location, "\"{0}\" is not a valid style", styleName);
                success = false;
            }
            else {                
                // The named style is built first. What this property keeps is the
                // copyStructure(isData()) result, not the model's style object.
                style.buildStructure(resolver, context);
                this.style = style.copyStructure(isData());
            }
        }
        
        // Style children are handled after the named style. A child alongside a styleName, or a
        // second style child, reports an error, yet the child is still built and, on success,
        // replaces this.style while the method returns false.
        for (PropertyChild child : childList) {
            if (child.isStyle()) {
                if (styleName != null) {
                    // had style attribute syntax only
                    context.error(location, "A property may not specify both a style attribute and a style child");
                    success = false;
                }
                else if (this.style != null) {
                    // at this point, we may not have more than one style child!!
                    context.error(location, "Multiple styles specified for property \"{0}\"", name);
                    success = false;
                }
                Style styleChild = ((Style)child).copyStructure(true);
                
                // descend into style / scope
                resolver.pushStyleValidationScope(this);
                // The child is built inside a style-validation scope pushed for this property.
                // Calling popScope afterwards keeps the resolver's scope stack balanced whether
                // the build succeeds or not.
                if (styleChild.buildStructure(resolver, context))
                    this.style = styleChild;
                else 
                    success = false;                    
                resolver.popScope();
            }
        }
        return success;
    }
        
    /**
     * With no style there is nothing to parse, so the method reports success.
     */
    protected boolean parseStyleTerms(Resolver resolver, BuildContext context) {
        if (style == null)
            return true;

        // Error counts are nested, so only errors reported between this push and the matching pop
        // decide the result. For example, two errors from validation terms give a count of 2, and
        // the method returns false.
        context.pushErrorCount();
        // descend into style / scope
        resolver.pushStyleValidationScope(this);
        style.parseValidationTerms(resolver, context);
        // TODO:  should we pop here and push again???
        resolver.popScope();

        // The general style terms are parsed after the scope is popped, so they resolve in the
        // property's outer scope, unlike the validation terms.
        style.parseTerms(resolver, context);
        
        return context.popErrorCount() == 0;
    }

    public PropertyChild addChild(PropertyChild child) {
        return addChildAtPosition(childList.size(), child);
    }

    /**
     * Valid positions run from 0 to size inclusive, where size appends. Any other position returns
     * null and leaves both the list and the resolution state untouched. Otherwise unresolve runs
     * before the insert.
     */
    public PropertyChild addChildAtPosition(int pos, PropertyChild child) {
        if ((pos < 0) || (pos > childList.size()))
            return null;
        unresolve();
        childList.add(pos, child);
        return child;

    }

    public List<PropertyChild> getChildList() {
        return childList;
    }

    /**
     * Valid positions run from 0 to size-1, for example 0 to 2 with three children. Out-of-range
     * positions return null without unresolving.
     */
    public PropertyChild removeChildByPosition(int position) {
        if ((position < 0) || (position >= childList.size()))
            return null;
        PropertyChild ret = childList.remove(position);
        if (ret != null)
            unresolve();
        return ret;
    }

    public String getName() {
        return name;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /**
    * A helper method to determine if the style information of
    * two properties are different. This is used for deciding
    * whether to include the style information of the derived
    * property when comparing two DataModels
    *
    * @param property to be compared with "this"
    * @return Returns whether the style of the two properties are the same
    */
    public boolean areStylesEqual(AbstractProperty property) {
        // Do the style names match?
        boolean stylesAreDifferent = true;
        // The style names count as equal only when both are non-null and equal, and in that case
        // the method returns true without comparing style objects. Otherwise it compares the
        // objects: both present but unequal gives false, exactly one null gives false, and both
        // null gives true. For example, names "a" and "b" with no style objects are still equal.
        if( this.styleName != null && property.styleName != null ) {
            if( this.styleName.equals(property.styleName) )
                stylesAreDifferent = false;
        }

        // If the style names don't match, then we definitely need to check the
        // style objects. Note that with the dotStyles, we can have a case where the style
        // name is null but the style object itself is not
        if( stylesAreDifferent
            && this.style != null && property.style != null ) {
            if( !this.style.equals(property.style) )
                return false;
        }

        // Has one become a dotStyle while the other thinks it's not?
        if( stylesAreDifferent && this.style != null && property.style == null )
            return false;

        if( stylesAreDifferent && this.style == null && property.style != null )
            return false;

        return true;
    }
    
    public void setRequiresCoreResolution(boolean requiresCoreResolution){
        this.requiresCoreResolution = requiresCoreResolution;
    }
    
    public boolean requiresCoreResolution(){
        return this.requiresCoreResolution;
    }

    /**
     * Requires core resolution and returns an empty set when there is no style. The LinkedHashSet
     * keeps the order in which roots are first seen and drops duplicates gathered from several
     * terms.
     */
    public Collection<Property> getStyleExpressionReferences() {
        if (!coreResolutionComplete())
            throw new IllegalStateException("not resolved");

        if (style == null)
            return Collections.emptySet();
            
        String key = "stylePropertyRoots";
        Collection<Property> propertyRoots = (Collection<Property>)cachedCollections.get(key);
        if (propertyRoots == null) {
            propertyRoots = new LinkedHashSet<Property>();
            for (Validation v : style.getValidations()) {
                // A validation with no term counts this property itself as a root. Otherwise the
                // roots of its validation term are added.
                if (v.getValidationTerm() == null)
                    propertyRoots.add(this);
                else
                    propertyRoots.addAll((new PropertyRootCollector()).collect(v.getValidationTerm()));
                    
                if (v.getTokensTerm() != null)
                    propertyRoots.addAll((new PropertyRootCollector()).collect(v.getTokensTerm()));
                if (v.getKeyTerm() != null)
                    propertyRoots.addAll((new PropertyRootCollector()).collect(v.getKeyTerm()));
                if (v.getBundleTerm() != null)
                    propertyRoots.addAll((new PropertyRootCollector()).collect(v.getBundleTerm()));
                if (v.getTextTerm() != null)
                    propertyRoots.addAll((new PropertyRootCollector()).collect(v.getTextTerm()));                    
            }
            
            for (LocalizeableStyleMessage lsm : style.getMessageAspects().values()) {
                if (lsm.getTokensTerm() != null)
                    propertyRoots.addAll((new PropertyRootCollector()).collect(lsm.getTokensTerm()));            
                if (lsm.getKeyTerm() != null)
                    propertyRoots.addAll((new PropertyRootCollector()).collect(lsm.getKeyTerm()));            
                if (lsm.getBundleTerm() != null)
                    propertyRoots.addAll((new PropertyRootCollector()).collect(lsm.getBundleTerm()));            
                if (lsm.getTextTerm() != null)
                    propertyRoots.addAll((new PropertyRootCollector()).collect(lsm.getTextTerm()));            
            }
            
            if (style.getEditMask() != null)
                propertyRoots.addAll((new PropertyRootCollector()).collect(style.getEditMask().getMaskTerm()));
            
            if (style.getDisplayMask() != null)
                propertyRoots.addAll((new PropertyRootCollector()).collect(style.getDisplayMask().getMaskTerm()));
            
            // Stored under a literal key, so later calls find the same set in the identity map
            // until unresolve clears it.
            cachedCollections.put(key, propertyRoots);
        }
        return propertyRoots;                                 
    }

    /**
     * Same walk as getStyleExpressionReferences, but it collects property references instead of
     * roots and stores them under its own key.
     */
    public Collection<PropertyReference> getStyleExpressionPropertyReferences() {
        if (!coreResolutionComplete())
            throw new IllegalStateException("not resolved");

        if (style == null)
            return Collections.emptySet();
            
        String key = "stylePropertyReferences";
        Collection<PropertyReference> propertyReferences = (Collection<PropertyReference>)cachedCollections.get(key);
        if (propertyReferences == null) {
            propertyReferences = new LinkedHashSet<PropertyReference>();
            for (Validation v : style.getValidations()) {
                // Unlike the roots method, a validation without a term adds nothing here.
                if (v.getValidationTerm() != null)
                    propertyReferences.addAll((new PropertyReferenceCollector()).collect(v.getValidationTerm()));
                if (v.getTokensTerm() != null)                
                    propertyReferences.addAll((new PropertyReferenceCollector()).collect(v.getTokensTerm()));
                if (v.getKeyTerm() != null)
                    propertyReferences.addAll((new PropertyReferenceCollector()).collect(v.getKeyTerm()));
                if (v.getBundleTerm() != null)
                    propertyReferences.addAll((new PropertyReferenceCollector()).collect(v.getBundleTerm()));
                if (v.getTextTerm() != null)
                    propertyReferences.addAll((new PropertyReferenceCollector()).collect(v.getTextTerm()));                    
            }
            
            for (LocalizeableStyleMessage lsm : style.getMessageAspects().values()) {
                if (lsm.getTokensTerm() != null)
                    propertyReferences.addAll((new PropertyReferenceCollector()).collect(lsm.getTokensTerm()));            
                if (lsm.getKeyTerm() != null)
                    propertyReferences.addAll((new PropertyReferenceCollector()).collect(lsm.getKeyTerm()));            
                if (lsm.getBundleTerm() != null)
                    propertyReferences.addAll((new PropertyReferenceCollector()).collect(lsm.getBundleTerm()));            
                if (lsm.getTextTerm() != null)
                    propertyReferences.addAll((new PropertyReferenceCollector()).collect(lsm.getTextTerm()));            
            }
            
            if (style.getEditMask() != null)
                propertyReferences.addAll((new PropertyReferenceCollector()).collect(style.getEditMask().getMaskTerm()));
            
            if (style.getDisplayMask() != null)
                propertyReferences.addAll((new PropertyReferenceCollector()).collect(style.getDisplayMask().getMaskTerm()));
            
            cachedCollections.put(key, propertyReferences);
        }
        return propertyReferences;                                 
    }
    
    /**
     * After the base reset, the style is unresolved and dropped. buildStructure recreates it from
     * styleName or a style child.
     */
    public void unresolve() {
        super.unresolve();
        if (style != null) {
            style.unresolve();
            style = null;
        }
    }
}
