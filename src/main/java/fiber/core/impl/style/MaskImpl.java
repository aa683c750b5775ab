/*
 * Checks a picture mask against the type of the resolver's ambient style validation property,
 * using PictureFmt. A mask is created already STRUCTURE_BUILT, so parseTerms can run directly and
 * wrap the mask string in a constant term. typeTerms then takes a numeric, string or date branch.
 * The date branch records in maskDataType whether the mask is a date, time or date-time picture,
 * and getMaskDataType reads it. If the PictureFmt classes are missing at run time, only a debug
 * message is logged and typing still succeeds.
 */
package fiber.core.impl.style;

import com.adobe.xfa.ut.PictureFmt;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.style.Mask;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.impl.DeclarationState;
import fiber.core.impl.type.base.DateTypeImpl;
import fiber.core.impl.type.base.StringTypeImpl;
import fiber.core.util.EqualityUtil;

public class MaskImpl extends AbstractStyleChild implements Mask
{
    /**
     * The kind of date picture found by internalTypeDateTerms; it stays null unless the date
     * branch ran.
     */
    public enum MaskDataType
    {
        DATE,
        TIME,
        DATETIME
    };

    private static final String NO_XFA_JAR_ERROR = "a version of adobe-xfa.jar is required to properly parse masks";

    protected final String mask;
    protected Term maskTerm;
    private MaskDataType maskDataType;

    /**
     * Compared literally against "edit-mask" and "display-mask". equals and unresolvedEquals call
     * maskType.equals, so it must be non-null.
     */
    protected final String maskType;

    public MaskImpl (final Location location, final String mask, final String maskType)
    {
        super (location);
        this.mask = mask;
        this.maskType = maskType;

        buildState = DeclarationState.STRUCTURE_BUILT;
    }

    @Override
    public boolean parseTerms (final Resolver resolver, final BuildContext context)
    {
        assert structureBuilt ();

        context.pushErrorCount ();

        maskTerm = resolver.getTermFactory ().newStringConstant (location, mask);

        if (context.popErrorCount () == 0)
        {
            buildState = DeclarationState.TERMS_PARSED;
        }

        return termsParsed ();
    }

    @Override
    public boolean typeTerms (final Resolver resolver, final BuildContext context)
    {
        assert termsParsed ();

        context.pushErrorCount ();

        // The property's type is read only once its terms are typed. Otherwise the mask reports an
        // error and returns early, popping the error count first.
        Type propertyType = resolver.getAmbientStyleValidationProperty ().termsTyped ()
                ? resolver.getAmbientStyleValidationProperty ().getType () : null;

        if (propertyType == null)
        {
            context.error (location, "error typing mask terms for untyped property \"{0}\"", resolver.getAmbientStyleValidationProperty ().getName ());
            context.popErrorCount ();
            return false;
        }

        if (propertyType.isNumericType ())
        {
            try
            {
                // An invalid numeric picture always fails. A valid picture that is not a plain
                // numeric picture fails only for "edit-mask", so a display mask passes in that
                // case.
                if (!PictureFmt.isNumericPictureValid (mask) || (!PictureFmt.isNumericPicture (mask) && "edit-mask".equals (maskType)))
                {
                    context.error (location, "{0} \"{1}\" applied to property \"{2}\" is not a valid numeric mask", maskType,
                            mask, resolver.getAmbientStyleValidationProperty ().getName ());
                }
            }
            catch (NoClassDefFoundError e)
            {
                // A missing PictureFmt class is logged as debug, not as an error, so the error
                // count stays zero and the state still advances.
                context.debug (location, NO_XFA_JAR_ERROR);
            }
        }
        else if (propertyType.isSubtypeOf (StringTypeImpl.getInstance ()))
        {
            try
            {
                // String properties need a valid text picture; an edit mask must also be a plain
                // text picture.
                if (!PictureFmt.isTextPictureValid (mask) || (!PictureFmt.isTextPicture (mask)
                        && "edit-mask".equals (maskType)))
                {
                    context.error (location, "{0} \"{1}\" applied to property \"{2}\" is not a valid string mask", maskType,
                            mask, resolver.getAmbientStyleValidationProperty ().getName ());
                }
            }
            catch (NoClassDefFoundError e)
            {
                context.debug (location, NO_XFA_JAR_ERROR);
            }
        }
        else if (propertyType.equals (DateTypeImpl.getInstance ()))
        {
            // Date properties are matched by equals against the date type instance, not by a
            // subtype check as strings are.
            internalTypeDateTerms (resolver, context);
        }
        else
        {
            // Any other property type fails typing.
            context.error (location, "masks may only be applied to numeric, string, and date typed");
        }

        if (context.popErrorCount () == 0)
        {
            buildState = DeclarationState.TERMS_TYPED;
        }

        return termsTyped ();
    }

