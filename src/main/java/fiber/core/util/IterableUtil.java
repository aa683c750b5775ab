package fiber.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.NotPredicate;
import org.apache.commons.collections15.iterators.FilterIterator;
import org.apache.commons.collections15.iterators.IteratorChain;
import org.apache.commons.collections15.iterators.TransformIterator;

/*
 * IterableUtil implements some services to add value to Iterators and Iterables. It includes ways
 * to create Iterable wrappers for iterators and to join iterables in various ways.
 */
public class IterableUtil
{
	/**
	 * Convenience method to take an iterator in hand and return an iterable that contains
	 * that iterator.
	 * @param iterator
	 * @return Iterable
	 */
	public static <T> Iterable<T> iterableWrapper( final Iterator<T> iterator )
	{
		// The wrapper hands out the same iterator on every call, so the result can be iterated
		// only once; a second for-loop sees nothing.
		return new Iterable<T>()
			{
				public Iterator<T> iterator()
				{
					return iterator;
				}
			};
	}

	/**
	 * Convenience method to create an Iterable containing a single element.
	 * @param t
	 * @return Iterable
	 */
	public static <T> Iterable<T> singletonIterable( T t )
	{
		return Collections.singletonList( t );
	}

	/**
	 * Convenience method to create a single Iterable object that behaves like the chained together
	 * iteration of all of the provided iterables in order. Iterables that are empty are skipped.
	 * @param iterableList - an Iterable of Iterables that behave as described.
	 * @return iterable that is the chain join of the list of iterables provided.
	 */
	@SuppressWarnings ( "unchecked" )
	public static <T> Iterable<T> flatten( Iterable<Iterable<T>> iterableList )
	{
		// Each source iterator is asked hasNext() up front, so an iterable that builds its
		// iterator lazily is started here, not at first use of the result.
		Object combined = null; // either an iterator or an IteratorChain

		for (Iterable<T> iterable : iterableList)
		{
			Iterator<T> iterator = iterable.iterator();
			if (iterator.hasNext())
			{
				if (combined == null)
				{
					combined = iterator;
				}
				else if (combined instanceof IteratorChain)
				{
					( (IteratorChain<T>)combined ).addIterator( iterator );
				}
				else
				{
					// The chain is only built once a second non-empty iterator turns up, so a
					// single non-empty source is returned as is, without a chain around it.
					combined = new IteratorChain<T>( (Iterator<T>)combined, iterator );
				}
			}
		}

		// With no non-empty sources an empty list is returned, and unlike the other branch it can
		// be iterated more than once.
		if (combined == null)
			return Collections.emptyList();

		return iterableWrapper( (Iterator<T>)combined );
	}

	/**
	 * Construct filter on iterator using the provided iterator and predicate.
	 * @param iterable - iterable of elements to be filtered.
	 * @param predicate - Predicate object.
	 * @return Iterable object containing just those elements from the
	 * iterable that cause the predicate to evaluate true.
	 */
	public static <T> Iterable<? extends T> filter( Iterable<T> iterable, Predicate<T> predicate )
	{
		// Filtering is lazy: the predicate runs only as the result is walked, and like
		// iterableWrapper the result can be walked only once.
		return iterableWrapper( new FilterIterator<T>( iterable.iterator(), predicate ) );
	}

	/**
	 * Construct filter on iterator using the provided iterator and Predicate.
	 * @param iterable - iterable of elements to be filtered.
	 * @param predicate - Predicate object.
	 * @return List containing just those elements from the
	 * iterable that cause the predicate to evaluate true.
	 */
	@SuppressWarnings("unchecked")
	public static <T, U extends T> List<U> filterCollection( Iterable<T> iterable, Predicate<T> predicate )
	{
		// Unlike filter, this copies eagerly, so the predicate runs over every element now and the
		// list can be reused freely.
		List<U> list = new ArrayList<U>();
		for (T t : iterable)
		{
			if (predicate.evaluate( t ))
			{
				list.add( (U) t );
			}
		}

		return list;
	}

	/**
	 * Construct a concatenation of the two iterables passed in as an iterable. If both are empty
	 * then the returned iterable will also appear to be empty.
	 * @param i1, i2 - two separate iterables
	 * @return concatenation of the two.
	 */
	@SuppressWarnings ( "unchecked" )
	public static <T> Iterable<T> concat( Iterable<T> i1, Iterable<T> i2 )
	{
		Object combined = null;

		Iterator<T> it1 = i1.iterator();
		if (it1.hasNext())
			combined = it1;

		Iterator<T> it2 = i2.iterator();
		if (it2.hasNext())
		{
			// Order is kept: elements of i1 always come before those of i2. For example, [1,2] and
			// [3] give 1,2,3.
			combined = ( combined == null ) ? it2 : new IteratorChain<T>( (Iterator<T>)combined, it2 );
		}

		// The result is single-use when non-empty but reusable when both inputs were empty.
		return ( combined == null ) ? Collections.<T> emptyList() : iterableWrapper( (Iterator<T>)combined );
	}

