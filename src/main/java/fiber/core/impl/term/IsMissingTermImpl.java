/*
 * A boolean test on a reference, typed only when the reference resolves to a property reference.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.Type;

public class IsMissingTermImpl extends AbstractTerm implements IsMissingTerm {
	protected final Reference reference;
	
	public IsMissingTermImpl(Location location, Reference reference) {
		super(location);
		
		this.reference = reference;
	}

	/**
	 * Returns null, leaving the term untyped, both when the reference cannot be typed yet and when
	 * it resolves to something other than a property reference; only the second case reports an
	 * error.
	 */
	@Override
	protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
		Type type = null;
		if (reference.calculateType(resolver, buildContext)) {
			Reference deref = reference.getResolved();
			if (deref instanceof PropertyReference) {
				type = resolver.getBaseTypes().getBooleanType();
			}
			else {
				buildContext.error(
						location, 
						"invalid argument \"{0}\" to missing(): must be a data property", 
						TermDumper.dump(reference));
			}
		}
		
		return type;
	}

	public Object accept(TermVisitor visitor) {
		return visitor.visitIsMissingTerm(this);
	}

	public Reference getReference() {
		return reference;
	}
}
