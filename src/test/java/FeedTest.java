/*
 * Checks the friends feed against the public feed, the comment screen with its send button and
 * comment count, and the text shown for an empty feed. All of it is driven through Phone and
 * compared with what the backend holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FeedTest {
    /**
     * Collects each item's login in screen order; an item without a login adds null.
     */
    private static List<Object> authors(int screen) {
        List<Object> logins = new ArrayList<>();
        for (Object item : Phone.items(screen)) {
            logins.add(Phone.get(item, "login"));
        }
        return logins;
    }

    @Test
    public void friendsFeedHoldsFriendsMessagesAndPublicFeedEveryones() {
        Phone.start();
        Phone.login("ann", "ann123");
        Phone.choose(22);
        Phone.waitScreen(20);
        assertTrue(authors(20).containsAll(java.util.Arrays.asList("ann", "boris", "vera")));
        // dima is not ann's friend, so only the public feed opened from the main menu lists dima's
        // message.
        assertFalse(authors(20).contains("dima"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(0);
        Phone.choose(130);
        Phone.waitScreen(44);
        assertTrue(authors(44).contains("dima"));
    }

    @Test
    public void commentsOpenAndAnAddedCommentRaisesTheCount() {
        Phone.start();
        Phone.login("ann", "ann123");
        Phone.choose(22);
        Phone.waitScreen(20);
        Phone.choose("Coffee near Red Square");
        Phone.waitScreen(61);
        // The comment screen fills in later: the message, one item per comment, then three more
        // items that include the comment field at index 4 and its send button at index 5.
        Phone.waitFor(() -> Phone.items(61).size() == 1 + 2 + 3);
        assertEquals("boris", Phone.get(Phone.items(61).get(1), "login"));
        int message = (Integer) Phone.get(Phone.items(61).get(0), "itemId");

        Phone.focus(4);
        // a character the font lacks still lets the comment wrap
        Phone.enter("Me too \u00absee you at the coffee place near the square tomorrow\u00bb");
        assertTrue((Boolean) Phone.get(Phone.items(61).get(5), "enabled"));
        Phone.choose(45);
        // After sending, the screen reloads with three comments, so the new comment sits at index
        // 3 and the total is seven items.
        Phone.waitFor(() -> Phone.screen() == 61 && Phone.items(61).size() == 1 + 3 + 3);
        assertTrue(((String) Phone.get(Phone.items(61).get(3), "text")).contains("Me too"));
        assertTrue((Integer) Phone.get(Phone.items(61).get(3), "lineCount") > 1);
        // The backend and the message item's commentCount both read 3 after the new comment.
        assertEquals(3, Phone.server.commentCount(message));
        assertEquals(3, Phone.get(Phone.items(61).get(0), "commentCount"));

        // Fire on the message at the top opens nothing and takes no comment level
        Phone.focus(0);
        Phone.press(Phone.FIRE);
        assertEquals(61, Phone.screen());
        // Fire on a comment opens screen 62, which loads four items.
        Phone.focus(1);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(62);
        Phone.waitFor(() -> Phone.items(62).size() == 1 + 3);
    }

    @Test
    public void emptyFeedShowsTheEmptyFeedText() {
        Phone.start();
        Phone.login("ira", "ira123");
        Phone.choose(22);
        Phone.waitScreen(20);
        assertEquals(1, Phone.items(20).size());
        // An empty feed holds a single item whose text is string 167 of Game.strings.
        assertEquals(((String[]) Phone.get("Game", "strings"))[167], Phone.get(Phone.items(20).get(0), "text"));
    }
}
