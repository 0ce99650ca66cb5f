/*
 * Checks that the MIDlet opens on the login screen with five items, the first labelled 26, that
 * text entered goes into the focused item, and that soft right exits and lets the game thread end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LoginScreenTest {
    @Test
    public void loadsOnTheLoginScreenEditsTheLoginAndExits() throws Exception {
        Phone.start();
        Phone.waitScreen(4);
        assertEquals(5, Phone.get(((Object[]) Phone.get("Game", "screens"))[4], "itemCount"));
        assertEquals(26, Phone.get(Phone.item(4, 0), "labelId"));

        // Down then up returns focus to the first field before the entry.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        Phone.enter("ann");
        assertEquals("ann", Phone.get(Phone.item(4, 0), "text"));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> !Phone.running());
        assertFalse(Phone.running());
        // the game thread ends with the MIDlet
        Phone.waitFor(() -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> java.util.Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("MainCanvas"))));
    }
}
