/*
 * The application object that every screen casts getApplicationContext() to. onCreate starts the
 * image library, then builds the shared managers once for the process. Fragments open screens
 * through its startActivity.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.io.File;

import app.forum.api.ForumApi;
import app.forum.api.ForumRepository;

/**
 * The application: starts Fresco and holds the app-wide managers.
 */
public class ApplicationContext extends Application {
    public ThemeManager themeManager;
    public Settings settings;
    public ModuleManager moduleManager;
    public ForumApi forumApi;
    public ForumRepository forumRepository;
    public SelectedItemHolder selectedItemHolder;
    public Analytics analytics;
    public UiController uiController;

    @Override
    public void onCreate() {
        super.onCreate();
        // The build fingerprint is "robolectric" only on that test host.
        if ("robolectric".equals(Build.FINGERPRINT)) {
            // The JVM host has no Fresco native libraries.
            ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this);
            config.experiment().setNativeCodeDisabled(true);
            Fresco.initialize(this, config.build(), null, false);
        } else {
            Fresco.initialize(this);
        }
        themeManager = new ThemeManager(this);
        settings = new Settings(this);
        moduleManager = new ModuleManager(this);
        forumApi = new ForumApi();
        // The repository is built after the API it is handed. The other managers read each other
        // only when called, e.g. ModuleManager reaches settings in getModule, so this is the only
        // order that matters.
        forumRepository = new ForumRepository(this, forumApi);
        selectedItemHolder = new SelectedItemHolder();
        analytics = new Analytics();
        uiController = new UiController();
    }

    public boolean isRtl() {
        // Follows the layout direction of the current configuration, e.g. true under an Arabic
        // locale.
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The file address of the cached copy of the media item of that title.
     */
    public String getMediaUrl(String title) {
        // For example, "clip.mp4" gives a file: address under the cache folder's media directory;
        // the title is used as the file name as it stands.
        return Uri.fromFile(new File(new File(getCacheDir(), "media"), title)).toString();
    }

    /**
     * The fragments start screens from the application context, which needs a new task.
     */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
