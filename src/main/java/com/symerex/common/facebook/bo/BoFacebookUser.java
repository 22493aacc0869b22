/*
 * Holds a user's name and id, and sorts arrays of users by name in a chosen direction.
 */
package com.symerex.common.facebook.bo;

import java.util.Arrays;
import java.util.Comparator;

public class BoFacebookUser {
    public String name;
    public String id;



    /**
     * Sorts in place by name, multiplying each comparison by order: 1 gives ascending and -1
     * descending, so with order -1 the array Ann, Bob becomes Bob, Ann. A null array is left
     * alone.
     */
    public static void sort(BoFacebookUser[] itemLocationList, final int order) {
		if (itemLocationList != null) {
			Arrays.sort(itemLocationList, new Comparator<BoFacebookUser>() {
				public int compare(BoFacebookUser d1, BoFacebookUser d2) {
					return d1.name.compareTo(d2.name) * order;
				}
			});
		}
	}
}
