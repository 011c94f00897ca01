package com.adyen.util;

import java.util.List;

/**
 * Helpers for collections.
 */
public class CollectionsUtil {

	/**
	 * Compares two lists element by element, in list order. The first unequal pair decides; if one
	 * list is a prefix of the other, the shorter list sorts first. A null list sorts before a
	 * non-null one, and so does a null element.
	 */
	public static <T extends Comparable<? super T>> int compareTo(List<T> first, List<T> second) {
		if (first == second) {
			return 0;
		}
		if (first == null) {
			return -1;
		}
		if (second == null) {
			return 1;
		}
		int size = Math.min(first.size(), second.size());
		for (int i = 0; i < size; i++) {
			T a = first.get(i);
			T b = second.get(i);
			int cmp;
			if (a == null) {
				cmp = (b == null) ? 0 : -1;
			} else if (b == null) {
				cmp = 1;
			} else {
				cmp = a.compareTo(b);
			}
			if (cmp != 0) {
				return cmp;
			}
		}
		return Integer.compare(first.size(), second.size());
	}
}
