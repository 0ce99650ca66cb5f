public final class Game {
    public static byte[][] tileData;
    public static byte[][] avatarData;
    public static byte[] lineHeights;
    public static byte[] altKeyCodes;
    public static String[] strings;
    public static MenuScreen[] screens;
    public static int currentScreenId;
    public static int bottomBarWidth;
    public static int contentWidth;
    public static int barTopOffset;
    public static boolean enabled;
    private static int scrollBarWidth;
    private static boolean autoScroll;
    public static int contentWidth2;
    public static int mode;
    public static int currentStatus;
    public static String[] errorTexts;
    public static String[] friendStatuses;
    public static String[] friendPhotos;
    public static int friendCount;
    public static int lastAvatarSlot;
    public static int currentPlaceId;
    public static long lastTick;
    public static boolean cellIdEnabled;
    public static boolean aboutVisible;
    public static boolean gpsReceived;
    public static boolean cellIdNeedsUpdate;
    public static boolean cellIdChanged;
    public static byte[] buffer;
    public static boolean requestPending;
    public static boolean replyHandled;
    public static int retryCount;
    public static HttpFetcher screenManager;
    public static String[] logBuffer;
    public static String[] optionValues;
    public static int[] optionIndices;
    private MainCanvas canvas;
    public static Game instance;
    public static int screenWidth;
    public static String login;
    public static String password;
    public static boolean loggedIn;
    public static boolean offline;
    // Sends the current position to the server at most once every 30 seconds.
    public static void sendLocationUpdate()
    {
        if (loggedIn && cellIdEnabled && System.currentTimeMillis() - lastTick > 30000L)
        {
            if (login == null || password == null || "".equals(login) || "".equals(password))
                return;
            lastTick = System.currentTimeMillis();
            String s = (new StringBuffer()).append("http://locator.example/mobile/updateLocation?login=").append(MainCanvas.urlEncode(login)).append("&password=").append(MainCanvas.urlEncode(password)).append("").append(buildLocationParams()).append("&scale=").append(20).toString();
            if (cellIdNeedsUpdate && aboutVisible)
                setStatusCode(100);
            else
            if (cellIdNeedsUpdate)
                setStatusCode(98);
            else
            if (aboutVisible)
                setStatusCode(99);
            else
                setStatusCode(101);
            (new StringBuffer()).append("cellIdReceived = ").append(aboutVisible).append(", cellIdChanged = ").append(cellIdChanged).append(", gpsReceived = ").append(gpsReceived).toString();
            if (aboutVisible && cellIdChanged && !gpsReceived)
                enqueueRequest(s, false);
        }
    }

    private static void setStatusCode(int i)
    {
        
{
        if (screens[36].items[5].itemId == i)
            return;
        setFont(1);
        int j = (screenWidth - scrollBarWidth) - 24;
        screens[36].items[5].text = wrapText(strings[i], j);
        screens[36].items[5].lineCount = countLines(screens[36].items[5].text);
        screens[36].items[5].itemId = i;
        return;
    }
}

    private static void initState()
    {
        
{
        logBuffer = new String[64];
        if (buffer == null)
            buffer = new byte[65536];
        if (screenManager == null)
            screenManager = new HttpFetcher();
        optionValues = new String[10];
        optionIndices = new int[10];
        return;
    }
}

    private static void processQueueHead()
    {
        
{
        if (logBuffer[0] != null && logBuffer[0] != "" && !logBuffer[0].equals(HttpFetcher.url) && startRequest(logBuffer[0]))
            removeQueueHead();
        return;
    }
}

    // Counts attempts per URL; returns false once a URL has been tried more than three times.
    private static boolean checkRetryLimit(String s)
    {
        for(int j = 0;j < 10;j++)
            if (s.equals(optionValues[j]))
            {
                optionIndices[j]++;
                if (optionIndices[j] > 3)
                {
                    optionValues[j] = null;
                    optionIndices[j] = 0;
                    return false;
                } else
                {
                    return true;
                }
            }

        for(int k = 0;k < 10;k++)
            if (optionValues[k] == null)
            {
                optionValues[k] = s;
                optionIndices[k] = 1;
                return true;
            }

        optionValues[0] = s;
        optionIndices[0] = 1;
        return true;
    }

    private static void removeQueueHead()
    {
        
{
        for(int i = 0;i < 63;i++)
            logBuffer[i] = logBuffer[i + 1];

        logBuffer[63] = null;
        return;
    }
}

    private static void clearQueue()
    {
        
{
        for(int i = 0;i < 64;i++)
            logBuffer[i] = null;

        return;
    }
}

    private static void removeMatching(String s)
    {
        
{
        for(int i = 0;i < 64;i++)
            if (logBuffer[i] != null && logBuffer[i].indexOf(s) != -1)
            {
                for(int j = i;j < 63;j++)
                    logBuffer[j] = logBuffer[j + 1];

                logBuffer[63] = null;
            }

        return;
    }
}

    private static boolean startRequest(String s)
    {
        if (requestPending && !replyHandled)
            return false;
        if (HttpFetcher.busy)
            return false;
        (new StringBuffer()).append("requesting ").append(s).toString();
        if (offline)
            return true;
        setTileLoading(s);
        detectFriendsPage(s);
        detectAvatarPage(s);
        HttpFetcher.url = s;
        requestPending = false;
        replyHandled = false;
        retryCount = 0;
        HttpFetcher.busy = true;
        HttpFetcher.cancelled = false;
        (new Thread(screenManager)).start();
        return true;
    }

    private static String mapErrorMessage(String s)
    {
        if (s.indexOf("-5120") != -1)
            return strings[126];
        if (s.indexOf("-34") != -1)
            return strings[106];
        if (s.indexOf("-3") != -1)
            return strings[106];
        if (s.indexOf("TCP Open") != -1)
            return strings[106];
        else
            return s;
    }

    public static void handleResponse(String s)
    {
        // Connection errors -5120, -34 and -3 are not retried.
        boolean flag = true;
        if (s.indexOf("-5120") != -1)
            flag = false;
        else
        if (s.indexOf("-34") != -1)
            flag = false;
        else
        if (s.indexOf("-3") != -1)
            flag = false;
        if (flag && checkRetryLimit(HttpFetcher.url))
        {
            String s1 = HttpFetcher.url;
            HttpFetcher.url = null;
            enqueueRequest(s1, true);
            return;
        }
        String s2 = HttpFetcher.url;
        if (s2.indexOf("google") == -1 && s2.indexOf("openstreetmap") == -1)
        {
            screens[31].items[0].text = (new StringBuffer()).append(strings[119]).append("§").toString();
            StringBuffer stringbuffer = new StringBuffer();
            Widget widget = screens[31].items[0];
            widget.text = stringbuffer.append(widget.text).append(mapErrorMessage(s)).toString();
            if (currentScreenId == 35 || currentScreenId == 40 || currentScreenId == 51)
                screens[31].nextState = 4;
            else
            if (currentScreenId == 54)
                screens[31].nextState = 52;
            else
                screens[31].nextState = 1026;
            changeState(31);
            return;
        } else
        {
            showMessage(strings[171]);
            return;
        }
    }

    private static boolean queueContains(String s)
    {
        for(int i = 0;i < 64;i++)
            if (logBuffer[i] != null && logBuffer[i].equals(s))
                return true;

        return false;
    }

    // Appends the URL to the first free queue slot, or puts it at the front when flag is set.
    private static boolean enqueueRequest(String s, boolean flag)
    {
        (new StringBuffer()).append("requestData(").append(s).append(")").toString();
        if (queueContains(s))
            return false;
        if (HttpFetcher.url != null && HttpFetcher.url.equals(s))
            return false;
        if (!flag)
        {
            for(int i = 0;i < 64;i++)
            {
                if (logBuffer[i] != null && logBuffer[i] != "")
                    continue;
                logBuffer[i] = s;
                break;
            }

        } else
        {
            for(int j = 63;j != 0;j--)
                logBuffer[j] = logBuffer[j - 1];

            logBuffer[0] = s;
        }
        return true;
    }

    private static boolean handleErrorResponse(String s)
    {
        boolean flag = true;
        try
        {
            JsonObject jsonobject = new JsonObject(s);
            JsonObject jsonobject1 = jsonobject.getJsonObject("error");
            String s1 = jsonobject1.getString("code");
            String s2 = jsonobject1.getString("message");
            (new StringBuffer()).append("Error #").append(s1).append("received: ").append(s2).toString();
            screens[31].items[0].text = s2.toUpperCase();
            screens[31].nextState = 4;
            changeState(31);
            return flag;
        }
        
        catch(Exception exception)
        {
            return false;
        }
    }

    static 
    {
        lineHeights = (new byte[] {
            9, 10
        });
        altKeyCodes = (new byte[] {
            -4, -4
        });
        currentScreenId = -1;
        enabled = true;
        scrollBarWidth = 0;
        autoScroll = false;
        currentStatus = 0;
        lastAvatarSlot = -1;
        cellIdEnabled = true;
        aboutVisible = false;
        gpsReceived = false;
        cellIdNeedsUpdate = false;
        cellIdChanged = true;
        offline = false;
    }
}
