/*
 * Exercises the map screen: tile loading and zoom, moving the view with a held arrow, friend
 * placement and selection, find-on-map, reuse of stored tiles and avatars after a restart, and
 * picking or uploading a position. It reads Game's tile, friend and view fields by reflection and
 * converts coordinates with Game's scaleDown and scaleUp to compare them with the backend.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
    private static void openMap() {
        Phone.start();
        Phone.login("ann", "ann123");
        Phone.choose(21);
        Phone.waitScreen(16);
    }

    private static int game(String field) {
        return (Integer) Phone.get("Game", field);
    }

    /**
     * tileInfo holds eight ints for each of four tile slots. A slot counts as shown when its third
     * int equals the zoom, its eighth is 5 and its image is loaded; for slot 2 that reads info[18]
     * and info[23].
     */
    private static boolean tileShown(int zoom) {
        int[] info = (int[]) Phone.get("Game", "tileInfo");
        Object[] images = (Object[]) Phone.get("Game", "tileImages");
        for (int i = 0; i < 4; i++) {
            if (info[i * 8 + 2] == zoom && info[i * 8 + 7] == 5 && images[i] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Game.scaleDown turns a backend coordinate into the units viewX uses, as the comparisons with
     * friend positions below require.
     */
    private static int scaleDown(int x) {
        return (Integer) Phone.call("Game", "scaleDown", x);
    }

    @Test
    public void tilesLoadThenZoomAndHeldArrowMoveTheView() {
        openMap();
        int zoom = game("zoomLevel");
        Phone.waitFor(() -> tileShown(zoom));
        // The first tiles come from Google's tile server, with the current zoom in the query.
        assertTrue(Phone.server.requests.stream().anyMatch(u -> u.contains(".google.com/vt/") && u.contains("&z=" + zoom + "&")));

        // Key 3 raises the zoom by one level, and tiles for the new level must load too.
        Phone.press('3');
        assertEquals(zoom + 1, game("zoomLevel"));
        Phone.waitFor(() -> tileShown(zoom + 1));

        int x = game("viewX");
        Phone.hold(Phone.RIGHT, 800);
        assertTrue(game("viewX") > x);
    }

    @Test
    public void friendsArePlacedAndNextFriendIsSelected() {
        openMap();
        Phone.waitFor(() -> (Boolean) Phone.get("Game", "friendsLoaded"));
        String[] logins = (String[]) Phone.get("Game", "friendLogins");
        int[] xs = (int[]) Phone.get("Game", "friendXs");
        int boris = java.util.Arrays.asList(logins).indexOf("boris");
        // Friend x positions are kept unscaled, equal to the backend's values.
        assertEquals(Phone.server.position("boris")[0], xs[boris]);

        // Key 6 moves the selection to a friend other than the user's own entry and centres the
        // view on that friend.
        Phone.press('6');
        Phone.waitFor(() -> game("selectedFriendIndex") != game("myFriendIndex")
                && game("viewX") == scaleDown(xs[game("selectedFriendIndex")]));
    }

    @Test
    public void findOnMapCentresOnAFriendOrSaysThePositionIsUnknown() {
        Phone.start();
        Phone.login("ann", "ann123");
        Phone.choose(25);
        Phone.waitScreen(39);
        Phone.select("Boris Ivanov");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(41);
        // Find on map (item 59) centres on boris, whose position is known; for gleb it shows
        // string 136 on screen 31 instead.
        Phone.choose(59);
        Phone.waitScreen(16);
        assertEquals(scaleDown(Phone.server.position("boris")[0]), game("viewX"));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(39);
        Phone.select("Gleb Sokolov");
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(59);
        Phone.waitScreen(31);
        assertEquals(Phone.get("Game", "strings") == null ? null : ((String[]) Phone.get("Game", "strings"))[136], Phone.get(Phone.item(31, 0), "text"));
    }

    @Test
    public void storedTileAndAvatarAreUsedAgainAfterARestart() {
        openMap();
        int zoom = game("zoomLevel");
        Phone.waitFor(() -> tileShown(zoom));
        // Besides a shown tile, this waits until ann's avatar is stored under the name ann60.
        Phone.waitFor(() -> java.util.Arrays.asList((Object[]) Phone.get("Game", "avatarNames")).contains("ann60"));
        int[] info = (int[]) Phone.get("Game", "tileInfo");
        // Picks the first slot whose eighth int is 5, falling back to slot 3, and builds that
        // tile's x, y and zoom query text.
        int slot = info[7] == 5 ? 0 : info[15] == 5 ? 1 : info[23] == 5 ? 2 : 3;
        String tile = "x=" + info[slot * 8] + "&y=" + info[slot * 8 + 1] + "&z=" + zoom + "&";
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(0);
        // Clearing the requests before the restart lets the checks at the end show that neither
        // the tile nor the avatar was fetched again.
        Phone.server.requests.clear();

        Phone.restart();
        Phone.login("ann", "ann123");
        Phone.choose(21);
        Phone.waitScreen(16);
        Phone.waitFor(() -> {
            int[] now = (int[]) Phone.get("Game", "tileInfo");
            for (int i = 0; i < 4; i++) {
                if (tile.equals("x=" + now[i * 8] + "&y=" + now[i * 8 + 1] + "&z=" + now[i * 8 + 2] + "&") && now[i * 8 + 7] == 5) {
                    return true;
                }
            }
            return false;
        });
        assertTrue(Phone.server.requests.stream().noneMatch(u -> u.contains(tile)));
        assertTrue(Phone.server.requests.stream().noneMatch(u -> u.contains("/avatars/ann_60x60")));
    }

    @Test
    public void pointPickedOnTheMapBecomesTheStatusPosition() {
        Phone.start();
        Phone.login("ann", "ann123");
        Phone.choose(20);
        Phone.waitScreen(1);
        Phone.focus(1);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(24);
        Phone.choose(61);
        Phone.waitScreen(16);
        // While a point is being picked, the map has no left soft key; after Fire it gets text 47
        // back.
        assertEquals(-1, Phone.get(((Object[]) Phone.get("Game", "screens"))[16], "leftSoftKeyText"));
        Phone.hold(Phone.LEFT, 600);
        // The view centre is converted to backend units before Fire picks it, so it can be
        // compared with the saved position.
        int x = (Integer) Phone.call("Game", "scaleUp", game("viewX"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(1);
        assertEquals(47, Phone.get(((Object[]) Phone.get("Game", "screens"))[16], "leftSoftKeyText"));
        // Item 55 saves the status, which uploads the picked x as ann's position.
        Phone.choose(55);
        Phone.waitScreen(3);
        assertEquals(x, Phone.server.position("ann")[0]);
    }

    @Test
    public void iAmHereUploadsTheViewCentre() {
        openMap();
        Phone.hold(Phone.DOWN, 600);
        // Moving the view down, then choosing item 79 from the soft-left menu, uploads the view
        // centre's y as ann's position.
        int y = (Integer) Phone.call("Game", "scaleUp", game("viewY"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(18);
        Phone.choose(79);
        Phone.waitScreen(16);
        Phone.waitFor(() -> Phone.server.position("ann")[1] == y);
    }
}
