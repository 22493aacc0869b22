/*
 * Wraps a response whose entries array holds elements, each with a force string and a url.
 */
package com.symerex.common.bo;

public class BoUpgradePackage {
    public BoUpgradePackageElementArray response;

    public static class BoUpgradePackageElementArray {
        public BoUpgradePackageElement[] entries;
    }

    public static class BoUpgradePackageElement {
        public String force;
        public String url;
    }
}
