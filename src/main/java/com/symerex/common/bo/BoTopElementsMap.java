package com.symerex.common.bo;

/**
 * The Class BoTopElementsMap.
 *
 * <p>The object holds the collection of the top available type.</p>
 */
public class BoTopElementsMap {

    /** The section name. */
    public String sectionId;

    /** The array of top elements. */
    public String[] topElements;

    /**
     * Find element object by section name.
     *
     * @param topElementsMapCollection The collection of the objects of the class
     * BoTopElementsMap.
     * @param sectionName The section name.
     *
     * @return The object of the class BoTopElementsMap otherwise null.
     */
    public static BoTopElementsMap find(BoTopElementsMap[] topElementsMapCollection,
        String sectionName) {
        BoTopElementsMap result = null;
        // A null sectionName returns null without scanning. Otherwise the collection must be
        // non-null. The first exact, case-sensitive match wins.
        if (sectionName != null) {
            for (BoTopElementsMap elem : topElementsMapCollection) {
                if (sectionName.equals(elem.sectionId)) {
                    result = elem;
                    break;
                }
            }
        }
        return result;
    }
}
