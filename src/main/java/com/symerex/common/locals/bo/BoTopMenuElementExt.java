/*
 * Extends a top-menu entry with a delimiter string.
 */
package com.symerex.common.locals.bo;

import com.symerex.common.bo.BoTopMenuConfigElement;

import java.io.Serializable;

public class BoTopMenuElementExt extends BoTopMenuElement implements Serializable {
    public String  delimiter;

    public BoTopMenuElementExt(String title, String delimiter, String type, BoTopMenuConfigElement[] content) {
        // The type argument is passed to the parent as its mappedGenreName, so it ends up stored
        // in that field.
        super(title, content, type);
        this.delimiter = delimiter;
    }
}
