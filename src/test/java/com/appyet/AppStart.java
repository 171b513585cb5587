/*
 * Runs the app under Robolectric as a single JUnit test for a person to watch, steered by system
 * properties instead of assertions.
 */
package com.appyet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app for a person: `mvn -B test -Dtest=AppStart -Dtab=Statistics`, optionally with
 * -Dactions="tap:TEXT;menu:ID;type:ID=VALUE;back;scroll;longpress:TEXT;search:QUERY;rowmenu:TEXT" done in
 * turn, -Dfiles=DIR (its files copied to the app's files folder) and -Dmedia=DIR (its subfolders'
 * images and videos served as MediaStore). Prints the screen's texts (and the latest toast) at the
 * start and after each action.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The media provider is registered before Host.start, whereas files are copied after it,
        // into the running activity's files folder and before the tab is opened.
        if (System.getProperty("media") != null) {
            Host.mediaStore(new java.io.File(System.getProperty("media")));
        }
        Host host = Host.start();
        if (System.getProperty("files") != null) {
            // listFiles returns null when the path is not a readable folder, so -Dfiles must name
            // one. Files.copy fails when a file of that name is already there.
            for (java.io.File file : new java.io.File(System.getProperty("files")).listFiles(java.io.File::isFile)) {
                java.nio.file.Files.copy(file.toPath(), new java.io.File(host.main.getFilesDir(), file.getName()).toPath());
            }
        }
        host.tab(System.getProperty("tab", "Home"));
        print(host, "tab " + System.getProperty("tab", "Home"));
        String actions = System.getProperty("actions", "");
        for (String action : actions.isEmpty() ? new String[0] : actions.split(";")) {
            // Splits at the first colon only, so a tap text or query may itself contain colons;
            // type values split at the first equals sign the same way. An action written without
            // its colon leaves a[1] missing, and the cases that read it then throw.
            String[] a = action.split(":", 2);
            switch (a[0]) {
                case "tap": host.tap(a[1]); break;
                case "menu": host.menu(a[1]); break;
                case "type": host.type(a[1].split("=", 2)[0], a[1].split("=", 2)[1]); break;
                case "back": host.back(); break;
                case "scroll": host.scroll(); break;
                case "longpress": host.longPress(a[1]); break;
                case "search": host.search(a[1]); break;
                case "rowmenu": host.tapIn(a[1], "context"); break;
                default: throw new IllegalArgumentException("Unknown action: " + action);
            }
            print(host, action);
        }
        host.server.stop();
    }

    /**
     * A sent chooser is unwrapped so the inner intent's share text is printed. Clearing sent,
     * together with toast reporting each toast once, makes every step print only what that step
     * produced.
     */
    private static void print(Host host, String step) {
        System.out.println("== " + step + " (" + host.screen().getClass().getSimpleName() + ")");
        for (String text : host.texts()) {
            System.out.println("  " + text);
        }
        for (android.content.Intent sent : host.sent) {
            android.content.Intent inner = sent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
            System.out.println("  [sent] " + (inner != null ? inner : sent).getStringExtra(android.content.Intent.EXTRA_TEXT));
        }
        host.sent.clear();
        String toast = host.toast();
        if (toast != null) {
            System.out.println("  [toast] " + toast);
        }
    }
}
