// Runs the map's per-frame work (friends, tiles, panel, camera) while the map screen is shown.
public final class FriendsOverlay implements Runnable
{
    public static boolean running;

    // the thread that runs now; one left from before a quick stop and start ends by itself
    private static Thread thread;

    public void start()
    {
        // running is set before the thread starts, so the new loop's first check passes.
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public static void stop()
    {
        running = false;
    }

    public void run()
    {
        // After start() replaces the static thread, an older loop fails the identity check and
        // exits, so only one loop keeps running.
        while (running && thread == Thread.currentThread())
        {
            try
            {
                Game.animateView();
            }
            catch (Exception e)
            {
                // An exception loses only this frame; the loop continues.
                VstrecherMIDlet.log("exception in friends overlay: " + e);
            }
            MainCanvas.sleepMillis(30);
        }
    }
}
