package com.symerex.common.bo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The Class BoSearchElement.
 *
 * <p>It represents an object created from the response of the search</p>
 */
public class BoSearchElement implements Serializable {

    /** The hits. */
    public BOHit[] hits;

    /** The navigators. */
    public BONavigator[] navigators;

    public int total;

    /**
     * The Class BOHit.
     *
     * <p>It represents a single hit of the search.</p>
     */
    public static class BOHit implements Serializable {
        public String type;
        public String ref_id;
        public String ref_type;
        public int rank;
    }

    /**
     * The Class BONavigatorElement.
     *
     * <p>It represents an object created from the navigator.</p>
     */
    public static class BONavigatorElement implements Serializable {

        /** The name. */
        public String name;

        /** The xGenre. */
        public String xGenre;

        /** The count. */
        public int count;
    }

    /**
     * The Class BONavigator.
     * <p/>
     * <p>It represents an object created from the navigator.</p>
     */
    public static class BONavigator implements Serializable {

        /** The entries. */
        public BoSearchElement.BONavigatorElement[] entries;

        /** The name. */
        public String name;

        /** The count. */
        public int count;

        /**
         * Sort the navigator elements by name
         *
         * @param descending true for descending order, false for ascending order
         */
        public void sort(boolean descending) {
            // When entries is null this does nothing.
            if (entries != null) {
                // The sign of every comparison is flipped, so descending (-1) reverses the
                // ascending name order.
                final int sortOrder = descending ? -1 : 1;
                Arrays.sort(entries, new Comparator<BoSearchElement.BONavigatorElement>() {

                    @Override
                    public int compare(
                        BoSearchElement.BONavigatorElement arg0,
                        BoSearchElement.BONavigatorElement arg1) {
                        int res = 0;

                        // The comparison is case-sensitive, so "Zed" sorts before "abc", and a
                        // null name throws a NullPointerException.
                        res = arg0.name.compareTo(arg1.name);

                        return res * sortOrder;
                    }
                });
            }
        }

        /**
         * Find the element based on the title.
         *
         * @param title The title.
         *
         * @return The BO navigator element otherwise null.
         */
        public BONavigatorElement find(String title) {
            BONavigatorElement result = null;
            // entries must not be null here, because a for-each over a null array throws.
            for (BONavigatorElement element : entries) {
                String _title = element.name.toLowerCase();
                // Only the entry name is lowercased and title is used as given. The first entry
                // whose name occurs anywhere in title wins. For example, the title "kids movies"
                // matches an entry named "Movies".
                if (title.contains(_title)) {
                    result = element;
                    break;
                }
            }
            return result;
        }
    }
}
