import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game
{
    private int frameRate = 20;

    public int loadingStep;
    public int cursorOffset = 0;

    public static byte[][] tileData;
    public static byte[][] secondaryTileData;
    public static byte[] sizePair = {9, 10};
    public static byte[] offsetPair = {-4, -4};
    public static int primaryValue;
    public static int secondaryValue;
    public static short[] shortTable;
    public static String[] strings;
    public static Screen[] screens;
    public static int currentIndex = -1;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    private static boolean busy = false;
    public static int currentStatus = 0;
    public static int pendingAction;
    public static String[] labels;
    public static String[] values;
    public static Image[] images;
    public static Image[] sysImages;

    private MainCanvas canvas;
    public static Game instance;

    public static int screenWidth;
    public static int screenHeight;

    public static int centerOffsetX;
    public static int centerOffsetY;

    private int keySequenceIndex = 0;
    // key codes that toggle the debug shortcuts
    private int[] cheatSequence = new int[] {10, 18, 10, 19, 10};
    private boolean cheatUnlocked = false;

    public static String login;
    public static String password;
    public static String email;

    public static int errorCode;
    public static int errorCount;

    public static int zoomLevel;

    public static boolean rememberLogin;

    public Game(MainCanvas vstrecherCanvas)
    {
        canvas = vstrecherCanvas;

        instance = this;

        screenWidth = MainCanvas.getScreenWidth();
        screenHeight = MainCanvas.getScreenHeight();

        centerOffsetX = screenWidth >> 1;
        centerOffsetY = screenHeight >> 1;

        errorCode = 38252;
        errorCount = 19185;
        zoomLevel = 9;
    }

    public final void tick(int ticks) throws IOException {
        switch (cursorOffset)
        {
            //loading - init
            case 0:

                new StringBuffer().append("loading step ").append(loadingStep).toString();
                switch(loadingStep)
                {
                    case 0:
                    case 1:
                    case 2:
                        initTables(loadingStep);
                        break;

                    case 3:
                        loadCharWidths("/t_ru");

                        String propStr;
                        locationSupported = (propStr = System.getProperty("microedition.location.version")) != null
                                && propStr.length() > 0 && !propStr.equals("null");
                        try {
                            Class.forName("javax.microedition.location.Location");
                        }
                        catch (Exception exception_e) {
                            locationSupported = false;
                        }

                        new StringBuffer().append("locationAPISupported = ").append(locationSupported).toString();

                        break;

                    case 4:
                        loadStrings("/t_ru");
                        break;

                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        loadImages(loadingStep - 9);
                        break;

                    case 14:
                        MainCanvas.loadGame();
                        break;

                    case 15:
                        initScreens();
                        break;

                    case 16:
                        initView();
                        break;

                    case 17:
                        allocateFriends(128);
                        break;

                    case 18:
                        initState();

                        checkRememberLogin();

                        new StringBuffer().append("VstrecherCanvas.numRecords = ").append(MainCanvas.nextRecordIndex).toString();
                        break;

                    default:
                        break;
                }

                loadingStep++;

                //ready
                if (loadingStep == frameRate)
                {
                    repaintCanvas();

                    MainCanvas.sleepMillis(50L);
                    cursorOffset = 1;
                    return;
                }

                break;

            case 1: //game work
                try {
                    update();
                    processQueueHead();
                    sendLocationUpdate();
                    return;
                } catch(OutOfMemoryError e1) {
                    System.gc();

                    new StringBuffer().append("ERROR: Out of memory in main thread ").append(e1).toString();
                    screens[31].items[0].text = strings[105];
                    screens[31].state = 4;
                    changeState(31);
                    return;

                } catch(Exception e1) {
                    new StringBuffer().append("ERROR: Error in main thread ").append(e1).toString();
                    screens[31].items[0].text = strings[121] + "\u00A7";
                    screens[31].items[0].text += (e1+"").toUpperCase();

                    screens[31].state = 4;
                    changeState(31);
                    break;
                }

            default:
                break;
        }
    }

    public final void paintLoading(Graphics graphics)
    {
        switch(cursorOffset)
        {
            case 0:
                graphics.setColor(0x44A8FF);

                graphics.fillRect(0, 0, screenWidth, screenHeight);

                int barWidth = screenWidth - 20;
                int barX = screenWidth - barWidth >> 1;
                int barY = screenHeight - 20 >> 1;
                int filledWidth;

                filledWidth = (barWidth - 3) * (loadingStep + MainCanvas.loadProgress) / ((frameRate + 1) - 1);

                if (filledWidth > barWidth - 3)
                    filledWidth = barWidth - 3;

                graphics.setColor(0xffffff);
                graphics.drawRect(barX, barY, barWidth, 20);
                graphics.setColor(0xffffff);
                graphics.fillRect(barX + 2, barY + 2, filledWidth, 17);

                return;

            case 1:
                drawFrame(graphics);
                break;

            default:
                break;
        }
    }

    public final void handleKey2(int key) throws IOException
    {
        try {
            if(key == cheatSequence[keySequenceIndex]) {
                keySequenceIndex++;
            } else {
                keySequenceIndex = 0;
            }

            if(keySequenceIndex == cheatSequence.length) {
                keySequenceIndex = 0;
                cheatUnlocked = !cheatUnlocked;
            }

            if((MainCanvas.keysDown[10] || cheatUnlocked) && key == 11) {

                MainCanvas.updateChecked = !MainCanvas.updateChecked;

                markDirty();

                cheatUnlocked = false;

                return;
            }

            if((MainCanvas.keysDown[10] || cheatUnlocked) && key == 12) {

                currentStatus = (currentStatus + 1) % 2;

                new StringBuffer().append("new tile type - ").append(currentStatus).toString();

                showMessage(new StringBuffer().append("new tile type - ").append(currentStatus).toString());

                cheatUnlocked = false;

                return;
            }

            if((MainCanvas.keysDown[10] || cheatUnlocked) && key == 13) {

                offline = !offline;

                new StringBuffer().append("stopRequests = ").append(offline).toString();

                showMessage(new StringBuffer().append("stopRequests = ").append(offline).toString());

                cheatUnlocked = false;

                return;
            }

            if((MainCanvas.keysDown[10] || cheatUnlocked) && key == 14) {

                changeState(16);

                updateSoftKeys();
                markDirty();

                cheatUnlocked = false;

                return;
            }

            if((MainCanvas.keysDown[10] || cheatUnlocked) && key == 15) {

                for(int i = 0; i < 4; i++) {

                    new StringBuffer().append("tile #").append(i).append(":").toString();

                    new StringBuffer().append("   xyz: ").append(tileStates[i * 8 + 0]).append(", ").append(tileStates[i * 8 + 1]).append(", ").append(tileStates[i * 8 + 2]).toString();

                    new StringBuffer().append("   draw xy: ").append(tileStates[i * 8 + 5]).append(", ").append(tileStates[i * 8 + 6]).toString();

                    new StringBuffer().append("   state: ").append(tileStates[i * 8 + 7]).toString();
                }

                cheatUnlocked = false;

                return;
            }

            if((MainCanvas.keysDown[10] || cheatUnlocked) && key == 16) {

                cheatUnlocked = false;

                return;
            }

            if((MainCanvas.keysDown[10] || cheatUnlocked) && key == 17) {

                String userAgent = System.getProperty("microedition.platform");

                String msg = (new StringBuffer().append("Feedback from user ").append(login).append(":\n")).toString();

                msg += "trace log:\n";

                for(int j = 0; j < MainCanvas.stringTable.length; j++) {

                    msg += (new StringBuffer()).append(MainCanvas.stringTable[j]).append("\n").toString();
                }

                String url;

                enqueueRequest(url = (new StringBuffer()).append("http://feedback.example/mobile/sendFeedback?login=").append(MainCanvas.urlEncode(login)).append("&password=").append(MainCanvas.urlEncode(password)).append("&user_agent=").append(MainCanvas.urlEncode(userAgent)).append("&text=").append(MainCanvas.urlEncode(msg)).toString(), false);

                showMessage("Sending feedback...");

                cheatUnlocked = false;

                return;
            }

            if((MainCanvas.keysDown[10] || cheatUnlocked) && key == 18) {

                cellIdEnabled = !cellIdEnabled;

                new StringBuffer().append("enable Cell-ID = ").append(cellIdEnabled).toString();

                showMessage(new StringBuffer().append("enable Cell-ID = ").append(cellIdEnabled).toString());

                cheatUnlocked = false;

                return;
            }

            handleKey3(key);
            return;
        } catch(Exception e1) {
            new StringBuffer().append("ERROR: Error in onKeyPressed ").append(e1).toString();
            screens[31].items[0].text = "ERROR IN KEYPRESSED" + "\u00A7";
            screens[31].items[0].text += (e1+"").toUpperCase();

            screens[31].state = 4;
            changeState(31);
            return;
        }
    }

    public static void clearPendingAction(int reset) throws IOException {
        pendingAction = 0;
    }

    public static void moveView(int key) throws IOException
    {
        if(MainCanvas.updateChecked)
        {
            if(key == 14 || key == 3)
            {
                MainCanvas.maxAttempts += 10;
                return;
            }

            if(key == 16 || key == 4)
            {
                MainCanvas.maxAttempts -= 10;
                return;
            }

            if(key == 12 || key == 1)
            {
                MainCanvas.invalidValue += 10;
                return;
            }

            if(key == 18 || key == 2)
            {
                MainCanvas.invalidValue -= 10;
                return;
            }
        }

        handleScroll(key);
    }

    private void repaintCanvas()
    {
        ((Canvas)canvas).repaint();
    }

    public static void refresh() throws IOException {
        markDirty();
    }

    public static boolean saveSettings(DataOutputStream datainputstream)
    {
        try
        {
            if(login == null)
                login = "";

            if(password == null)
                password = "";

            datainputstream.writeUTF(login);
            datainputstream.writeUTF(password);

            datainputstream.writeInt(errorCode);
            datainputstream.writeInt(errorCount);
            datainputstream.writeInt(zoomLevel);
            datainputstream.writeBoolean( rememberLogin );

            datainputstream.writeInt( lastCellId );
            datainputstream.writeBoolean( enabled2 );

        }
        catch(Exception exception_save)
        {
            new StringBuffer().append("Error writing to RMS! ").append(exception_save).toString();

            return false;
        }

        return true;
    }

    public static boolean loadSettings(DataInputStream datainputstream)
    {
        login = "";
        password = "";
        email = "";

        errorCode = 38252;
        errorCount = 19185;

        zoomLevel = 9;

        enabled2 = true;

        boolean success = true;

        try
        {
            login = datainputstream.readUTF();
            password = datainputstream.readUTF();

            errorCode = datainputstream.readInt();
            errorCount = datainputstream.readInt();
            zoomLevel = datainputstream.readInt();
            rememberLogin = datainputstream.readBoolean();

            lastCellId = datainputstream.readInt();
            enabled2 = datainputstream.readBoolean();
        }
        catch(Exception exception_load)
        {
            success = false;
        }

        if (errorCode == 0 && errorCount == 0)
        {
            errorCode = 38252;
            errorCount = 19185;

            zoomLevel = 9;
            rememberLogin = false;
            lastCellId = -1;
            enabled2 = true;

            success = false;
        }

        new StringBuffer().append("load from RMS - success = ").append(success).toString();

        new StringBuffer().append("load from RMS: userLogin = ").append(login).toString();
        new StringBuffer().append("load from RMS: userPassword = ").append("***").toString();

        new StringBuffer().append("load from RMS: userPosX = ").append(errorCode).toString();
        new StringBuffer().append("load from RMS: userPosY = ").append(errorCount).toString();
        new StringBuffer().append("load from RMS: zoom = ").append(zoomLevel).toString();

        new StringBuffer().append("load from RMS: rememberLogin = ").append(rememberLogin).toString();

        new StringBuffer().append("load from RMS: lastCellId = ").append(lastCellId).toString();
        new StringBuffer().append("load from RMS: useLocationAPI = ").append(enabled2).toString();

        if (zoomLevel > 17) zoomLevel = 17;

        if(!rememberLogin)
        {
            login = "";
            password = "";
        }

        return success;
    }

    private static void showMessage(String msg)
    {
        MainCanvas.showMessage(msg);
    }

    public static int contentWidth2;

    public static int mode;

    public static int[] tileStates;

    public static int lastStoredTile = -1;

    public static int bottomBarWidth;
    public static int contentWidth;
    public static int barTopOffset;

    public static int[] friendYs;

    public static boolean offline = false;

    /**
     *  GEOLOCATION STUFF
     */
    public static int lastCellId = -2;
    public static boolean enabled2 = true;
    public static boolean locationSupported;
    public static boolean cellIdEnabled = true;

}
