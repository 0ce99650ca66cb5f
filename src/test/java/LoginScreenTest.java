import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LoginScreenTest {
    @Test
    public void loadsOnTheLoginScreenEditsTheLoginAndExits() throws Exception {
        Phone.start();
        Phone.waitScreen(4);
        assertEquals(5, Phone.get(((Object[]) Phone.get("Game", "screens"))[4], "itemCount"));
        assertEquals(26, Phone.get(Phone.item(4, 0), "labelId"));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Object midlet = Phone.get("VstrecherMIDlet", "instance");
        Object editor = Phone.get(midlet, "editorForm");
        assertNotNull(editor);
        Phone.call(editor, "setString", "ann");
        Phone.call(midlet, "commandAction", Phone.get(midlet, "okCommand"), editor);
        assertEquals("ann", Phone.get(Phone.item(4, 0), "text"));
        Phone.waitFor(() -> !(Boolean) Phone.get("MainCanvas", "pausing") && !(Boolean) Phone.get("MainCanvas", "resuming"));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> !Phone.running());
        assertFalse(Phone.running());
    }
}
