/*
 * Robolectric tests of the Statistics tab through Host. They cover which label and value rows
 * show, tapping a label, refresh, the server hiding some counts or refusing outright, and the
 * cutting of long values. Rows are read as the visible texts between the Statistics tab label and
 * the Home label, alternating label and value.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.Host;
import com.appyet.context.ModuleManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.forum.model.StatisticsItem;
import forumserver.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest {
    /**
     * A minimal forum for exact counts; tests append setting lines to it.
     */
    private static final String SMALL_FORUM = "user|1|ann|pw|||\nuser|2|ben|pw|||\nforum|1|-1|F||0|\n"
            + "topic|1|1|1|T||0|0|5|x\nreply|1|1|3\n";
    private Host host;

    @After
    public void stop() {
        host.server.stop();
    }

    private List<String> rows() {
        List<String> texts = host.texts();
        return texts.subList(texts.indexOf("Statistics") + 1, texts.indexOf("Home"));
    }

    @Test
    public void statisticsTabShowsTheCountsAndRefreshReloads() throws Exception {
        host = Host.start();
        host.tab("Timeline");
        host.tab("Statistics");
        assertEquals(Arrays.asList("Threads", "30", "Posts", "37", "Members", "4", "Active members", "4",
                "Online", "0", "Guests online", "7"), rows());
        assertEquals(View.GONE, host.main.findViewById(R.id.empty).getVisibility());
        assertEquals(Color.WHITE, host.iconTint("menu_refresh"));

        // Tapping a label toasts its full value.
        host.tap("Members");
        assertEquals("4", host.toast());

        // After bob signs in, a refresh reloads the counts and Online becomes 1.
        host.main.appContext.forumRepository.signIn(ModuleManager.FORUM_MODULE_ID, "bob", "hunter2");
        host.menu("menu_refresh");
        List<String> rows = rows();
        assertEquals("1", rows.get(rows.indexOf("Online") + 1));
    }

    @Test
    public void countsTheServerLeavesOutAreSkippedInOrder() throws Exception {
        host = new Host(ForumServer.fromData(SMALL_FORUM + "setting|hide_stats|total_posts,total_online\n"));
        host.tab("Statistics");
        // Hidden counts are dropped and the rest keep their order.
        assertEquals(Arrays.asList("Threads", "1", "Members", "2", "Active members", "1"), rows());
    }

    @Test
    public void longValuesAreCutTo19CharactersAndTapShowsThemWhole() throws Exception {
        host = new Host(ForumServer.fromData(SMALL_FORUM));
        host.tab("Statistics");
        ForumStatisticsFragment fragment = (ForumStatisticsFragment) host.main.getSupportFragmentManager()
                .findFragmentByTag("Statistics");
        StatisticsItem item = new StatisticsItem();
        item.label = "Long";
        item.value = "123456789012345678901234";
        StatisticsItem exact = new StatisticsItem();
        exact.label = "Exact";
        exact.value = "12345678901234567890";
        // A card is built by hand with one 24-character value and one 20-character value.
        ForumStatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(host.main.appContext);
        card.setItems(Arrays.asList(item, exact));
        fragment.statisticsCard.m(card);
        host.settle();

        // Values up to 20 characters show whole. The 24-character one is cut to its first 19
        // characters plus "...", and tapping its label toasts it whole.
        assertTrue(host.texts().contains("1234567890123456789..."));
        assertTrue(host.texts().contains("12345678901234567890"));
        host.tap("Long");
        assertEquals("123456789012345678901234", host.toast());
    }

    @Test
    public void aRefusalShowsTheEmptyViewAndTheServersMessage() throws Exception {
        host = new Host(ForumServer.fromData(SMALL_FORUM + "setting|statistics_refused|Statistics are private\n"));
        host.tab("Messages");
        host.tab("Statistics");
        // A refusal shows the empty view, hides the card and toasts the server's message.
        assertEquals(View.VISIBLE, host.main.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, host.main.findViewById(R.id.card_statistics_stats).getVisibility());
        assertEquals("Statistics are private", host.toast());
    }
}
