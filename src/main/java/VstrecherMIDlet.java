/*
 * Acts as the MIDlet entry point. The first startApp builds the single MainCanvas, shows it and
 * starts its game thread, and pauseApp passes on to MainCanvas. destroyApp stops the friends
 * overlay and ends the game loop. It also keeps a bounded trace log in MainCanvas.traceLog and
 * owns the text editor: openEditor builds a TextBox into editorForm, and commandAction writes the
 * accepted text back into Game.selectedItem before showing the canvas again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public final class VstrecherMIDlet extends MIDlet implements CommandListener
{
    public static VstrecherMIDlet instance;

    // the text editor opened by Game for editable fields
    public Displayable editorForm;

    private final Command okCommand = new Command("OK", Command.OK, 1);
    private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    public void startApp()
    {
        instance = this;
        log("startApp");
        // Only the first start builds the canvas and its thread; a later start finds
        // MainCanvas.instance set and just shows the existing canvas, so game state survives a
        // pause.
        if (MainCanvas.instance == null)
        {
            new MainCanvas(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(MainCanvas.instance);
            MainCanvas.instance.startGameThread();
        }
        else
        {
            Display.getDisplay(this).setCurrent(MainCanvas.instance);
        }
    }

    public void pauseApp()
    {
        MainCanvas.pause();
    }

    public void destroyApp(boolean unconditional)
    {
        FriendsOverlay.stop();
        // ends the game thread's loop
        MainCanvas.finished = true;
    }

    // keeps the last 32 lines of the trace log that the feedback shortcut sends
    public static void log(String s)
    {
        String[] old = MainCanvas.traceLog;
        int n = old == null ? 0 : Math.min(old.length, 31);
        String[] lines = new String[n + 1];
        if (n > 0)
        {
            System.arraycopy(old, old.length - n, lines, 0, n);
        }
        lines[n] = s;
        MainCanvas.traceLog = lines;
    }

    public void openEditor(String title, String text, int maxSize, int constraints)
    {
        TextBox box = new TextBox(title, null, maxSize, constraints);
        // Text longer than the box's actual maximum is cut first, since TextBox.setString rejects
        // text beyond getMaxSize, which may be below the maxSize asked for.
        if (text.length() > box.getMaxSize())
        {
            text = text.substring(0, box.getMaxSize());
        }
        box.setString(text);
        box.addCommand(okCommand);
        box.addCommand(cancelCommand);
        box.setCommandListener(this);
        // The box is only stored here, not made current.
        editorForm = box;
    }

    public void commandAction(Command c, Displayable d)
    {
        // Cancel skips the write-back, so the field keeps its old text; both commands return to
        // the canvas.
        if (c == okCommand)
        {
            String text = ((TextBox) editorForm).getString();
            Game.selectedItem.text = text;
            Game.selectedItem.dirty = true;
            // the send button after the comment field becomes usable once there is text
            if (Game.selectedItem.labelId == 83 && text.length() > 0)
            {
                // Assumes the send button is the item directly after the focused comment field.
                Game.currentScreen.items[Game.currentScreen.selectedIndex + 1].enabled = true;
            }
        }
        Display.getDisplay(this).setCurrent(MainCanvas.instance);
    }
}
