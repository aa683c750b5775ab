/*
 * Stores annotations as a two-level map from group name to item name to value, keeping insertion
 * order at both levels. Writes trim their keys, and item writes also trim values. Reads use keys
 * exactly as given. The requiresAnnotationResolution flag is only stored here.
 */
package fiber.core.impl;

import fiber.core.api.Annotations;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Partial Annotations implementation.
 * 
 */
public class AnnotationsImpl implements Annotations {

	protected final Map<String, Map<String, String>> annotationMap = new LinkedHashMap<String, Map<String, String>>();
	protected boolean requiresAnnotationResolution = false;

	public void setAnnotationItem(String group, String name, String value) {
		// Trimming here but not in getAnnotationItem means " a" is stored as "a" and can only be
		// read back as "a".
		group = group.trim();
		name = name.trim();

		// A null value means delete, so a stored value is never null.
		if (value == null) {
			removeAnnotationItem(group, name);
			return;
		}

		value = value.trim();
		Map<String, String> groupMap = annotationMap.get(group);

		// Groups are created on first item, but removing the last item leaves an empty group map
		// in place.
		if (groupMap == null) {
			groupMap = new LinkedHashMap<String, String>();
			annotationMap.put(group, groupMap);
		}

		groupMap.put(name, value);
	}

	public String getAnnotationItem(String group, String name) {
		Map<String, String> groupMap = annotationMap.get(group);
		return groupMap == null ? null : groupMap.get(name);
	}

	public String removeAnnotationItem(String group, String name) {
		Map<String, String> groupMap = annotationMap.get(group);

		if (groupMap == null)
			return null;
		else
			return groupMap.remove(name);
	}

	public Map<String, String> getAnnotationGroup(String group) {
		return annotationMap.get(group);
	}

	public void setAnnotationGroup(String group, Map<String, String> map) {
		// The caller's map is stored as is, not copied, and the group name is trimmed while its
		// item keys are not.
		annotationMap.put(group.trim(), map);
	}

	public Map<String, String> removeAnnotationGroup(String group) {
		return annotationMap.remove(group);
	}

	public Map<String, Map<String, String>> getAnnotationGroups() {
		// Returns the live internal map, so changes made through it affect this object directly.
		return annotationMap;
	}

	public Set<String> getAnnotationGroupNames() {
		return annotationMap.keySet();
	}

	public boolean requiresAnnotationResolution() {
		return requiresAnnotationResolution;
	}

	public void setRequiresAnnotationResolution(boolean req) {
		requiresAnnotationResolution = req;
	}
}