    private void internalTypeDateTerms (final Resolver resolver, final BuildContext context)
    {
        StringBuilder datePart = new StringBuilder ();
        StringBuilder timePart = new StringBuilder ();
        // DATETIME is the default. It stays only when the mask is a valid date-time picture that
        // isDateTimePicture accepts; that call fills datePart and timePart.
        maskDataType = MaskDataType.DATETIME;

        try
        {
            if (!PictureFmt.isDateTimePictureValid (mask))
            {
                // Date is tried before time, so a mask valid as both becomes DATE. Each kind needs
                // a valid picture that is either plain of that kind or used as a display mask; if
                // neither matches, a date-mask error is reported.
                if (PictureFmt.isDatePictureValid (mask) && (PictureFmt.isDatePicture (mask) || "display-mask".equals (maskType)))
                {
                    maskDataType = MaskDataType.DATE;
                }
                else if (PictureFmt.isTimePictureValid (mask) && (PictureFmt.isTimePicture (mask) || "display-mask".equals (maskType)))
                {
                    maskDataType = MaskDataType.TIME;
                }
                else
                {
                    context.error (location, "{0} \"{1}\" applied to property \"{2}\" is not a valid date mask", maskType, mask,
                            resolver.getAmbientStyleValidationProperty ().getName ());
                }
            }
            // this mask is a valid date time mask so check it against the timestamp formats
            else if (!PictureFmt.isDateTimePicture (mask, datePart, timePart))
            {
                if (PictureFmt.isDatePictureValid (mask) && (PictureFmt.isDatePicture (mask) || "display-mask".equals (maskType)))
                {
                    maskDataType = MaskDataType.DATE;
                }
                else if (PictureFmt.isTimePictureValid (mask) && (PictureFmt.isTimePicture (mask) || "display-mask".equals (maskType)))
                {
                    maskDataType = MaskDataType.TIME;
                }
                else
                {
                    context.error (location, "{0} \"{1}\" applied to property \"{2}\" is not a valid date mask", maskType, mask,
                            resolver.getAmbientStyleValidationProperty ().getName ());
                }
            }
        }
        catch (NoClassDefFoundError e)
        {
            context.debug (location, NO_XFA_JAR_ERROR);
        }
    }

    @Override
    public void unresolve ()
    {
        // Only the term is cleared; maskDataType keeps its last value.
        maskTerm = null;
        buildState = DeclarationState.UNRESOLVED;
    }

    public boolean unresolvedEquals (final Declaration declaration)
    {
        if (this == declaration)
        {
            return true;
        }

        if (declaration == null || getClass () != declaration.getClass ())
        {
            return false;
        }

        MaskImpl otherMask = (MaskImpl)declaration;

        // unresolvedEquals compares maskType and the raw mask only.
        if (!maskType.equals (otherMask.maskType))
            return false;
        if (!EqualityUtil.areEquivalent (mask, otherMask.mask))
            return false;

        return true;
    }

    public Term getMaskTerm ()
    {
        return maskTerm;
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator (final AnnotationValidator validator)
    {
        return validator.visitMask (this); 
    }

    @Override
    public boolean isMask ()
    {
        return true;
    }

    public String getMaskType ()
    {
        return maskType;
    }

    public String getMask ()
    {
        return mask;
    }

    public void setMaskTerm (final Term term)
    {
        maskTerm = term;
    }

    @Override
    public boolean equals (final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null || getClass () != obj.getClass ())
        {
            return false;
        }

        MaskImpl otherMask = (MaskImpl)obj;

        // Masks of different type or build state are never equal. Once terms are parsed, maskTerm
        // is compared; before that, the raw mask string is compared.
        if (!maskType.equals (otherMask.maskType))
            return false;
        if (buildState != otherMask.buildState)
        {
            return false;
        }

        if (termsParsed ())
        {
            if (!EqualityUtil.areEquivalent (maskTerm, otherMask.maskTerm))
                return false;
        }
        else
        {
            if (!EqualityUtil.areEquivalent (mask, otherMask.mask))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode ()
    {
        // The hash uses only the mask string, which must be non-null here.
        return mask.hashCode ();
    }

    public Mask copyStructure ()
    {
        // The constructor sets the copy to STRUCTURE_BUILT whatever the source's state, and
        // neither maskTerm nor maskDataType is carried over.
        MaskImpl newMask = new MaskImpl (location, mask, maskType);

        // The copy shares the same annotations reference.
        newMask.annotations = annotations;

        return newMask;
    }

    public MaskDataType getMaskDataType ()
    {
        return maskDataType;
    }
}
