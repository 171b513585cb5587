/*
 * Drives the app under Robolectric: the constructor starts the ForumServer, stores its URL under
 * forum_url, launches MainActivity and settles. Every action changes the UI and then calls settle,
 * which runs the main looper and does the routing an activity manager would do. It pushes the
 * activities the app starts onto screens, and pops finished ones, handing their results to the
 * screen below. Lookups such as texts, find and row see only shown views of the top window, where
 * a showing dialog comes before the screen. MediaStoreStandIn answers MediaStore queries from a
 * folder once mediaStore registers it.
 */
package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import forumserver.ForumServer;

/**
 * The host's part under Robolectric: starts the forum server stand-in, points the app at it,
 * launches MainActivity, starts the screens the app asks for, hands results back, and reads and
 * touches what is on the screen.
 */
public class Host {
    public final ForumServer server;
    public final MainActivity main;
    /** The intents the app sent that no screen of its own answers (a share, say). */
    public final List<Intent> sent = new ArrayList<>();
    /** The screens started, the one shown last. */
    public final Deque<Activity> screens = new ArrayDeque<>();

    public Host(ForumServer server) throws Exception {
        this.server = server;
        String url = server.start();
        // Committed synchronously before the activity is built, so the URL is already stored while
        // setup runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("forum_url", url).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screens.push(main);
        settle();
    }

    public static Host start() throws Exception {
        return new Host(ForumServer.fromDataFile());
    }

    public Activity screen() {
        return screens.peek();
    }

