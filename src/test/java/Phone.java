import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import standin.Backend;

/**
 * Starts the packaged MIDlet in MicroEmulator, headless, in this JVM, and drives it through
 * MainCanvas's key handling. The app's classes are reached through the MIDlet's class loader.
 */
final class Phone {
    /**
     * Arrows, Fire and soft keys use negative codes; a digit is passed as its char code, '3' as
     * 51.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    private static final String JAD = new File("target/vstrecher.jad").toURI().toString();
    private static boolean emulatorStarted;
    private static Object midlet;
    static Backend server;

    /** A fresh stand-in backend and an empty record store, then the MIDlet. */
    static void start() {
        // Each start stops the previous backend so every test gets fresh data.
        if (server != null) {
            server.stop();
        }
        try {
            server = Backend.start(0);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // All HTTP requests, tile hosts included, go through the backend as proxy, so its request
        // list sees them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Skipped on the first start, before the emulator runs; later starts wipe the stores.
        if (emulatorStarted) {
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        restart();
    }

    /** Ends the running MIDlet, if any, and starts it again with the same record store and backend. */
    static void restart() {
        // The old MIDlet is exited first, so its game thread does not run beside the new one.
        if (midlet != null && running()) {
            call("MainCanvas", "exitApp");
        }
        if (!emulatorStarted) {
            // Headless.main runs once per JVM; later starts re-create the MIDlet through Common's
            // private instance.
            Headless.main(new String[] {"--device", "device/device.xml", JAD});
            emulatorStarted = true;
        } else {
            try {
                Field common = Common.class.getDeclaredField("instance");
                common.setAccessible(true);
                ((Common) common.get(null)).initMIDlet(true);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Waits for a MIDlet object other than the previous one, so the old one is not taken for
        // the restart.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != midlet
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("VstrecherMIDlet"));
        midlet = MIDletBridge.getCurrentMIDlet();
        // the test thread acts for this MIDlet (its Display) from now on
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()));
        // Keys are sent only once Game's runPhase is 1.
        waitFor(() -> get("Game", "instance") != null && (Integer) get(get("Game", "instance"), "runPhase") == 1);
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet && get("VstrecherMIDlet", "instance") != null;
    }

    static Class<?> type(String name) {
        try {
            // App classes must come from the MIDlet's loader; the test loader's copies would have
            // separate statics.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of an app class (by name), or a field of an app object. */
    static Object get(Object owner, String field) {
        try {
            Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            // A class name means a static field, read with a null receiver.
            return f.get(owner instanceof String ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String field, Object value) {
        try {
            Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(owner instanceof String ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object owner, String method, Object... args) {
        try {
            Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
            for (Method m : c.getDeclaredMethods()) {
                // The first method with that name and argument count is taken; overloads with
                // equal counts are not told apart.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof String ? null : owner, args);
                }
            }
            throw new AssertionError("no method " + method);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int screen() {
        return (Integer) get("Game", "currentScreenId");
    }

    /** Presses the phone keys of these digits one after another. */
    static void keys(String digits) {
        for (char c : digits.toCharArray()) {
            press(c);
        }
    }

    /** Holds a key down for that long. */
    static void hold(int code, long ms) {
        Object canvas = get("MainCanvas", "instance");
        // Handlers are called directly on the test thread.
        call(canvas, "keyPressed", code);
        pause(ms);
        call(canvas, "keyReleased", code);
        // The 150 ms after release gives the game thread time to act on the key.
        pause(150);
    }

    /** Opens the editor on the focused field with Fire, types the text and presses OK. */
    static void enter(String text) {
        press(FIRE);
        Object midlet = get("VstrecherMIDlet", "instance");
        Object editor = get(midlet, "editorForm");
        call(editor, "setString", text);
        // OK is simulated with the MIDlet's own okCommand, because commandAction compares commands
        // by identity.
        call(midlet, "commandAction", get(midlet, "okCommand"), editor);
        // Waits until the canvas has finished pausing and resuming around the editor.
        waitFor(() -> !(Boolean) get("MainCanvas", "pausing") && !(Boolean) get("MainCanvas", "resuming"));
    }

    /** Logs in from the login screen and waits for the main menu. */
    static void login(String user, String password) {
        waitScreen(4);
        enter(user);
        press(DOWN);
        enter(password);
        // Skips the remember checkbox at index 2 and presses the item at index 3.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitScreen(0);
    }

    static Object item(int screen, int index) {
        return ((Object[]) get(((Object[]) get("Game", "screens"))[screen], "items"))[index];
    }

    /** The items of a screen, up to its item count. */
    static java.util.List<Object> items(int screen) {
        int count = (Integer) get(((Object[]) get("Game", "screens"))[screen], "itemCount");
        java.util.List<Object> list = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(item(screen, i));
        }
        return list;
    }

    /** Presses and releases a key (a raw key code, or a digit character) and lets the game thread take it. */
    static void press(int code) {
        Object canvas = get("MainCanvas", "instance");
        call(canvas, "keyPressed", code);
        call(canvas, "keyReleased", code);
        pause(150);
    }

    /** Moves the focus down to the item with that string id (or that text). */
    static void select(Object idOrText) {
        // A String matches the item text and anything else matches textId; after 30 presses it
        // stops, and the caller's next wait times out.
        for (int i = 0; i < 30 && !idOrText.equals(get(get("Game", "selectedItem"), idOrText instanceof String ? "text" : "textId")); i++) {
            press(DOWN);
        }
    }

    static void choose(Object idOrText) {
        select(idOrText);
        press(FIRE);
    }

    /** Moves the focus down to the item at that index of the current screen. */
    static void focus(int index) {
        for (int i = 0; i < 30 && (Integer) get(get("Game", "currentScreen"), "selectedIndex") != index; i++) {
            press(DOWN);
        }
    }

    /** Waits for a screen, then paints a frame of it into an off-screen image as the canvas does. */
    static void waitScreen(int id) {
        waitFor(() -> screen() == id);
        call(get("Game", "instance"), "draw", javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
    }

    static void waitFor(java.util.function.BooleanSupplier condition) {
        // Gives up after 20 s, reporting the screen, the backend's requests and the trace log.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen " + safeScreen() + " " + (server == null ? "" : server.requests) + " " + java.util.Arrays.toString((String[]) get("MainCanvas", "traceLog")));
            }
            pause(50);
        }
    }

    private static String safeScreen() {
        try {
            // Reading state can fail while the MIDlet restarts, so any error gives "?".
            return screen() == 31 ? "31 (" + get(item(31, 0), "text") + ")" : String.valueOf(screen());
        } catch (Throwable t) {
            return "?";
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
