/*
 * Checks the friends list screen: the order of logins, confirming and refusing a request, removing
 * a friend, and sending a request from a public feed item. Each case compares the list and the
 * main menu with the friendships and requests the backend holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FriendsTest {
    /**
     * Keeps the logins of visible items that have one, in list order.
     */
    private static List<Object> visibleLogins() {
        List<Object> logins = new ArrayList<>();
        for (Object item : Phone.items(39)) {
            if ((Boolean) Phone.get(item, "visible") && Phone.get(item, "login") != null) {
                logins.add(Phone.get(item, "login"));
            }
        }
        return logins;
    }

    private static void openFriends(String user, String password) {
        Phone.start();
        Phone.login(user, password);
        Phone.choose(25);
        Phone.waitScreen(39);
    }

    @Test
    public void listShowsFriendsAndConfirmingARequestMakesAFriend() {
        openFriends("ann", "ann123");
        // dima, who has sent ann a request, comes first, followed by ann's friends.
        assertEquals(java.util.Arrays.asList("dima", "boris", "vera", "gleb"), visibleLogins());
        // Confirming the request makes them friends, and the main menu's request item loses its
        // count and shows plain string 25.
        Phone.choose(144);
        Phone.waitFor(() -> Phone.server.friends("ann", "dima"));
        assertEquals(((String[]) Phone.get("Game", "strings"))[25], Phone.get(Phone.item(0, 5), "text"));
    }

    @Test
    public void refusingARequestDropsIt() {
        openFriends("ann", "ann123");
        Phone.choose(145);
        // Refusing drops dima's request without making a friendship, and the list no longer shows
        // dima.
        Phone.waitFor(() -> !Phone.server.requested("dima", "ann"));
        assertFalse(Phone.server.friends("ann", "dima"));
        assertFalse(visibleLogins().contains("dima"));
    }

    @Test
    public void removingAFriendEndsTheFriendship() {
        openFriends("ann", "ann123");
        // Soft left on Vera opens the friend's actions; item 164 asks for confirmation, and soft
        // left there confirms and returns to the list.
        Phone.select("Vera Smirnova");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(41);
        Phone.choose(164);
        Phone.waitScreen(59);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(39);
        Phone.waitFor(() -> !Phone.server.friends("ann", "vera"));
        assertFalse(visibleLogins().contains("vera"));
    }

    @Test
    public void addingTheAuthorOfAFeedItemSendsARequestTheOtherUserSees() {
        Phone.start();
        Phone.login("gleb", "gleb123");
        Phone.choose(130);
        Phone.waitScreen(44);
        // As gleb, item 162 on a feed item's actions sends its author a request; after a restart,
        // dima's main menu shows one pending request.
        Phone.select("Walking on Arbat");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(45);
        Phone.choose(162);
        Phone.waitScreen(58);
        assertTrue(Phone.server.requested("gleb", "dima"));

        Phone.restart();
        Phone.login("dima", "dima123");
        assertTrue(((String) Phone.get(Phone.item(0, 5), "text")).endsWith("(1)"));
    }
}
