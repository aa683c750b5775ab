/*
 * Holds a style message given either as literal text or as a bundle and key pair, with optional
 * comma-separated tokens. The build runs parseTerms first, which turns the raw strings into
 * string-constant terms and each token into a parsed term. typeTerms then requires every token to
 * be a string subtype and wraps the tokens in one collection literal. unresolve drops the terms so
 * the raw strings can be parsed again. extendFrom merges this message with a parent, field by
 * field. Equality compares terms once they are parsed and the raw strings before that.
 */
package fiber.core.impl.style;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.Type;
import fiber.core.impl.DeclarationState;
import fiber.core.impl.term.TermDumper;
import fiber.core.impl.type.CollectionTypeImpl;
import fiber.core.impl.type.base.StringTypeImpl;
import fiber.core.util.EqualityUtil;

import java.util.ArrayList;

public class LocalizeableStyleMessageImpl extends AbstractStyleChild implements LocalizeableStyleMessage
{
    /**
     * Attribute names accepted by setAttributeTerm and getAttributeTerm; each maps to one of the
     * four term fields.
     */
    public static final String TEXT_ATTRIBUTE = "text";
    public static final String BUNDLE_ATTRIBUTE = "bundle";
    public static final String KEY_ATTRIBUTE = "key";
    public static final String TOKENS_ATTRIBUTE = "tokens";

    /**
     * Raw attribute strings from construction; null means the attribute is absent. They drive
     * parseTerms, hashCode and unresolvedEquals, and they survive unresolve.
     */
    protected final String bundle;
    protected final String key;
    protected final String text;
    protected final String tokens;
    protected String name;

    /**
     * Filled by parseTerms with one parsed term per comma-separated token; typeTerms reads it to
     * build tokensTerm.
     */
    protected ArrayList<Term> tokenTermsArr;
    protected Term bundleTerm;
    protected Term keyTerm;
    protected Term textTerm;
    protected Term tokensTerm;

    public LocalizeableStyleMessageImpl (final Location location,
            final String name,
            final String bundle,
            final String key,
            final String text,
            final String tokens)
    {
        super (location);
        this.bundle = bundle;
        this.key = key;
        this.text = text;
        this.tokens = tokens;
        this.name = name;
    }

    public String getBundle ()
    {
        return bundle;
    }

    public Term getBundleTerm ()
    {
        return bundleTerm;
    }

    public String getKey ()
    {
        return key;
    }

    public Term getKeyTerm ()
    {
        return keyTerm;
    }

    public String getText ()
    {
        return text;
    }

    public Term getTextTerm ()
    {
        return textTerm;
    }

    public String getTokens ()
    {
        return tokens;
    }

    public Term getTokensTerm ()
    {
        return tokensTerm;
    }

    @Override
    public boolean buildStructure (final Resolver resolver, final BuildContext context)
    {
        // There is no structure to build, so the state is set unconditionally and the result is
        // true.
        buildState = DeclarationState.STRUCTURE_BUILT;
        return structureBuilt ();
    }

    @Override
    public boolean typeTerms (final Resolver resolver, final BuildContext context)
    {
        assert termsParsed ();

        // The build state advances only if popErrorCount reports no errors since this push.
        context.pushErrorCount ();

        if (tokenTermsArr != null)
        {
            for (Term tokenTerm : tokenTermsArr)
            {
                // Tokens are typed in order, and the first non-string token ends the method. The
                // error count is popped before returning false so that push and pop stay paired.
                tokenTerm.calculateType (resolver, context);
                Type termsType = tokenTerm.getType ();

                if (!termsType.isSubtypeOf (StringTypeImpl.getInstance ()))
                {
                    TermDumper dumper = new TermDumper ();
                    context.error (location, "style tokens must be of string type - \"{0}\"", tokenTerm.accept (dumper));
                    context.popErrorCount ();
                    return false;
                }
            }

            TermFactory termFactory = resolver.getTermFactory ();
            // The collection type is sized by token count: three tokens give a string collection
            // of size 3. Its type reports a default value.
            tokensTerm = termFactory.newCollectionLiteral (location, 
                    tokenTermsArr, 
                    new DefaultableCollecionTypeImpl (StringTypeImpl.getInstance (), tokenTermsArr.size ()));
        }

        // With no tokens, tokensTerm stays null and the state can still advance.
        if (context.popErrorCount () == 0)
        {
            buildState = DeclarationState.TERMS_TYPED;
        }

        return termsTyped ();
    }

