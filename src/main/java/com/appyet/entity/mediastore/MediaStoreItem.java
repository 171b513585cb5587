/*
 * One media list row held as plain public fields; the code that lists media fills and reads them.
 */
package com.appyet.entity.mediastore;

import java.util.Date;

/**
 * A row of the media list: a folder header (type 0) or a file (type 1).
 */
public class MediaStoreItem {
    public int type;
    public String title;
    public Date date;
    public String path;
    public String thumbnailUri;
}
