package fiber.core.util;

/*
 * MathUtil implements some low level bit servicing.
 */
public class MathUtil
{

	/**
	 * right shift integer
	 */
	public static int rshift( int n, int d )
	{
		// An arithmetic shift that keeps the sign, so -8 >> 1 gives -4; Java uses only the low
		// five bits of d.
		return n >> d;
	}

	/**
	 * left shift integer
	 */
	public static int lshift( int n, int d )
	{
		// Bits shifted past bit 31 are lost, so 1 << 31 gives a negative value and d is taken mod
		// 32.
		return n << d;
	}
}
