/*
 * One navigation event: its date, screen and action, each trimmed, with null turned into an empty
 * string, so " Home " is stored as "Home".
 */
package com.symerex.common.logging;

public class NavigationData {
    public String nav_dt;
    public String nav_scrn;
    public String nav_actn;

    public NavigationData(String nav_dt, String nav_scrn, String nav_actn) {
        this.nav_dt = (nav_dt == null) ? "" : nav_dt.trim();
        this.nav_scrn = (nav_scrn == null) ? "" : nav_scrn.trim();
        this.nav_actn = (nav_actn == null) ? "" : nav_actn.trim();
    }
}