	/**
	 * Construct a concatenation of the two iterables passed in as a
	 * List. If both are empty then the returned List will be empty.
	 * @param icoll1, icoll2 - two separate iterables
	 * @return concatenation of the two in a collection.
	 */
	public static <T> List<T> concatCollection( Iterable<T> icoll1, Iterable<T> icoll2 )
	{
		List<T> results = new ArrayList<T>();

		for (T t : icoll1)
			results.add( t );
		for (T t : icoll2)
			results.add( t );

		return results;
	}

	/**
	 * Create a view of the provided iterable that is transformed by the provided transformer.
	 * @param iterable - generates elements of type <code>T</code>
	 * @param tr - a Transformer object that can be called with a <code>T</code> object and
	 *        Returns an object of type <code>U</code>.
	 * @return View of a transformed iterable; never null.
	 */
	public static <T, U> Iterable<U> transform( Iterable<T> iterable, Transformer<T, U> tr )
	{
		// The transformer runs on demand per element as the view is walked, and the view can be
		// walked only once.
		return iterableWrapper( new TransformIterator<T, U>( iterable.iterator(), tr ) );
	}

	/**
	 * Create a collection of the transformed objects of the provided iterable as transformed by the
	 * provided transformer.
	 * @param iterable - iterable whose elements are of type <code>T</code>.
	 * @param tr - Transformer object that can be called with a <code>T</code> object and
	 *        return an object of type <code>U</code>.
	 * @return Collection of the transformed elements.
	 */
	public static <T, U> List<U> transformCollection( Iterable<T> iterable, Transformer<T, U> tr )
	{
		List<U> collection = new ArrayList<U>();
		for (T t : iterable)
			collection.add( tr.transform( t ) );
		return collection;
	}

	/**
	 * Apply a reduce operator expressed as a predicate. If any element of the
	 * iterable matches the predicate, then the method will return true.
	 * @param iterable
	 * @param predicate
	 * @return true if any element of the iterable gives true evaluation
	 */
	public static <T> boolean orReduce( Iterable<T> iterable, Predicate<T> predicate )
	{
		// Stops at the first match, so later elements are never evaluated; an empty iterable gives
		// false.
		return ( new FilterIterator<T>( iterable.iterator(), predicate ).hasNext() );
	}

	/**
	 * Apply a reduce operator expressed as a predicate. If all elements of the
	 * iterable match the predicate, then the method will return true.
	 * @param iterable
	 * @param predicate
	 * @return true if every element of the iterable gives true evaluation
	 */
	public static <T> boolean andReduce( Iterable<T> iterable, Predicate<T> predicate )
	{
		// True when no element fails the predicate, so an empty iterable gives true.
		return !orReduce( iterable, new NotPredicate<T>( predicate ) );
	}

	/**
	 * Implement a reduce operation based on the iteration of the elements of
	 * the provided iterable. The transformer is used to convert a pair where the left
	 * entry is the accumulation of the previous reduce calls and the right entry is the next
	 * value to be reduced into a value to be used for the next step. The reduction starts
	 * with the 'identity' entry in the iteration an the same identity in the left side
	 * of the first value passed on to the transformer.
	 * @param identity - element iterated before the head of the iterable is visited
	 * @param iterable - elements to be iterated
	 * @param transformer - called with a Pair whose left is the last value returned by
	 *        a call to the transformer and whose right is the successive next value in the
	 *        iteration
	 * @return final value of the last call to the transformer.
	 */
	public static <T, U> U reduce( U identity, Iterable<T> iterable, Transformer<Pair<U, T>, U> transformer )
	{
		// One Pair is reused for every step, so a transformer must not keep the pair it is given.
		// For example, summing [1,2,3] from 0 gives left 1, 3, 6.
		Pair<U, T> p = new Pair<U, T>( identity, null );

		for (T t : iterable)
		{
			p.right = t;
			p.left = transformer.transform( p );
		}
		// For an empty iterable this is the identity unchanged and the transformer is never
		// called.
		return p.left;
	}

	/**
	 * Convenience for a common case in which the incoming type and the reduced type are the
	 * same.
	 */
	public static <T> T binReduce( T identity, Iterable<T> iterable, Transformer<Pair<T, T>, T> transformer )
	{
		return reduce( identity, iterable, transformer );
	}
}
