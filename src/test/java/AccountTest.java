/*
 * Drives login, logout, a failed login, registration, a remembered login and the update offer
 * through Phone key presses. It checks the screens reached, Game's fields read by reflection and
 * the request URLs the backend records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountTest {
    @Test
    public void logsInAndShowsGreetingAndFriendRequests() {
        Phone.start();
        Phone.login("ann", "ann123");
        assertTrue(((String) Phone.get(Phone.item(0, 0), "text")).contains("ann!"));
        // The main menu's friend-request item ends with the pending count in brackets, and ann has
        // one request.
        assertTrue(((String) Phone.get(Phone.item(0, 5), "text")).endsWith("(1)"));
        assertTrue((Boolean) Phone.get("Game", "loggedIn"));

        // Soft left opens the menu screen, whose item 75 logs out and returns to the login screen.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(17);
        Phone.choose(75);
        Phone.waitScreen(4);
        assertFalse((Boolean) Phone.get("Game", "loggedIn"));
    }

    @Test
    public void wrongPasswordShowsTheServerMessageThenTheLoginScreen() {
        Phone.start();
        Phone.waitScreen(4);
        Phone.enter("ann");
        // Down moves focus from the login field to the password field before the second entry.
        Phone.press(Phone.DOWN);
        Phone.enter("nope");
        Phone.choose(56);
        Phone.waitScreen(31);
        assertEquals("WRONG LOGIN OR PASSWORD", Phone.get(Phone.item(31, 0), "text"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(4);
    }

    @Test
    public void registersThenLogsInAsTheNewUser() {
        Phone.start();
        Phone.waitScreen(4);
        Phone.choose(146);
        Phone.waitScreen(52);
        Phone.enter("zoe");
        Phone.press(Phone.DOWN);
        Phone.enter("zoe123");
        Phone.press(Phone.DOWN);
        Phone.enter("+7 912 345-67-89");
        Phone.press(Phone.DOWN);
        Phone.enter("zoe@example.org");
        Phone.choose(50);
        Phone.waitScreen(53);
        Phone.choose(50);
        Phone.waitScreen(55);
        Phone.choose(56);
        Phone.waitScreen(0);
        assertTrue(((String) Phone.get(Phone.item(0, 0), "text")).contains("zoe!"));
        // Registration sends the fields as a query: the phone number keeps only its digits, so +7
        // 912 345-67-89 becomes 79123456789, and the @ in the email is percent-encoded as %40.
        assertTrue(Phone.server.requests.stream().anyMatch(u -> u.contains("register?login=zoe&password=zoe123&phone=79123456789&email=zoe%40example.org")));
    }

    @Test
    public void rememberedLoginSurvivesARestartAndExitAsksFirst() {
        Phone.start();
        Phone.waitScreen(4);
        // Two downs reach the remember-login check box, which Fire toggles; the two ups return
        // focus to the login field that Phone.login types into.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("Game", "rememberLogin"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.login("ann", "ann123");

        // The restart keeps the record store, so the saved login skips the login screen and the
        // main menu opens directly.
        Phone.restart();
        Phone.waitScreen(0);
        assertEquals("ann", Phone.get("Game", "login"));

        // Soft right on the main menu first asks for confirmation, and soft left there ends the
        // MIDlet.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(50);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> !Phone.running());
    }

    @Test
    public void newerServerVersionOffersTheUpdateDownload() {
        Phone.start();
        // Set before logging in, so the version the backend reports during login is newer than the
        // app's and the update offer appears.
        Phone.server.latestVersion = "1.0.1";
        Phone.waitScreen(4);
        Phone.enter("ann");
        Phone.press(Phone.DOWN);
        Phone.enter("ann123");
        Phone.choose(56);
        Phone.waitScreen(38);
        Phone.choose(86);
        Phone.waitFor(() -> !Phone.running());
    }
}
