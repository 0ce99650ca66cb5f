/*
 * Runs end-to-end tests of the phone client through the Phone helper. Each test starts the client,
 * logs in as ann, and moves through numbered commands and screens, waiting after each step. It
 * then checks either client fields read by name or what the server side recorded, such as request
 * URLs, status, place names and positions. The two private helpers hold the shared opening steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatusTest {
    private static void openStatusAndPlaces(String status) {
        Phone.start();
        Phone.login("ann", "ann123");
        Phone.choose(20);
        Phone.waitScreen(1);
        Phone.enter(status);
        openPlaces();
    }

    private static void openPlaces() {
        Phone.focus(1);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(24);
        // Blocks until item count of element 24 in Game's screens array exceeds five, so the
        // following choose-by-text call has entries to match.
        Phone.waitFor(() -> (Integer) Phone.get(((Object[]) Phone.get("Game", "screens"))[24], "itemCount") > 5);
    }

    @Test
    public void statusAtAListedPlaceReachesTheServer() {
        openStatusAndPlaces("At the theatre");
        Phone.choose("Bolshoi Theatre");
        Phone.waitScreen(1);
        assertEquals("Bolshoi Theatre", Phone.get(Phone.item(1, 1), "text"));
        Phone.choose(55);
        Phone.waitScreen(3);
        assertEquals("At the theatre", Phone.server.status("ann"));
        // The substring place_id=2& matches only if another parameter follows place_id in the
        // query.
        assertTrue(Phone.server.requests.stream().anyMatch(u -> u.contains("/status?") && u.contains("place_id=2&")));
    }

    @Test
    public void typedAddressThenAddedPlaceAppearsInThePlacesList() {
        openStatusAndPlaces("Here");
        // Keeps the enabled flag of item 4 on screen 1, then checks that a trip through screen 27
        // and back without typing leaves it unchanged.
        Object sendEnabled = Phone.get(Phone.item(1, 4), "enabled");
        Phone.choose(43);
        Phone.waitScreen(27);
        Phone.choose(45);
        Phone.waitScreen(1);
        assertEquals(sendEnabled, Phone.get(Phone.item(1, 4), "enabled"));
        openPlaces();
        Phone.choose(43);
        Phone.waitScreen(27);
        Phone.focus(0);
        Phone.enter("Tverskaya 7");
        Phone.choose(45);
        Phone.waitScreen(1);
        assertEquals("Tverskaya 7", Phone.get(Phone.item(1, 1), "text"));
        Phone.choose(55);
        Phone.waitScreen(3);
        // The typed space is expected form-encoded as a plus sign.
        assertTrue(Phone.server.requests.stream().anyMatch(u -> u.contains("/status?") && u.contains("address=Tverskaya+7")));

        Phone.choose(62);
        Phone.waitScreen(28);
        Phone.enter("Book Club");
        Phone.press(Phone.DOWN);
        Phone.enter("Books and tea");
        Phone.choose(55);
        Phone.waitScreen(0);
        assertTrue(Phone.server.placeNames().contains("Book Club"));

        Phone.choose(20);
        Phone.waitScreen(1);
        Phone.focus(1);
        Phone.press(Phone.FIRE);
        // Reopening the list must show the place just added.
        Phone.waitFor(() -> Phone.items(24).stream().anyMatch(item -> "Book Club".equals(Phone.get(item, "text"))));
    }

    @Test
    public void newCellIdIsUploadedAndMovesTheUser() {
        Phone.start();
        Phone.login("ann", "ann123");
        int[] before = Phone.server.position("ann");
        System.setProperty("com.nokia.mid.cellid", "56789");
        System.setProperty("MNC", "01");
        Phone.set("Game", "lastLocationUpdate", 0L);
        // The match needs &mnc=01 right after 5678 in the URL.
        Phone.waitFor(() -> Phone.server.requests.stream().anyMatch(u -> u.contains("updateLocation?") && u.contains("cellid=5678&mnc=01")));
        // before holds the server's position from before the cell change; the wait ends once the
        // client's userPosX moves away from its x.
        Phone.waitFor(() -> (Integer) Phone.get("Game", "userPosX") != before[0]);
        assertEquals(Phone.server.position("ann")[0], Phone.get("Game", "userPosX"));
        System.clearProperty("com.nokia.mid.cellid");
        System.clearProperty("MNC");
    }
}
