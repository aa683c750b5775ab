/*
 * Keeps bookkeeping about what a serializer wrote: for each declaration, which names went into
 * attributes and which were written as explicit defaults; the include paths with the paths of
 * their source locations; and the annotation items per element-and-group key. Each register method
 * adds a name to a lazily created list at most once, and the matching is-method answers false for
 * any key that was never registered. The state lives only in this object.
 */
package fiber.core.impl.xml;

import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.SerializationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class FmlSerializationContext implements SerializationContext
{
	/**
	 * Keyed by reference identity, so two distinct Declaration objects that are equal() still get
	 * separate lists.
	 */
	private final IdentityHashMap<Declaration, List<String>> valuesInAttributes = new IdentityHashMap<Declaration, List<String>>();
	private final IdentityHashMap<Declaration, List<String>> explicitDefaults = new IdentityHashMap<Declaration, List<String>>();
	private final ArrayList<String> includeList = new ArrayList<String>();
	/**
	 * A set, so each location path is held once, while includeList keeps every registered path in
	 * call order, duplicates included.
	 */
	private final Set<String> includeLocationPaths = new HashSet<String>();
	private final HashMap<String, List<String>> annotationAttributes = new HashMap<String, List<String>>();

	public void registerValueInAttribute(Declaration declaration, String attrName)
	{
		List<String> currentList = valuesInAttributes.get(declaration);
		if (currentList == null)
		{
			currentList = new ArrayList<String>();
			valuesInAttributes.put(declaration, currentList);
		}
		// The contains check keeps each list free of duplicates; lookup is a linear scan of the
		// list.
		if (!currentList.contains(attrName))
		{
			currentList.add(attrName);
		}
	}

	public boolean isValueInAttribute(Declaration declaration, String attrName)
	{
		List<String> currentList = valuesInAttributes.get(declaration);
		return (currentList != null && currentList.contains(attrName));
	}

	public void registerExplicitDefault(Declaration declaration, String name)
	{
		List<String> currentList = explicitDefaults.get(declaration);
		if (currentList == null)
		{
			currentList = new ArrayList<String>();
			explicitDefaults.put(declaration, currentList);
		}
		if (!currentList.contains(name))
		{
			currentList.add(name);
		}
	}

	public boolean isExplicitDefault(Declaration declaration, String name)
	{
		List<String> currentList = explicitDefaults.get(declaration);
		return (currentList != null && currentList.contains(name));
	}

	public void registerInclude(String path, Location location)
	{
		includeList.add(path);
		// location.getPath() is called directly, so a null location throws a NullPointerException
		// after the path has already been added to includeList.
		includeLocationPaths.add(location.getPath());
	}

	public List<String> getIncludes()
	{
		// Returns the live list, so callers see later registrations and any change they make
		// alters this context.
		return includeList;
	}

	public Set<String> getIncludeLocationPaths()
	{
		return includeLocationPaths;
	}

	public void registerItemInAttribute(String element, String group, String item)
	{
		// Builds the key from the element and group, e.g. element "entity" and group "ui" give
		// "entity-ui", and a null element gives "__default__-ui"; isItemInAttribute builds the key
		// the same way.
		String key = (element != null ? element : "__default__") + "-" + group;
		List<String> currentList = annotationAttributes.get(key);
		if (currentList == null)
		{
			currentList = new ArrayList<String>();
			annotationAttributes.put(key, currentList);
		}
		if (!currentList.contains(item))
		{
			currentList.add(item);
		}
	}

	public boolean isItemInAttribute(String element, String group, String item)
	{
		String key = (element != null ? element : "__default__") + "-" + group;
		List<String> currentList = annotationAttributes.get(key);
		return (currentList != null && currentList.contains(item));
	}
}