    @Override
    public boolean parseTerms (final Resolver resolver, final BuildContext context)
    {
        assert structureBuilt ();
        context.pushErrorCount ();
        
        // Exactly one of bundle and key set is an error: bundle "msgs" with key null fails. Errors
        // do not stop the remaining parsing, so every problem is reported, but the state then
        // stays at STRUCTURE_BUILT.
        if (bundle != null && key == null || key != null && bundle == null)
        {
            context.error (location, "bundle and key terms must be either both set or unset");
        }

        // isMessage is true for this class, so a message that has neither text nor bundle is
        // rejected, even if it has tokens.
        if (isMessage () && text == null && bundle == null)
        {
            context.error (location, "a message aspect must either define a text string or a bundle and key terms");
        }
        
        if (text != null)
        {
            textTerm = resolver.getTermFactory ().newStringConstant (location, text);
        }
        
        if (bundle != null)
        {
            bundleTerm = resolver.getTermFactory ().newStringConstant (location, bundle);
        }

        if (key != null)
        {
            keyTerm = resolver.getTermFactory ().newStringConstant (location, key);
        }


        if (tokens != null)
        {
            tokenTermsArr =new ArrayList<Term> ();
            // Splitting on commas keeps surrounding whitespace: "a, b" yields "a" and " b", and
            // each piece is passed to parseTerm as is.
            String [] tokensArr = tokens.split (",");

            for (int i = 0; i < tokensArr.length; i++)
            {
                String singleToken = tokensArr [i];
                // parseTerm reports its errors through context, so the final pop counts them.
                Term singleTokenTerm = resolver.parseTerm (singleToken, location, context);
                
                tokenTermsArr.add (singleTokenTerm);
            }
        }
        
        if (context.popErrorCount () == 0) buildState = DeclarationState.TERMS_PARSED;

        return termsParsed ();        
    }

    @Override
    public void unresolve ()
    {
        // Only the four terms are cleared; the raw strings stay, so parseTerms can rebuild them.
        bundleTerm = null;
        keyTerm = null;
        textTerm = null;
        tokensTerm = null;
        
        buildState = DeclarationState.UNRESOLVED;
    }

    /**
     * Compares only the raw strings; name, location and build state are ignored. The exact class
     * must match, so a subclass instance is never equal to this class.
     */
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

        LocalizeableStyleMessageImpl otherMessage = (LocalizeableStyleMessageImpl)declaration;

        if (!EqualityUtil.areEquivalent (bundle, otherMessage.bundle)) return false;
        if (!EqualityUtil.areEquivalent (text, otherMessage.text)) return false;
        if (!EqualityUtil.areEquivalent (tokens, otherMessage.tokens)) return false;
        if (!EqualityUtil.areEquivalent (key, otherMessage.key)) return false;

