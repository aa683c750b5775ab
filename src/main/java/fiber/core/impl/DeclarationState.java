/*
 * Ordered build stages for declarations, compared with >=, so stage order must follow numeric
 * order; CORE_RESOLUTION_COMPLETE and RESOLVED reuse the values of GUARDS_CHECKED and
 * ANNOTATIONS_VALIDATED.
 */
package fiber.core.impl;

/**
 * State implemented by most Declarations.
 * 
 */
public interface DeclarationState {

	public static final int UNRESOLVED = 0;

	public static final int STRUCTURE_BUILDING = 1;
	public static final int STRUCTURE_BUILT = 2;

	public static final int TERMS_PARSED = 3;
	public static final int TERMS_TYPING = 4;
	public static final int TERMS_TYPED = 5;

	public static final int GUARDS_CHECKED = 6;
	public static final int ANNOTATIONS_VALIDATED = 7;

	public static final int CORE_RESOLUTION_COMPLETE = 6;
	public static final int RESOLVED = 7;
}
