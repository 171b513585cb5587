/*
 * Drives the app's Home, Explore, Files and Media tabs under Robolectric through Host, and checks
 * what their list adapters hold and what the screen shows. Each test first writes any preferences,
 * files or media it needs and then calls Host.start, which launches MainActivity. It then switches
 * tabs with host.tab and reads each adapter through the fragment tagged with that tab's name. The
 * after-method stops the server of the Host each test started, so every test must assign host
 * before anything can fail. The titles helper flattens rows to strings so that a whole list
 * compares in one assertion.
 */
package app.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.Host;
import com.appyet.context.ModuleManager;
import com.appyet.fragment.ExploreFragment;
import com.appyet.fragment.FilesFragment;
import com.appyet.fragment.HomeFragment;
import com.appyet.fragment.HomeFragment.HomeItem;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListTabsTest {
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards; only the media test uses it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;

    @After
    public void stop() {
        // Relies on the test having assigned host; it stays null if a test fails before Host.start
        // returns.
        host.server.stop();
    }

    private <T> T fragment(String tab) {
        // Fragments are tagged with their tab's name. The unchecked cast lets callers assign the
        // result to any fragment type, and a wrong type fails only at that assignment.
        return (T) host.main.getSupportFragmentManager().findFragmentByTag(tab);
    }

    private static List<String> titles(List<HomeItem> items) {
        List<String> titles = new ArrayList<>();
        for (HomeItem item : items) {
            // Rows with no type keep their bare title, and typed rows become type or type:title.
            // For example, a group row with type _GROUP and title Trends gives "_GROUP:Trends",
            // and a header with no title gives "_HEADER".
            titles.add(item.type == null ? item.title : item.type + (item.title != null ? ":" + item.title : ""));
        }
        return titles;
    }

    @Test
    public void homeShowsTheForumsByCategoryAndSearchFiltersThem() throws Exception {
        host = Host.start();
        // The test signs in, then visits Files before Home; the badge expectations below are
        // checked after this sequence.
        host.main.appContext.forumRepository.signIn(ModuleManager.FORUM_MODULE_ID, "carol", "pass3");
        host.tab("Files");
        host.tab("Home");
        HomeFragment home = fragment("Home");
        // Positions run: 0 header, 1 search row, 2 a forum outside any group, then each group row
        // followed by its forums. So position 5 is Street Style and position 7 is Introductions.
        assertEquals(Arrays.asList("_HEADER", "_SEARCH", "Marketplace", "_GROUP:Trends", "Street Style", "Runway",
                "_GROUP:Community", "Introductions"), titles(home.adapter.items));
        assertEquals("New", home.adapter.items.get(5).badge);
        assertNull(home.adapter.items.get(7).badge);
        RecyclerView list = host.main.findViewById(R.id.list);
        // Rebinds the holder that already shows Street Style at its own position 5. This checks
        // that a second bind still leaves the subtitle shown and the thumbnail hidden.
        RecyclerView.ViewHolder reused = list.getChildViewHolder(host.row("Street Style"));
        home.adapter.onBindViewHolder(reused, 5);
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.home_item_subtitle).getVisibility());
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.home_item_thumb).getVisibility());

        // Matching ignores case, so MARKET finds Marketplace, and the header and search rows stay
        // at the top.
        host.search("MARKET");
        assertEquals(Arrays.asList("_HEADER", "_SEARCH", "Marketplace"), titles(home.adapter.items));

        host.search("RUN");
        // A match inside a group keeps its group row above it, and groups with no match drop out.
        // Four attached children means the RecyclerView laid out exactly these rows.
        assertEquals(Arrays.asList("_HEADER", "_SEARCH", "_GROUP:Trends", "Runway"), titles(home.adapter.items));
        assertEquals(4, list.getChildCount());
        // Submitting a search must leave the soft keyboard hidden.
        assertFalse(shadowOf((android.view.inputmethod.InputMethodManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        ClearableEditText field = host.main.findViewById(R.id.search_edittext);
        assertTrue(field.isClearIconShown());
        // An ACTION_UP 2 px inside the right edge lands where the clear icon is drawn. onTouch is
        // called directly instead of dispatched, and settle lets the emptied query refilter the
        // list.
        field.onTouch(field, MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, field.getWidth() - 2, 5, 0));
        host.settle();
        assertEquals("", field.getText().toString());
        // 8 is the full unfiltered row count from the first assertion.
        assertEquals(8, home.adapter.getItemCount());
        assertTrue(host.texts().containsAll(Arrays.asList("Street Style", "New", "Runway")));
    }

    @Test
    public void searchModeTwoUsesTheSecondAdapterWithHeaderAndFooter() throws Exception {
        // Written before Host.start, so MainActivity starts with search_mode 2 and corner_style 1
        // already stored.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("search_mode", 2).putInt("corner_style", 1).commit();
        host = Host.start();
        host.tab("Home");
        HomeFragment home = fragment("Home");
        // In this mode only adapter2 is set. Its 6 items begin and end with view type 0 rows at
        // positions 0 and 5, with type 1 rows in between, and the last row has id -2.
        assertNull(home.adapter);
        assertEquals(6, home.adapter2.getItemCount());
        assertEquals(0, home.adapter2.getItemViewType(0));
        assertEquals(1, home.adapter2.getItemViewType(1));
        assertEquals(0, home.adapter2.getItemViewType(5));
        assertEquals(-2, home.adapter2.getItemId(5));
        // No search field is laid out in this mode. With corner_style 1, the first thumbnail found
        // is rounded as a circle.
        assertNull(host.main.findViewById(R.id.search_edittext));
        SimpleDraweeView thumb = host.main.findViewById(R.id.home_item_thumb);
        assertTrue(thumb.getHierarchy().getRoundingParams().getRoundAsCircle());
    }

    @Test
    public void homeViewTypesMapTheRowKinds() throws Exception {
        host = Host.start();
        host.tab("Home");
        HomeListAdapter adapter = ((HomeFragment) fragment("Home")).adapter;
        // A row whose type the adapter has no case for is appended at position 8. It must map to
        // view type 1, the same as the forum row at position 2, while header is 0, search 3 and
        // group 2.
        HomeItem other = new HomeItem();
        other.type = "_OTHER";
        adapter.items.add(other);
        assertEquals(Arrays.asList(0, 3, 1, 2, 1), Arrays.asList(adapter.getItemViewType(0), adapter.getItemViewType(1),
                adapter.getItemViewType(2), adapter.getItemViewType(3), adapter.getItemViewType(8)));
    }

    @Test
    public void diffUpdatesKeepUnchangedRowsAndRebindChangedOnes() throws Exception {
        host = Host.start();
        host.tab("Home");
        HomeListAdapter adapter = ((HomeFragment) fragment("Home")).adapter;
        List<String> events = new ArrayList<>();
        // Records each notification so the expected list checks that replaceItems reports exactly
        // these fine-grained events. Any other notification breaks the equality: an unexpected
        // range event is recorded as an extra entry, and a full refresh calls onChanged, which is
        // not recorded.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeChanged(int start, int count, Object payload) { events.add("changed " + start); }
            @Override public void onItemRangeInserted(int start, int count) { events.add("inserted " + start); }
            @Override public void onItemRangeRemoved(int start, int count) { events.add("removed " + start + "+" + count); }
        });
        List<HomeItem> next = new ArrayList<>(adapter.items);
        HomeItem renamed = new HomeItem();
        // The new item copies position 4's id, so it counts as the same row with new content and
        // gives one change event. Dropping position 7 gives one removal, and the removal is
        // reported first.
        renamed.id = next.get(4).id;
        renamed.title = "Runway Shows";
        next.set(4, renamed);
        next.remove(7);
        adapter.replaceItems(next);
        assertEquals(Arrays.asList("removed 7+1", "changed 4"), events);
        assertEquals("Runway Shows", adapter.getItem(4).title);
    }

    @Test
    public void exploreGroupsTheLatestTopicsByForumAndSelectsSubscribedOnes() throws Exception {
        host = Host.start();
        // Signs in so that forums the account follows come out selected; item 5 is one, and a "√"
        // text is shown.
        host.main.appContext.forumRepository.signIn(ModuleManager.FORUM_MODULE_ID, "alice", "secret");
        host.tab("Explore");
        ExploreFragment explore = fragment("Explore");
        // Rows are: header, search row, a group row for a forum (Paris Week), its topics from
        // position 3, then the next entry at 4. View types follow: 0 header, 3 search, 2 group, 1
        // topic.
        assertEquals("_SEARCH", explore.adapter.getItem(1).type);
        assertEquals("Paris Week", explore.adapter.getItem(2).title);
        assertEquals("Paris day one", explore.adapter.getItem(3).title);
        assertEquals("Runway", explore.adapter.getItem(4).title);
        assertTrue(explore.adapter.getItem(5).selected);
        assertEquals(Arrays.asList(0, 3, 2, 1), Arrays.asList(explore.adapter.getItemViewType(0),
                explore.adapter.getItemViewType(1), explore.adapter.getItemViewType(2), explore.adapter.getItemViewType(3)));
        assertTrue(host.texts().contains("√"));

        RecyclerView list = host.main.findViewById(R.id.list);
        // Takes a holder whose thumbnail is visible and rebinds it to position 3. The thumbnail
        // must then be hidden, not left over from the earlier bind.
        RecyclerView.ViewHolder reused = list.getChildViewHolder(host.row("Best runway of the year"));
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.home_item_thumb).getVisibility());
        explore.adapter.onBindViewHolder(reused, 3);
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.home_item_thumb).getVisibility());
    }

    /**
     * Creates a file of exactly size bytes in the app's files folder. setLength extends the file
     * without writing content; only the name and size are used.
     */
    private File file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void filesShowSizesByThresholdIconsByTypeAndDeleteRemovesThem() throws Exception {
        // The sizes sit on the unit thresholds: exactly 1024 bytes still shows in bytes, and 2048
        // shows as 2 KB. Exactly 1048576 still shows in KB, and 1572864 = 1.5 × 1048576 shows as
        // 1.5 MB. The size is the second text after the name in each row.
        file("a-exact-kb.bin", 1024);
        file("b-two-kb.txt", 2048);
        file("c-exact-mb.txt", 1024 * 1024);
        file("d-mb-and-half.mp3", 1572864);
        File photo = file("0-photo.jpg", 10);
        host = Host.start();
        host.tab("Files");
        List<String> texts = host.texts();
        assertEquals("1024 bytes", texts.get(texts.indexOf("a-exact-kb.bin") + 2));
        assertEquals("2 KB", texts.get(texts.indexOf("b-two-kb.txt") + 2));
        assertEquals("1024 KB", texts.get(texts.indexOf("c-exact-mb.txt") + 2));
        assertEquals("1.5 MB", texts.get(texts.indexOf("d-mb-and-half.mp3") + 2));

        // Generic and text icons carry a colour filter, while the audio icon uses its own drawable
        // with none. Only the image row has a drawee controller set.
        SimpleDraweeView unknown = icon("a-exact-kb.bin"), text = icon("b-two-kb.txt"), audio = icon("d-mb-and-half.mp3");
        assertNotNull(unknown.getColorFilter());
        assertNotNull(text.getColorFilter());
        assertNull(audio.getColorFilter());
        assertEquals(R.drawable.ic_audio, shadowOf(audio.getDrawable()).getCreatedFromResId());
        assertNotNull(icon("0-photo.jpg").getController());
        assertNull(audio.getController());
        RecyclerView list = host.main.findViewById(R.id.list);
        // Rebinds the text file's holder to the audio file's position, checking that the colour
        // filter from the earlier bind is cleared.
        RecyclerView.ViewHolder reused = list.getChildViewHolder(host.row("b-two-kb.txt"));
        ((FilesFragment) fragment("Files")).adapter.onBindViewHolder(reused, list.getChildViewHolder(host.row("d-mb-and-half.mp3")).getAdapterPosition());
        assertNull(((SimpleDraweeView) reused.itemView.findViewById(R.id.icon)).getColorFilter());

        // Uses the row's context button, then Delete. The file must be gone from disk and from the
        // screen, and the list must drop from 5 rows to 4.
        host.tapIn("0-photo.jpg", "context");
        host.tap("Delete");
        assertFalse(photo.exists());
        assertFalse(host.texts().contains("0-photo.jpg"));
        assertEquals(4, ((FilesFragment) fragment("Files")).adapter.getItemCount());
    }

    private SimpleDraweeView icon(String name) {
        return host.row(name).findViewById(R.id.icon);
    }

    @Test
    public void mediaShowsAHeaderPerFolderAndEachFile() throws Exception {
        // Two albums holding five files. Each file's modification time is one day (86400000 ms)
        // later than the one before it in the array, so sunset is newer than city and party newer
        // than beach.
        File root = folder.newFolder("media");
        new File(root, "Camera").mkdir();
        new File(root, "Saved").mkdir();
        String[] files = { "Saved/city.png", "Camera/beach.png", "Saved/sunset.jpg", "Camera/party.mp4", "Saved/notes.txt" };
        for (int i = 0; i < files.length; i++) {
            File file = new File(root, files[i]);
            file.createNewFile();
            file.setLastModified(1700000000000L + i * 86400000L);
        }
        // Registered before Host.start, so the app's MediaStore queries are answered from this
        // folder.
        Host.mediaStore(root);
        host = Host.start();
        host.tab("Media");
        List<String> rows = new ArrayList<>();
        for (com.appyet.entity.mediastore.MediaStoreItem item : ((com.appyet.fragment.MediaFragment) fragment("Media")).adapter.items) {
            rows.add(item.type + ":" + item.title);
        }
        // Type 0 rows are album headers and type 1 rows are files, with files newest first within
        // each album. notes.txt is left out because it is neither an image nor a video.
        assertEquals(Arrays.asList("0:Saved", "1:sunset", "1:city", "0:Camera", "1:beach", "1:party"), rows);
        List<String> texts = host.texts();
        assertTrue(texts.containsAll(Arrays.asList("Saved", "sunset", "city")));
        assertFalse(texts.contains("notes"));
    }
}
