/*
 * Robolectric tests of ForumTopicFragment through Host against a local ForumServer. They cover
 * browsing forum levels, paging with pinned topics, failures and retries, row layout, the
 * subscribed and other list modes, refresh, new topics, long-press actions, search, and hiding the
 * bars on scroll. Helpers find the visible fragment on whichever screen is on top and read its
 * rows as titles, so assertions run against what the adapter holds. Each test builds its own host,
 * and the server stops after it.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.Host;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ModuleManager;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.forum.api.ForumApi;
import app.forum.model.ForumData;
import forumserver.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTopicFragmentTest {
    private Host host;

    @After
    public void stop() {
        host.server.stop();
    }

    private ForumTopicFragment shown() {
        // Looks in the main activity's fragments when it is on top, otherwise in the top
        // activity's. When several topic fragments are visible, the last one found wins, as the
        // loop never stops early.
        ForumTopicFragment shown = null;
        for (androidx.fragment.app.Fragment f : Host.fragments(host.screen() == host.main
                ? host.main.getSupportFragmentManager()
                : ((androidx.fragment.app.FragmentActivity) host.screen()).getSupportFragmentManager())) {
            if (f instanceof ForumTopicFragment && f.isVisible()) {
                shown = (ForumTopicFragment) f;
            }
        }
        return shown;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < shown().adapter.getCount(); i++) {
            // Forum rows are named by forumName, all others by title.
            titles.add(shown().adapter.getItem(i).type == app.forum.model.ForumListItem.ItemType.Forum
                    ? shown().adapter.getItem(i).forumName : shown().adapter.getItem(i).title);
        }
        return titles;
    }

    /**
     * Signs in as alice straight through the repository, skipping the sign-in screen.
     */
    private void signIn() throws Exception {
        host.main.appContext.forumRepository.signIn(ModuleManager.FORUM_MODULE_ID, "alice", "secret");
    }

    @Test
    public void forumsTabBrowsesTheLevelsAndBackWalksBack() throws Exception {
        host = Host.start();
        host.tab("Forums");
        // Each tap opens one level deeper, and each back returns exactly one level.
        host.tap("Trends");
        host.tap("Street Style");
        assertEquals("Welcome to Street Style", titles().get(0));
        host.back();
        assertTrue(host.texts().contains("Runway"));
        assertFalse(host.texts().contains("Welcome to Street Style"));
        host.back();
        assertTrue(host.texts().containsAll(Arrays.asList("Trends", "Community", "Marketplace")));
        assertFalse(host.texts().contains("Runway"));
    }

    @Test
    public void browseMergesPinnedTopicsFirstAndPagesUntilAShortPage() throws Exception {
        host = Host.start();
        host.tab("Forums");
        host.tap("Trends");
        host.tap("Street Style");
        // Stickies come back newest first (3, 2) and are inserted at the top one by one, then
        // the announcement above them.
        assertEquals(Arrays.asList("Welcome to Street Style", "Posting rules", "Photo thread pinned", "Removed spam post"),
                titles().subList(0, 4));
        // The first page gives 23 rows; the next, short page adds 4 for 27 and ends paging,
        // removing the footer.
        assertEquals(23, titles().size());
        assertTrue(shown().canLoadMore);

        host.scroll();
        assertEquals(27, titles().size());
        assertFalse(shown().canLoadMore);
        assertEquals(0, shown().listView.getFooterViewsCount());
        assertEquals(Color.WHITE, host.iconTint("menu_refresh"));

        // Reloading from page 0 pages on again: a pull, the menu, a new topic.
        shown().onRefresh();
        host.settle();
        host.scroll();
        // Ending at 27 each time shows the reload replaced the rows instead of appending to them.
        assertEquals(27, titles().size());
        host.menu("menu_refresh");
        host.scroll();
        assertEquals(27, titles().size());
        signIn();
        shown().fab.performClick();
        host.settle();
        host.type("subject", "Street look 28");
        host.type("text", "Outfit number 28");
        host.tap("Post");
        host.scroll();
        // Posting a topic reloads too, and paging on then gives 28, one more than before.
        assertEquals(28, titles().size());
    }

    @Test
    public void aFailedPageKeepsTheTopicsAndScrollingRetries() throws Exception {
        host = Host.start();
        host.tab("Forums");
        host.tap("Trends");
        host.tap("Street Style");
        ForumData forum = host.main.appContext.forumRepository.getForumData(ModuleManager.FORUM_MODULE_ID);
        String url = forum.url;
        // An unreachable URL makes the next page fail with the standard error toast while the 23
        // rows stay shown.
        forum.url = Host.unreachable();
        host.scroll();
        assertEquals(host.main.getString(R.string.standard_error_message), host.toast());
        assertEquals(View.VISIBLE, shown().listView.getVisibility());
        assertEquals(23, titles().size());

        shown().onUpOrCancelMotionEvent(ScrollState.UP); // the scrolling finger lifts: the bars hide
        host.scroll();
        host.touch(shown().footerView);
        forum.url = url;
        // With the URL back, scrolling the list retries the failed page and reaches 27.
        host.list().scrollListBy(-10);
        host.settle();
        assertEquals(27, titles().size());
    }

    @Test
    public void rowsHideZeroCountsAndShowSeparatorsOnlyBetweenVisibleLabels() throws Exception {
        host = new Host(ForumServer.fromData("user|1|ann|pw|Ann A.||\nuser|2|ben|pw|||\nforum|1|-1|F||0|\n"
                + "topic|1|1|1|All counts||5|0|10|x\nreply|1|2|5\n"
                + "topic|2|1|2|Views only||5|3|20|\n"
                + "topic|3|1|2|Nothing yet|deleted|0|0|30|\n"));
        host.tab("Forums");
        host.tap("F");
        // Separators show only between visible counts, and zero counts are hidden. The author
        // shows as the display name when one is set, otherwise as the user name.
        View all = host.row("All counts");
        assertEquals(View.VISIBLE, all.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.VISIBLE, all.findViewById(R.id.breaker2).getVisibility());
        assertEquals(View.GONE, all.findViewById(R.id.like_num).getVisibility());
        assertEquals("Ann A.", text(all, R.id.topicauthor));

        View views = host.row("Views only");
        assertEquals(View.GONE, views.findViewById(R.id.reply_num).getVisibility());
        assertEquals(View.GONE, views.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.VISIBLE, views.findViewById(R.id.breaker2).getVisibility());
        assertEquals(View.VISIBLE, views.findViewById(R.id.breaker3).getVisibility());
        assertEquals("ben", text(views, R.id.topicauthor));
        assertEquals(View.GONE, views.findViewById(R.id.shortcontent).getVisibility());

        // A deleted topic's title is struck through, and its row shows neither of the first two
        // separators.
        View deleted = host.row("Nothing yet");
        assertTrue((((TextView) deleted.findViewById(R.id.topictitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.GONE, deleted.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.GONE, deleted.findViewById(R.id.breaker2).getVisibility());
        assertTrue((((TextView) all.findViewById(R.id.topictitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) == 0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void subscribedListsForumsFirstAndOpensThemInTheTab() throws Exception {
        host = Host.start();
        signIn();
        host.tab("Subscribed");
        // Subscribed forums come before subscribed topics.
        assertEquals(Arrays.asList("Runway", "Community", "Best runway of the year", "Street look 4"), titles());
        // A forum tapped here opens inside this tab, and two backs return to the subscribed list.
        host.tap("Runway");
        host.tap("Paris Week");
        assertEquals(Arrays.asList("Paris day one"), titles());
        host.back();
        host.back();
        assertEquals("Runway", titles().get(0));
    }

    @Test
    public void everyListModeLoadsItsTopics() throws Exception {
        host = Host.start();
        signIn();
        String[][] expected = { { "Unread", "Paris day one" }, { "Timeline", "Paris day one" },
                { "Participated", "Paris day one" }, { "Started", "Best runway of the year" },
                { "Replied", "Paris day one" } };
        for (String[] tab : expected) {
            host.tab(tab[0]);
            // Each mode's tab shows its expected first topic; the tab name is the failure message.
            assertEquals(tab[0], tab[1], titles().get(0));
        }
        // After the last mode, Replied, nothing more can be loaded.
        assertFalse(shown().canLoadMore);
    }

    @Test
    public void oneShotModesShowTheServersMessageOnFailure() throws Exception {
        host = Host.start();
        host.tab("Started");
        // Started needs a signed-in user; the failure shows the server's message and the empty
        // view in place of the list.
        assertEquals("Unknown user", host.toast());
        assertEquals(View.VISIBLE, shown().emptyView.getVisibility());
        assertEquals(View.GONE, shown().listView.getVisibility());
    }

    @Test
    public void refreshClearsTheSubscribedCacheAndReloads() throws Exception {
        host = Host.start();
        signIn();
        host.tab("Subscribed");
        assertTrue(titles().contains("Street look 4"));
        // A second ForumData sharing the URL and session changes subscriptions on the server
        // without going through the fragment or its cached list.
        ForumData other = new ForumData();
        other.url = host.main.appContext.forumRepository.getForumData(ModuleManager.FORUM_MODULE_ID).url;
        other.sessionInfo = host.main.appContext.forumRepository.getForumData(ModuleManager.FORUM_MODULE_ID).sessionInfo;
        new ForumApi().call(other, "unsubscribe_topic", "4");
        // The menu refresh clears the cached subscriptions, so the topic removed on the server is
        // gone.
        host.menu("menu_refresh");
        assertFalse(titles().contains("Street look 4"));

        new ForumApi().call(other, "subscribe_topic", "31");
        // A pull reloads too and picks up the newly subscribed topic.
        shown().onRefresh();
        host.settle();
        assertTrue(titles().contains("Selling a vintage coat"));
    }

    @Test
    public void newTopicAsksToSignInThenPostsAndReloads() throws Exception {
        host = Host.start();
        host.tab("Forums");
        host.tap("Marketplace");
        // Signed out, the button opens sign-in first; after signing in, the same button opens the
        // new-topic screen.
        shown().fab.performClick();
        host.settle();
        assertTrue(host.screen() instanceof ForumSignInActivity);
        host.type("user_name", "alice");
        host.type("password", "secret");
        host.tap("Sign in");

        shown().fab.performClick();
        host.settle();
        assertTrue(host.screen() instanceof ForumNewTopicActivity);
        host.type("text", "Never worn");
        host.tap("Post");
        assertEquals("Please fill in every field", host.toast());
        host.type("subject", "Selling boots");
        host.tap("Post");
        // A missing subject is refused; once posted, the new topic heads the forum's reloaded
        // list.
        assertEquals(Arrays.asList("Selling boots", "Selling a vintage coat"), titles());
    }

    @Test
    public void longPressActsOnThePressedTopic() throws Exception {
        host = Host.start();
        signIn();
        host.tab("Timeline");
        assertEquals("Best runway of the year", titles().get(1));
        host.longPress("Best runway of the year");
        assertTrue(host.texts().contains("Best runway of the year"));
        // The long-press menu is titled with the pressed topic. Toggling unsubscribes topic 28
        // here, both on screen and in the server's first page of 20 subscriptions.
        host.tap("Subscribe or unsubscribe");
        assertFalse(shown().adapter.getItem(1).isSubscribed);
        assertEquals(View.GONE, host.row("Best runway of the year").findViewById(R.id.subscribe_icon).getVisibility());
        assertFalse(host.main.appContext.forumRepository.getSubscribedTopics(ModuleManager.FORUM_MODULE_ID, 0, 20)
                .stream().anyMatch(t -> t.topicId.equals("28")));

        host.longPress("Best runway of the year");
        host.tap("Share");
        // The sent intent wraps the share intent. Its text is the title, a blank line, then the
        // forum URL with /xmlrpc replaced by /topic/28.
        Intent share = host.sent.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Best runway of the year\n\n" + host.main.appContext.forumRepository
                .getForumData(ModuleManager.FORUM_MODULE_ID).url.replace("/xmlrpc", "/topic/28"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFailedSubscribeToastsTheServersMessage() throws Exception {
        host = Host.start();
        signIn();
        host.tab("Timeline");
        // With a stale session the toggle fails: the server's message is toasted and the row stays
        // unsubscribed.
        host.main.appContext.forumRepository.getForumData(ModuleManager.FORUM_MODULE_ID).sessionInfo = "stale";
        host.longPress("Paris day one");
        host.tap("Subscribe or unsubscribe");
        assertEquals("Not signed in", host.toast());
        assertFalse(shown().adapter.getItem(0).isSubscribed);
        assertEquals(View.GONE, host.row("Paris day one").findViewById(R.id.subscribe_icon).getVisibility());
    }

    @Test
    public void tappingATopicShowsItsTitle() throws Exception {
        host = Host.start();
        host.tab("Timeline");
        host.tap("Paris day one");
        // Tapping a topic records it as the selected item and sets the activity title.
        assertEquals("29", host.main.appContext.selectedItemHolder.selectedItem.topicId);
        assertEquals("Paris day one", host.main.getTitle().toString());
    }

    @Test
    public void searchShowsTheTopicsFound() throws Exception {
        host = Host.start();
        signIn();
        host.tab("Timeline");
        host.search("coat");
        assertTrue(host.screen() instanceof ForumSearchActivity);
        // Results open in ForumSearchActivity, so shown reads that screen's fragment.
        assertEquals(Arrays.asList("Selling a vintage coat"), titles());
    }

    @Test
    public void scrollingUpHidesTheBarsAndDownShowsThem() throws Exception {
        host = Host.start();
        host.tab("Forums");
        host.tap("Marketplace");
        // UP hides the toolbar, banner and button, and DOWN brings all three back.
        shown().onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(host.main.isToolbarShown());
        assertEquals(View.GONE, host.main.findViewById(R.id.banner).getVisibility());
        assertTrue(shown().fab.isHidden());
        shown().onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(host.main.isToolbarShown());
        assertEquals(View.VISIBLE, host.main.findViewById(R.id.banner).getVisibility());
        assertFalse(shown().fab.isHidden());
    }
}
