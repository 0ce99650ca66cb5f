/*
 * Downloads one HTTP GET response into the shared Game download buffer on a worker thread,
 * exchanging state with the game only through static fields. run reads the static url, and another
 * thread may set cancelled, which is checked at three points. Whatever the outcome, the finally
 * block closes the stream and connection and publishes the length. It then raises
 * Game.downloadDone, clears busy, and either calls Game.onDownloadFinished with the url or, when
 * url is null, sets Game.replyHandled.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable
{
    public static String url;
    public static HttpConnection connection = null;
    public static InputStream inputStream = null;
    public static int responseCode;
    public static boolean busy = false;
    public static boolean cancelled = false;
    /**
     * Counts bytes copied into Game.downloadBuffer; its final value becomes Game.downloadLength,
     * and most error paths reset it to 0.
     */
    public int bytesReceived;
    
    private static boolean isAborted()
    {
        return false;
    }
    
    public final void run()
    {
        bytesReceived = 0;
        try
        {
            if(isAborted())
            {
                return;
            }
            Thread.sleep(10L);
            connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod("GET");
            // A return here still runs the finally block, so the download is reported as done with
            // length 0.
            if(cancelled)
            {
                return;
            }
            responseCode = connection.getResponseCode();
            if(responseCode == HttpConnection.HTTP_OK)
            {
                inputStream = connection.openInputStream();
                if(cancelled)
                {
                    return;
                }
                byte chunk[] = new byte[1024];
                int i;
                // Each read asks for up to 1024 bytes; the loop ends when read returns 0 or -1
                // (end of stream) or once 65536 bytes have been counted, a test made only before
                // each read.
                for(; bytesReceived < 65536 && (i = inputStream.read(chunk, 0, 1024)) > 0;)
                {
                    for(int j = 0; j < i; j++)
                    {
                        Game.downloadBuffer[bytesReceived] = chunk[j];
                        bytesReceived++;
                    }

                    // Unlike bytesReceived, this total is not reset in run, so it keeps growing
                    // across downloads.
                    Game.downloadedBytes += i;
                }

            } else
            {
                // A non-200 status such as 404 shows "response = 404" and reports length 0.
                Game.showError((new StringBuffer()).append("response = ").append(responseCode).toString());
                bytesReceived = 0;
            }
        }
        catch(IOException e)
        {
            // errors carrying code -7334 are dropped without a message
            if((new StringBuffer()).append("").append(e).toString().indexOf("-7334") != -1)
            {
                bytesReceived = 0;
                return;
            }
            Game.showError((new StringBuffer()).append("").append(e).toString());
            bytesReceived = 0;
        }
        catch(SecurityException e)
        {
            // A SecurityException, such as a refused connection permission, switches to screen 31
            // instead of showing an error, and leaves bytesReceived as it was.
            Game.screens[31].items[0].text = (new StringBuffer()).append(Game.strings[119]).append("\247").toString();
            StringBuffer buffer = new StringBuffer();
            Widget widget = Game.screens[31].items[0];
            widget.text = buffer.append(widget.text).append(Game.strings[120]).toString();
            Game.screens[31].rightSoftKeyAction = 4;
            Game.changeState(31);
        }
        catch(Exception e)
        {
            Game.showError((new StringBuffer()).append("").append(e).toString());
            bytesReceived = 0;
        }
        finally
        {
            try
            {
                if(inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch(IOException e)
                    {
                    }
                }
                if(connection != null)
                {
                    connection.close();
                }
                inputStream = null;
                connection = null;
                cancelled = false;
                // Set before the callback so Game.onDownloadFinished sees the completed length, and
                // the length before the done flag that pollers wait for.
                Game.downloadLength = bytesReceived;
                Game.downloadDone = true;
                busy = false;
                // A null url takes the other branch, so the finish callback is made only for a
                // named url.
                if(url != null)
                {
                    Game.onDownloadFinished(url);
                } else
                {
                    Game.replyHandled = true;
                }
            }
            catch(Exception e)
            {            
                // If closing the connection throws, the length is reported as 0 and no finish callback
                // is made.
                cancelled = false;
                Game.downloadLength = 0;
                Game.downloadDone = true;
                busy = false;
            }
        }
    }
}
