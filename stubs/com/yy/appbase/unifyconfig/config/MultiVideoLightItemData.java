// Replacement: multi-video light effect config item, small working version written for this module.
package com.yy.appbase.unifyconfig.config;

public class MultiVideoLightItemData {
    /** The svga asset to play. */
    public String svgaName = "";
}
