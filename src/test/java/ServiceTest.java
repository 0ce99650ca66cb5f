/*
 * Covers the service screens and shortcuts: the offers list and one offer's details, the about
 * screen's version, sending the trace log as feedback, the offline switch, the error screen when
 * the backend is unreachable, and input held back while the canvas is hidden. Keys go through
 * Phone, and results are read from Game, MainCanvas and the backend.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServiceTest {
    private static String text(int screen, int item) {
        return (String) Phone.get(Phone.item(screen, item), "text");
    }

    @Test
    public void offersListAndOneOffersDetails() {
        Phone.start();
        Phone.login("ann", "ann123");
        // Game.changeState(47) is called directly to open the offers list.
        Phone.call("Game", "changeState", 47);
        Phone.waitScreen(46);
        assertTrue(text(46, 0).startsWith("10%"));
        Phone.press(Phone.FIRE);
        // The offer details fill in later, so the test waits until item 1 is visible.
        Phone.waitFor(() -> Phone.screen() == 49 && (Boolean) Phone.get(Phone.item(49, 1), "visible"));
        assertTrue(text(49, 1).startsWith("Show this screen"));
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() {
        Phone.start();
        Phone.login("ann", "ann123");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(17);
        Phone.choose(81);
        Phone.waitScreen(36);
        boolean found = false;
        // Searches the first eight about items for one ending in the JAD version 1.0.0 that is not
        // the latest-version line; String.valueOf turns a null text into "null" so nothing fails.
        for (int i = 0; i < 8; i++) {
            found |= String.valueOf(text(36, i)).endsWith(": 1.0.0") && !String.valueOf(text(36, i)).startsWith("Latest");
        }
        assertTrue(found);
    }

    @Test
    public void feedbackShortcutSendsTheTraceLog() {
        Phone.start();
        Phone.login("ann", "ann123");
        Object canvas = Phone.get("MainCanvas", "instance");
        // Pressing 7 while 0 is held sends feedback whose text holds the trace log, starting with
        // the line startApp writes.
        Phone.call(canvas, "keyPressed", (int) '0');
        Phone.press('7');
        Phone.call(canvas, "keyReleased", (int) '0');
        Phone.waitFor(() -> !Phone.server.feedback.isEmpty());
        assertTrue(Phone.server.feedback.get(0).contains("trace log:\nstartApp\n"));
    }

    @Test
    public void offlineShortcutStopsRequests() {
        Phone.start();
        Phone.login("ann", "ann123");
        // The key sequence switches on stopRequests; after that, choosing the feed sends nothing
        // for 1.5 seconds and the screen stays 21.
        Phone.keys("08090");
        Phone.press('3');
        assertTrue((Boolean) Phone.get("Game", "stopRequests"));
        int before = Phone.server.requests.size();
        Phone.choose(22);
        Phone.pause(1500);
        assertEquals(before, Phone.server.requests.size());
        assertEquals(21, Phone.screen());
    }

    @Test
    public void unreachableServerEndsOnTheErrorScreenAfterRetries() {
        Phone.start();
        // With the backend stopped, login ends after its retries on screen 31, whose text starts
        // with string 119; soft right returns to the login screen, still logged out.
        Phone.server.stop();
        Phone.waitScreen(4);
        Phone.enter("ann");
        Phone.press(Phone.DOWN);
        Phone.enter("ann123");
        Phone.choose(56);
        Phone.waitScreen(31);
        assertTrue(text(31, 0).startsWith(((String[]) Phone.get("Game", "strings"))[119]));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(4);
        assertFalse((Boolean) Phone.get("Game", "loggedIn"));
    }

    @Test
    public void hiddenCanvasPausesInputUntilShownAgain() {
        Phone.start();
        Phone.waitScreen(4);
        Object canvas = Phone.get("MainCanvas", "instance");
        Object screen = ((Object[]) Phone.get("Game", "screens"))[4];
        // hideNotify sets pausing, and a Down press then leaves the focus at 0; showNotify clears
        // it, and the next Down moves the focus to 1.
        Phone.call(canvas, "hideNotify");
        Phone.waitFor(() -> (Boolean) Phone.get("MainCanvas", "pausing"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get(screen, "selectedIndex"));
        Phone.call(canvas, "showNotify");
        Phone.waitFor(() -> !(Boolean) Phone.get("MainCanvas", "pausing"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(screen, "selectedIndex"));
    }
}
