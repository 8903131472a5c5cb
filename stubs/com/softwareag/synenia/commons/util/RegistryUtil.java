/*
 * Stand-in for the registry's common utilities (host package, not part of this bundle).
 */
package com.softwareag.synenia.commons.util;

import java.util.ArrayList;
import java.util.Collection;

public final class RegistryUtil {

	private RegistryUtil() {
	}

	public static boolean isNotEmpty(Collection collection) {
		return collection != null && !collection.isEmpty();
	}

	/** The first element, or null for an empty collection. */
	public static Object getFromCollection(Collection collection) {
		return isNotEmpty(collection) ? collection.iterator().next() : null;
	}

	/** The object in a collection of its own; a collection stays as it is. */
	@SuppressWarnings("unchecked")
	public static <T> Collection<T> getAsCollection(T object) {
		if (object instanceof Collection) {
			return (Collection<T>) object;
		}
		Collection<T> collection = new ArrayList<T>();
		collection.add(object);
		return collection;
	}
}
