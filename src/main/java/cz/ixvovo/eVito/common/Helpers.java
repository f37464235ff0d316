/*
 * Date arithmetic on millisecond timestamps: a signed seconds difference and a three-way
 * comparison.
 */
package cz.ixvovo.eVito.common;

import java.util.Date;

public class Helpers {

	/**
	 * Whole seconds from from to to, negative when to comes first.
	 */
	public static long DateDiff(Date from, Date to) {
		// Integer division truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
		return (to.getTime() - from.getTime()) / 1000;
	}

	/**
	 * 0 when both are the same moment, 1 when first comes after second, -1 when before.
	 */
	public static int CompareDate(Date first, Date second) {
		return Integer.signum(first.compareTo(second));
	}
}
