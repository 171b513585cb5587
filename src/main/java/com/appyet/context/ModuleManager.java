/*
 * Builds the one forum module on request from the app name and the forum address setting.
 */
package com.appyet.context;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.data.Module;

/**
 * The app's modules; this app has one forum module.
 */
public class ModuleManager {
    public static final long FORUM_MODULE_ID = 1;
    private final ApplicationContext context;

    public ModuleManager(ApplicationContext context) {
        this.context = context;
    }

    /**
     * Returns a fresh object on each call and accepts any id. The url is read again from Settings
     * each time, so a changed preference shows on the next call.
     */
    public Module getModule(long id) {
        Module module = new Module();
        module.id = id;
        module.name = context.getString(R.string.app_name);
        module.url = context.settings.getForumUrl();
        return module;
    }
}
