// Replacement: media extra-info payload, small working version written for this module.
package com.yy.hago.media;

/** Bytes sent alongside the media stream, tagged with the business that sends them. */
public class MediaEntity {
    public final int bizCode;
    public final byte[] data;

    public MediaEntity(int bizCode, byte[] data) {
        this.bizCode = bizCode;
        this.data = data;
    }
}
