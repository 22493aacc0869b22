/*
 * Request body listing items to add to favorites, each given as a reference id and reference type.
 */
package com.symerex.common.locals.bo;

import java.io.Serializable;

public class BoAdd2Favorites implements Serializable{
    public Element[] favoritelist_items;

    public static class Element {
        public String ref_id;
        public String ref_type;

        public Element(String ref_id, String ref_type) {
            this.ref_id = ref_id;
            this.ref_type = ref_type;
        }
    }
}