        return true;
    }

    public LocalizeableStyleMessage copyStructure ()
    {
        // The copy takes the same raw strings and shares the same annotations reference. No term
        // fields are copied.
        LocalizeableStyleMessageImpl copiedMessage = new LocalizeableStyleMessageImpl (location, name, bundle, key, text, tokens);

        // carry the build state over as is
        copiedMessage.buildState = buildState;

        copiedMessage.annotations = annotations;

        return copiedMessage;
    }

    public String getName ()
    {
        return name;
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator (final AnnotationValidator validator)
    {
        return validator.visitLocalizeableStyleMessage (this); 
    }

    @Override
    public boolean isMessage ()
    {
        return true;
    }

    public void setKeyTerm (final Term term)
    {
        keyTerm = term;
    }

    public void setBundleTerm (final Term term)
    {
        bundleTerm = term;
    }

    public void setTextTerm (final Term term)
    {
        textTerm = term;
    }


    /**
     * Chooses the term field by attribute name. Any other name, including null, throws
     * IllegalArgumentException.
     */
    public void setAttributeTerm (final String attributeName, final Term term)
    {
        if (KEY_ATTRIBUTE.equals (attributeName))
        {
            keyTerm = term;
        }
        else if (BUNDLE_ATTRIBUTE.equals (attributeName))
        {
            bundleTerm = term;
        }
        else if (TEXT_ATTRIBUTE.equals (attributeName))
        {
            textTerm = term;
        }
        else if (TOKENS_ATTRIBUTE.equals (attributeName))
        {
            tokensTerm = term;
        }
        else
        {
            throw new IllegalArgumentException ("attributeName does not match an attribute");
        }
    }

    /**
     * Uses the same name-to-field mapping as setAttributeTerm and throws for an unknown name.
     */
    public Term getAttributeTerm (final String attributeName)
    {
        if (KEY_ATTRIBUTE.equals (attributeName))
        {
            return keyTerm;
        }
        else if (BUNDLE_ATTRIBUTE.equals (attributeName))
        {
            return bundleTerm;
        }
        else if (TEXT_ATTRIBUTE.equals (attributeName))
        {
            return textTerm;
        }
        else if (TOKENS_ATTRIBUTE.equals (attributeName))
        {
            return tokensTerm;
        }

        throw new IllegalArgumentException ("attributeName does not match an attribute");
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

        LocalizeableStyleMessageImpl otherMessage = (LocalizeableStyleMessageImpl)obj;
        // Messages in different build states are never equal. When termsParsed holds, the terms
        // are compared; otherwise the raw strings are compared. Name and location never take part.
        if (buildState != otherMessage.buildState)
        {
            return false;
        }

        if (termsParsed ())
        {
            if (!EqualityUtil.areEquivalent (bundleTerm, otherMessage.bundleTerm)) return false;
            if (!EqualityUtil.areEquivalent (textTerm, otherMessage.textTerm)) return false;
            if (!EqualityUtil.areEquivalent (tokensTerm, otherMessage.tokensTerm)) return false;
            if (!EqualityUtil.areEquivalent (keyTerm, otherMessage.keyTerm)) return false;
        }
        else
        {
            if (!EqualityUtil.areEquivalent (bundle, otherMessage.bundle)) return false;
            if (!EqualityUtil.areEquivalent (text, otherMessage.text)) return false;
            if (!EqualityUtil.areEquivalent (tokens, otherMessage.tokens)) return false;
            if (!EqualityUtil.areEquivalent (key, otherMessage.key)) return false;
        }

        return true;
    }

    @Override
    public int hashCode ()
    {
        // The hash uses the raw strings only, combined in the order bundle, text, tokens, key with
        // multiplier 29. A null string adds 0, so a message with all four null hashes to 0.
        int result = 0;
        result = 29 * result + (bundle != null ? bundle.hashCode () : 0);
        result = 29 * result + (text != null ? text.hashCode () : 0);
        result = 29 * result + (tokens != null ? tokens.hashCode () : 0);
        result = 29 * result + (key != null ? key.hashCode () : 0);

        return result;
    }


    /**
     * Each attribute this message lacks is taken from superMessage. For example, this message with
     * key "k" and text null, over a parent with text "t", merges to key "k" and text "t". Name and
     * location come from this message.
     */
    public LocalizeableStyleMessage extendFrom (final LocalizeableStyleMessage superMessage)
    {
        LocalizeableStyleMessageImpl copiedMessage = 
            new LocalizeableStyleMessageImpl (
                    location,
                    name, 
                    bundle != null ? bundle : superMessage.getBundle (), 
                    key  != null ? key : superMessage.getKey (), 
                    text != null ? text : superMessage.getText (), 
                    tokens != null ? tokens : superMessage.getTokens ());

        // the structure of the merged message counts as built
        copiedMessage.buildState = DeclarationState.STRUCTURE_BUILT;

        return copiedMessage;
    }

    /**
     * A collection type whose hasDefaultValue always answers true; typeTerms uses it for
     * tokensTerm.
     */
    public static class DefaultableCollecionTypeImpl extends CollectionTypeImpl
    {

        public DefaultableCollecionTypeImpl (final Type elementType)
        {
            super (elementType);
        }

        public DefaultableCollecionTypeImpl (final Type elementType, final int size)
        {
            super (elementType, size);
        }

        @Override
        public boolean hasDefaultValue ()
        {
            return true;
        }
    }
}
