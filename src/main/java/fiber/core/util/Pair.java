package fiber.core.util;

/**
 * A mutable pair of values; IterableUtil.reduce reuses one Pair for every step.
 */
public class Pair<L, R>
{
	/**
	 * Public so that a reused Pair can be refilled in place.
	 */
	public L left;
	public R right;

	public Pair( L left, R right )
	{
		this.left = left;
		this.right = right;
	}
}