    /** Lets the app's work and animations finish, starting the screens it asked for. */
    public void settle() throws Exception {
        // Forty rounds, each giving the main looper 60 ms of clock time plus a real 15 ms pause so
        // work on other threads can progress. Each round handles at most one finished screen and
        // one started intent.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            Thread.sleep(15);
            Activity top = screen();
            // main is never popped, so screens always keeps a bottom screen to return to.
            if (top.isFinishing() && top != main) {
                ShadowActivity finished = shadowOf(top);
                screens.pop();
                Intent request = top.getIntent();
                Activity below = screen();
                // Only screens started through a for-result request carry host_request, which is
                // tagged below. Their result code and data go back to the screen now on top.
                if (request.getIntExtra("host_request", -1) >= 0) {
                    shadowOf(below).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
                }
            }
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent without a component is implicit, such as a share. No screen is built for
            // it; it is kept in sent.
            if (started != null && started.getComponent() == null) {
                sent.add(started);
            } else if (started != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(screen()).peekNextStartedActivityForResult();
                // Pairs the started intent with a pending for-result request when the two
                // filter-equal. It consumes that request and tags the intent with its request
                // code, so the result can be routed back when the new screen finishes.
                if (forResult != null && forResult.intent.filterEquals(started)) {
                    shadowOf(screen()).getNextStartedActivityForResult();
                    started.putExtra("host_request", forResult.requestCode);
                }
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                // The new activity is built with the started intent, fully set up and made the top
                // screen.
                screens.push(Robolectric.buildActivity(type, started).setup().get());
            }
        }
    }

    public void tab(String name) throws Exception {
        TabLayout bar = main.findViewById(com.alasmarcompany.app.latest.fashion.trends.R.id.tab_bar);
        // Selects every tab whose text equals name; an unknown name selects nothing and only
        // settles.
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (name.equals(String.valueOf(bar.getTabAt(i).getText()))) {
                bar.getTabAt(i).select();
            }
        }
        settle();
    }

    /** The texts shown on the current screen, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(root(), texts);
        return texts;
    }

    /** The window on top: a dialog that shows, else the screen. */
    private View root() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Prefers the latest dialog while it shows, so lookups and taps reach dialogs opened over
        // the screen.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen().getWindow().getDecorView();
    }

    /** The row of a list (a ListView's or a RecyclerView's) that shows the text. */
    public View row(String text) {
        View row = find(text);
        // Climbs from the matching text until its parent is a list, so the result is the whole
        // row. The text must be inside a list, since otherwise the climb runs past the view tree.
        while (!(row.getParent() instanceof AdapterView) && !(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps the view of that id name in the list row that shows the text. */
    public void tapIn(String text, String idName) throws Exception {
        row(text).findViewById(id(idName)).performClick();
        settle();
    }

    /** Serves the images and videos under the folder (its subfolders as albums) as MediaStore. */
    public static void mediaStore(java.io.File folder) {
        MediaStoreStandIn.folder = folder;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    public static class MediaStoreStandIn extends android.content.ContentProvider {
        static java.io.File folder;

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] columns, String selection, String[] args, String order) {
            List<Object[]> rows = new ArrayList<>();
            // Rebuilds all rows on every query. The second path segment (images or video in
            // MediaStore URIs) picks the MIME prefix. Albums are folder's subfolders sorted by
            // name, and only files directly inside them are listed.
            String kind = uri.getPathSegments().get(1);
            java.io.File[] albums = folder.listFiles(java.io.File::isDirectory);
            java.util.Arrays.sort(albums);
            for (java.io.File album : albums) {
                for (java.io.File file : album.listFiles()) {
                    String type = app.util.MimeTypeUtils.getMimeType(file.getPath());
                    if (type != null && type.startsWith(kind.equals("images") ? "image/" : "video/")) {
                        Object[] row = new Object[columns.length];
                        for (int i = 0; i < columns.length; i++) {
                            switch (columns[i]) {
                                // _id is the File's hash code masked to its low 16 bits, a value
                                // from 0 to 65535.
                                case "_id": row[i] = (long) file.hashCode() & 0xffff; break;
                                case "_data": row[i] = file.getPath(); break;
                                // Strips only the last extension, e.g. sunset.jpg gives sunset.
                                case "title": row[i] = file.getName().replaceAll("\\.[^.]*$", ""); break;
                                // MediaStore reports date_modified in seconds, so milliseconds are
                                // divided by 1000.
                                case "date_modified": row[i] = file.lastModified() / 1000; break;
                                case "bucket_display_name": row[i] = album.getName(); break;
                            }
                        }
                        rows.add(row);
                    }
                }
            }
            if (order != null) {
                // Supports one sort column with an optional ASC or DESC, e.g. "date_modified DESC"
                // puts the newest files first. That column must be among the requested columns.
                // List.sort is stable, so rows that tie keep their album order.
                String[] by = order.trim().split("\\s+");
                int column = java.util.Arrays.asList(columns).indexOf(by[0]);
                java.util.Comparator<Object[]> ascending = java.util.Comparator.comparing(row -> (Comparable) row[column]);
                rows.sort(by.length > 1 && by[1].equalsIgnoreCase("DESC") ? ascending.reversed() : ascending);
            }
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Long-presses a list row, which opens its context menu. */
    public void longPress(String text) throws Exception {
        View row = row(text);
        ((AdapterView<?>) row.getParent()).showContextMenuForChild(row);
        settle();
    }

    /** Types the query into the search field shown (a list's search row, or the topic list's search view) and submits it. */
    public void search(String query) throws Exception {
        // Handles both kinds of search field that are present. A shown search_edittext gets the
        // text and a search editor action. Every visible ForumTopicFragment with a search view
        // expands its menu item and submits the query.
        View field = screen().findViewById(id("search_edittext"));
        if (field != null && field.isShown()) {
            ((EditText) field).setText(query);
            ((EditText) field).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        }
        for (androidx.fragment.app.Fragment f : fragments(main.getSupportFragmentManager())) {
            if (f instanceof app.forum.ForumTopicFragment && f.isVisible() && ((app.forum.ForumTopicFragment) f).searchView != null) {
                ((app.forum.ForumTopicFragment) f).searchMenuItem.expandActionView();
                ((app.forum.ForumTopicFragment) f).searchView.setQuery(query, true);
            }
        }
        settle();
    }

    public static List<androidx.fragment.app.Fragment> fragments(androidx.fragment.app.FragmentManager manager) {
        // Depth-first, with each fragment before its children, so fragments nested inside tab
        // fragments are found too.
        List<androidx.fragment.app.Fragment> all = new ArrayList<>();
        for (androidx.fragment.app.Fragment f : manager.getFragments()) {
            all.add(f);
            all.addAll(fragments(f.getChildFragmentManager()));
        }
        return all;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden views and their whole subtrees are skipped. EditText contents and empty texts are
        // left out, so typed input never shows up in texts.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public View find(String text) {
        View view = find(root(), text);
        if (view == null) {
            throw new AssertionError("Not on the screen: " + text + " in " + texts());
        }
        return view;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // Returns the first shown TextView in depth-first order whose text equals exactly; unlike
        // collect, an EditText can match here.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text: a list row by the list, anything else by its nearest clickable view. */
    public void tap(String text) throws Exception {
        View view = find(text);
        // Climbs to the nearest clickable ancestor, but stops at a list's direct child so that
        // rows are tapped through their list. performItemClick returns false when the list has no
        // item click listener, and the row is then clicked itself.
        while (view.getParent() instanceof View && !(view.getParent() instanceof AdapterView) && !view.isClickable()) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            if (!list.performItemClick(view, position, list.getItemIdAtPosition(position))) {
                view.performClick();
            }
        } else {
            view.performClick();
        }
        settle();
    }

    /** Touches the list row as a finger would, down and up: the list decides whether it is an item's tap. */
    public void touch(View row) throws Exception {
        // The row's centre in its parent's coordinates, which is what the parent's
        // dispatchTouchEvent expects. The up comes 50 ms after the down, well short of a long
        // press.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        ((View) row.getParent()).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        ((View) row.getParent()).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** An address of this machine where no server listens: calls to it fail as when the network is gone. */
    public static String unreachable() throws Exception {
        // Binds a free loopback port with backlog 1 and closes the socket on return, so nothing is
        // listening on the address it gives.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/xmlrpc";
        }
    }

    /** The colour that the icon of the action bar item of that id name is tinted with. */
    public int iconTint(String idName) {
        androidx.appcompat.view.menu.ActionMenuItemView item = screen().findViewById(id(idName));
        Object icon = item.getItemData().getIcon().getConstantState();
        // Reads the private mTint field of the icon's constant state by reflection, so the icon's
        // drawable class must have that field.
        return ((android.content.res.ColorStateList) org.robolectric.util.ReflectionHelpers.getField(icon, "mTint")).getDefaultColor();
    }

    /** Selects the options menu item of that id name. */
    public void menu(String idName) throws Exception {
        shadowOf(screen()).clickMenuItem(id(idName));
        settle();
    }

    /** Scrolls the list shown to its end, as a finger would, until no more rows come. */
    public void scroll() throws Exception {
        // Repeats until a pass ends with the same row count, since reaching the end may load more
        // rows. Each pass scrolls one list height at a time, at most 50 times, settling after each
        // scroll.
        for (int count = -1; count != list().getCount(); ) {
            count = list().getCount();
            for (int i = 0; i < 50 && list().getLastVisiblePosition() < list().getCount() - 1; i++) {
                list().scrollListBy(list().getHeight());
                settle();
            }
        }
    }

    /** The list shown last in the screen's layout. */
    public android.widget.AbsListView list() {
        List<View> lists = new ArrayList<>();
        collectLists(screen().getWindow().getDecorView(), lists);
        // Takes the last list in depth-first order and throws when no AbsListView is shown;
        // RecyclerViews are not AbsListViews and are never returned.
        return (android.widget.AbsListView) lists.get(lists.size() - 1);
    }

    private static void collectLists(View view, List<View> lists) {
        // A shown list is added without looking inside it, so lists nested in a list are not
        // collected.
        if (view.isShown() && view instanceof android.widget.AbsListView) {
            lists.add(view);
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    public void type(String idName, String value) throws Exception {
        ((EditText) screen().findViewById(id(idName))).setText(value);
    }

    public void back() throws Exception {
        ((androidx.activity.ComponentActivity) screen()).getOnBackPressedDispatcher().onBackPressed();
        settle();
    }

    public int id(String idName) {
        // Resolves the name in the current screen's package; getIdentifier returns 0 when no such
        // id exists.
        return screen().getResources().getIdentifier(idName, "id", screen().getPackageName());
    }

    private int toastsSeen;

    /** The latest toast, once: null when none came since the last call. */
    public String toast() {
        // Compares the total number of toasts shown with the count already reported, so each toast
        // is reported at most once. When two came since the last call, only the latest one's text
        // is returned.
        if (ShadowToast.shownToastCount() == toastsSeen) {
            return null;
        }
        toastsSeen = ShadowToast.shownToastCount();
        return ShadowToast.getTextOfLatestToast();
    }
}
