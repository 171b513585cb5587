/*
 * A plain record of a module's id, name and forum address, filled by ModuleManager.
 */
package com.appyet.data;

public class Module {
    public long id;
    public String name;
    /** The forum address. */
    public String url;
}
