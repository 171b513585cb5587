/*
 * Robolectric tests that run the app's main activity through Host against a local ForumServer and
 * check the Messages tab's conversation list: paging, failures, selection, sign-in and new
 * conversations. Each test creates its own host, often signing in straight through the repository
 * before opening the tab. The server is stopped after every test.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.Host;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ModuleManager;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.forum.model.ForumData;
import forumserver.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationListFragmentTest {
    private Host host;

    @After
    public void stop() {
        host.server.stop();
    }

    /**
     * Looked up afresh on each call by the tag "Messages", the same name the tab uses.
     */
    private ConversationListFragment fragment() {
        return (ConversationListFragment) host.main.getSupportFragmentManager().findFragmentByTag("Messages");
    }

    private void signIn(String user, String password) throws Exception {
        host.main.appContext.forumRepository.signIn(ModuleManager.FORUM_MODULE_ID, user, password);
    }

    @Test
    public void signedOutTheListShowsTheServersMessage() throws Exception {
        host = Host.start();
        host.tab("Messages");
        // Signed out, the server refuses the list: the empty view shows and the toast carries the
        // server's message.
        assertEquals(View.VISIBLE, host.main.findViewById(R.id.empty).getVisibility());
        assertEquals("Not signed in", host.toast());
    }

    @Test
    public void conversationsLoadPageByPageUntilAShortPage() throws Exception {
        host = Host.start();
        signIn("alice", "secret");
        host.tab("Messages");
        // The first page holds 20 conversations, and a full page leaves hasMorePages set.
        assertEquals(20, fragment().conversationAdapter.getCount());
        assertTrue(fragment().hasMorePages);
        assertEquals("Chat 1 about coats", fragment().conversationAdapter.getItem(0).title);

        // Page 1 brings only 2 more, 22 in all; a page shorter than 20 ends paging and removes the
        // footer.
        host.scroll();
        assertEquals(22, fragment().conversationAdapter.getCount());
        assertFalse(fragment().hasMorePages);
        assertEquals(1, fragment().pageIndex);
        assertEquals(0, fragment().listView.getFooterViewsCount());
        assertEquals(Color.WHITE, host.iconTint("menu_new_conversation"));

        // Refresh reloads from page 0 and restores the footer; scrolling again ends at 22, not 42,
        // so the reload replaced the rows.
        host.menu("menu_refresh");
        assertEquals(1, fragment().listView.getFooterViewsCount());
        host.scroll();
        assertEquals(22, fragment().conversationAdapter.getCount());
    }

    @Test
    public void aFailedLaterPageKeepsTheListAndScrollingRetries() throws Exception {
        host = Host.start();
        signIn("alice", "secret");
        host.tab("Messages");
        ForumData forum = host.main.appContext.forumRepository.getForumData(ModuleManager.FORUM_MODULE_ID);
        String token = forum.sessionInfo;
        // A stale session makes page 1 fail while the first 20 rows stay shown and the empty view
        // stays hidden.
        forum.sessionInfo = "stale";
        host.scroll();
        assertEquals("Not signed in", host.toast());
        assertEquals(View.VISIBLE, fragment().listView.getVisibility());
        assertEquals(View.GONE, fragment().emptyView.getVisibility());

        host.touch(fragment().footerView);
        // Touching the footer selects no conversation.
        assertNull(host.main.appContext.selectedItemHolder.selectedConversation);

        forum.sessionInfo = token;
        // With the session restored, scrolling the list retries the failed page.
        host.list().scrollListBy(-10);
        host.settle();
        assertEquals(22, fragment().conversationAdapter.getCount());
    }

    @Test
    public void tappingAConversationShowsItsTitle() throws Exception {
        host = Host.start();
        signIn("alice", "secret");
        host.tab("Messages");
        host.tap("Chat 2 about coats");
        assertEquals("c2", host.main.appContext.selectedItemHolder.selectedConversation.id);
        assertEquals("Chat 2 about coats", host.main.getTitle().toString());
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordsThenSignsIn() throws Exception {
        host = Host.start();
        host.tab("Messages");
        host.menu("menu_new_conversation");
        assertTrue(host.screen() instanceof ForumSignInActivity);

        host.type("user_name", "alice");
        host.tap("Sign in");
        assertEquals("Please fill in every field", host.toast());
        host.type("password", "wrong");
        host.tap("Sign in");
        assertEquals("Wrong password", host.toast());
        // Fields keep their text between taps, so user zed still has the wrong password and gets
        // the unknown-user message.
        host.type("user_name", "zed");
        host.tap("Sign in");
        assertEquals("Unknown user: zed", host.toast());

        host.type("user_name", "alice");
        host.type("password", "secret");
        host.tap("Sign in");
        // Success returns to the main screen with the repository signed in.
        assertSame(host.main, host.screen());
        assertTrue(host.main.appContext.forumRepository.getForumData(ModuleManager.FORUM_MODULE_ID).isSignedIn());
    }

    @Test
    public void aNewConversationShowsAtTheTopAfterTheReload() throws Exception {
        host = Host.start();
        signIn("alice", "secret");
        host.tab("Messages");
        host.scroll();
        host.menu("menu_new_conversation");
        assertTrue(host.screen() instanceof ForumNewConversationActivity);

        host.type("recipient", "nobody");
        host.type("subject", "Coats");
        host.type("text", "Which one?");
        host.tap("Send");
        // An unknown recipient is refused and the compose screen stays open for another try.
        assertEquals("Unknown user: nobody", host.toast());

        host.type("recipient", "carol");
        host.tap("Send");
        assertSame(host.main, host.screen());
        // Sending reloads from page 0: the new conversation is first and one page of 20 is shown
        // again, then 23 after the next page.
        assertEquals("Coats", fragment().conversationAdapter.getItem(0).title);
        assertEquals(20, fragment().conversationAdapter.getCount());
        host.scroll();
        assertEquals(23, fragment().conversationAdapter.getCount());
    }

    @Test
    public void namesAndAvatarsFallBack() throws Exception {
        host = new Host(ForumServer.fromData("user|1|ann|pw||avatar/ann.png|\nuser|2|ben|pw|||\n"
                + "conversation|c1|From ann|1,2|1|1\nconversation|c2|From ben|1,2|2|2\nconversation|c3|From a stranger|1,2|9|3\n"));
        signIn("ann", "pw");
        host.tab("Messages");
        // Sender names come from the user list; c3's sender id 9 has no user and is shown as the
        // bare id.
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("ann", "ben", "9")));

        SimpleDraweeView annAvatar = host.row("From ann").findViewById(R.id.usericon);
        assertNotNull(annAvatar.getController());
        SimpleDraweeView benAvatar = host.row("From ben").findViewById(R.id.usericon);
        // ben has no avatar path, so no image controller is set, yet a placeholder drawable still
        // shows.
        assertNull(benAvatar.getController());
        assertNotNull(benAvatar.getDrawable());
    }
}
