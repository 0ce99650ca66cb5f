// Runs the map's per-frame work (friends, tiles, panel, camera) while the map screen is shown.
public final class FriendsOverlay implements Runnable
{
    public static boolean running;

    public void start()
    {
        running = true;
        new Thread(this).start();
    }

    public static void stop()
    {
        running = false;
    }

    public void run()
    {
        while (running)
        {
            try
            {
                Game.animateView();
            }
            catch (Exception e)
            {
                VstrecherMIDlet.log("exception in friends overlay: " + e);
            }
            MainCanvas.sleepMillis(30);
        }
    }
}
