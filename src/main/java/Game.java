/*
 * Runs a map-and-friends client on a phone canvas, built from four parts that share the static
 * fields declared below: a state machine of numbered menu screens, a bitmap-font text renderer, a
 * tiled map view and a one-request-at-a-time HTTP queue. While loading, tick walks loadingStep
 * through fonts, strings, images, saved settings, screens, the map and the friend tables; after
 * that each call of tick runs update, processQueueHead and sendLocationUpdate, while draw paints
 * either the progress bar or drawFrame. Key presses go through onKeyPressed and handleMenuKey into
 * processCurrentItem, runCommand and changeState, which keeps a 16-entry screenHistory and queues
 * whatever request the new screen waits for. Finished downloads come back through
 * onDownloadFinished, which dispatches on the URL text, turns the JSON into widgets and moves to
 * the next screen. Its finally block sets replyHandled, and startRequest will not send the next
 * request until that has happened.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Game {

    /**
     * Per font, 7 bytes per glyph in file order: source x, source y, width, height, x offset, y
     * offset and advance. Index 0 is the small font and 1 the medium one, as loaded by initTables.
     */
    public static byte[][] glyphData;
    /**
     * Per font, 274 slots indexed by glyphIndex, each holding the glyph's row in glyphData or -1;
     * the renderers read a slot as 0xFF & value, so -1 becomes 255, the missing-glyph marker.
     */
    public static byte[][] glyphMap;
    /**
     * Per-font metrics indexed by currentFont. The vertical step between drawn lines is
     * lineHeights plus lineSpacings, e.g. 10 + 5 = 15 pixels for font 1 and 9 + 3 = 12 for font 0.
     */
    public static byte[] lineHeights = {9, 10};
    public static byte[] fontYOffsets = {-4, -4};
    public static byte[] lineSpacings = {3, 5};
    public static byte[] spaceWidth = {4, 6};
    /**
     * Font used by every measuring, wrapping and drawing call; callers set it just before
     * measuring so that widths match what is later drawn.
     */
    public static int currentFont;
    /**
     * Index into images of the sheet whose pixels drawString copies for each glyph; setFontState
     * changes it together with the font.
     */
    public static int currentImage;
    /**
     * Start offset of each of the 172 strings in the decoded character data; loadStrings cuts
     * strings[i] from entry i-1 up to entry i.
     */
    public static short[] stringOffsets;
    /**
     * Strings by id. Id 0 stays null, and drawStringById, getWrappedString and stringWidthById
     * treat ids of 0 or below as no text.
     */
    public static String[] strings;
    /**
     * 38 resource names; loadImages fills images in this order, so the image numbers used
     * throughout the drawing code are positions in this array.
     */
    public static final String[] imagePaths = {"/0.png", "/1.png", "/2.png", "/3.png", "/4.png", "/5.png", "/6.png", "/7.png", "/8.png", "/9.png", "/10.png", "/11.png", "/12.png", "/13.png", "/14.png", "/15.png", "/16.png", "/17.png", "/18.png", "/19.png", "/20.png", "/21.png", "/22.png", "/23.png", "/24.png", "/25.png", "/26.png", "/27.png", "/28.png", "/29.png", "/30.png", "/31.png", "/32.png", "/33.png", "/34.png", "/35.png", "/36.png", "/37.png"};
    public static Image[] images;
    /**
     * Screens by id: initMenuScreens creates 0 to 60, and createCommentsScreen uses 61 upward, one
     * slot per comment nesting level.
     */
    public static MenuScreen[] screens;
    /**
     * Screen ids with the most recent first. changeState pushes by shifting right and goBack pops
     * by shifting left, and both keep exactly 16 entries.
     */
    public static int[] screenHistory;
    public static int currentScreenId = -1;
    public static MenuScreen currentScreen = null;
    /**
     * The focused widget of currentScreen; processCurrentItem, the key handlers and openComments
     * act on it.
     */
    public static Widget selectedItem;
    /**
     * When set, the next changeState pushes its target even if the id already sits in
     * screenHistory; that push clears it again.
     */
    public static boolean forceChange;
    /**
     * Set by goBack and cleared by a forward changeState.
     */
    public static boolean busyFlag;
    /**
     * Bottom soft-key bar height, 34 pixels. Rows and the follow-focus loops treat viewBottom -
     * bottomBarHeight as the lower edge of the content area.
     */
    public static int bottomBarHeight;
    /**
     * Height of the title bar, 36 pixels, and therefore the top edge of the content area.
     */
    public static int topLimit;
    public static int bottomBarWidth;
    public static int contentWidth;
    /**
     * Vertical text offset inside the bottom bar, taken from the height of images[17].
     */
    public static int barInset;
    /**
     * Vertical text offset of the title, taken from the height of images[33].
     */
    public static int barTopOffset;
    /**
     * Repaint flags. Each one names a part that gets a full repaint once and is then cleared;
     * resetFlags sets them all again after markDirty has raised dirty.
     */
    public static boolean followSelf = true;
    public static boolean bottomBarDirty = true;
    public static boolean backgroundDirty = true;
    public static boolean tilesDirty = true;
    public static boolean layoutDirty = true;
    public static boolean listDirty = true;
    /**
     * Raised by markDirty from any code path; drawFrame turns it into a full repaint through
     * resetFlags on its next call.
     */
    public static boolean dirty = false;
    public static int scrollX;
    public static int frameCounter;
    /**
     * Layout cursor shared by drawRow and its helpers, which advance it row by row; drawRows and
     * drawPage reset it before each pass.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Width taken by the scroll bar, 0 while the content fits. Row widths subtract it, so it
     * changes only together with a full repaint.
     */
    private static int scrollBarWidth = 0;
    /**
     * Height in pixels of the rows laid out by the last drawRows call. drawScrollBar and the lower
     * scroll limit of handleScroll read it.
     */
    private static int contentHeight = -1;
    /**
     * When true, drawing the selected row moves its screen's scrollOffset one pixel at a time
     * until the row lies fully between topLimit and the bottom bar.
     */
    private static boolean followFocus = false;
    public static int canvasWidth;
    /**
     * Horizontal phase of the animated strip, recomputed from MainCanvas.totalTime on each draw.
     */
    public static int stripOffset;
    public static String responseText;
    /**
     * Nesting level of the open comments screen; that screen's id is 61 plus this value.
     */
    public static int commentDepth;
    /**
     * Message id that the addComment request of screen 37 refers to; createCommentsScreen sets it.
     */
    public static int openMessageId;
    /**
     * URL-encoded comment text, taken from the input row when the send button of a comments screen
     * is pressed.
     */
    public static String encodedInput;
    /**
     * Four decoded map tiles; slot i is described by tileInfo entries i*8 to i*8+7.
     */
    public static Image[] tileImages;
    /**
     * Eight ints per slot: 0 tile x, 1 tile y, 2 zoom, 5 and 6 screen position, 7 load state. In
     * the shown code state 0 is free, 1 queued, 3 or 4 downloading and 5 image ready.
     */
    public static int[] tileInfo;
    /**
     * Nine (dx, dy) tile offsets: the tile under the view centre first, then its eight neighbours.
     */
    public static final int[] neighborOffsets = {0, 0, -1, 0, 1, 0, 0, -1, 0, 1, 1, 1, -1, 1, 1, -1, -1, -1};
    /**
     * Incremented on each finished tile reply; its value mod 8 sets how many characters of a fixed
     * string tileUrl appends as the s parameter.
     */
    private static int galileoCounter = 0;
    /**
     * Incremented on each finished tile reply, so consecutive tile requests rotate between the
     * host variants that tileUrl builds.
     */
    private static int tileServer = 0;
    /**
     * Scratch arrays for loadVisibleTiles: candidate indexes into neighborOffsets and their
     * visible areas, which are sorted together.
     */
    private static int[] neighborOrder;
    private static int[] neighborAreas;
    /**
     * Index of cached tiles: 32 entries of four ints each (store record id, x, y, zoom), saved as
     * record 2 of the store. A record id of -1 marks an empty entry.
     */
    public static int[] storedTiles;
    /**
     * Entry of storedTiles written last; the next downloaded tile goes into the entry after it,
     * wrapping at 32.
     */
    public static int lastStoredTile = -1;
    /**
     * Chooses the URL form in tileUrl; 0 and 1 are the only values with a case, and debug key 12
     * toggles between them.
     */
    public static int mapSource = 0;
    /**
     * Set to 0 when a tile request starts, 400000 right after a tile is decoded, and -1 once any
     * reply is handled; paintStatus shows the tile bubble only while it is 0.
     */
    public static int transferProgress = -1;
    public static int lastTileSize = 30000;
    /**
     * Gets startZoomIn or startZoomOut and the new view centre on each zoom step, and paintMap
     * draws it before the tiles.
     */
    public static ZoomEffect zoomEffect;
    /**
     * Screen position of the centre marker; every shown path sets it to the screen centre.
     */
    public static int markerX;
    public static int markerY;
    /**
     * Map pixel under the screen centre, in pixels of the current zoomLevel; scaleDown converts
     * zoom-20 positions into this space.
     */
    public static int viewX;
    public static int viewY;
    /**
     * Current zoom, kept between 0 and 17 by zoomIn, zoomOut and loadSettings.
     */
    public static int zoomLevel;
    /**
     * Point that animateView eases viewX and viewY toward; the friend keys and panning move it.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Divides the remaining distance in animateView, so each call covers a third of the way.
     */
    public static int easingDivisor = 3;
    /**
     * Key panning speed in pixels per second; panView accelerates it up to 250 and onKeyReleased
     * sets it back to 0.
     */
    public static int panSpeed;
    /**
     * Time of the last zoom, or of entering the map without a fix. paintStatus shows the zoom
     * bubble for 700 ms after it, and animateView repaints when that window ends.
     */
    public static long lastMoveTime;
    /**
     * Set when the map is entered without a cell-based fix; paintStatus shows the no-fix bubble
     * within the 700 ms window and clears the flag after it.
     */
    public static boolean showNoFixHint;
    public static int tileSize;
    /**
     * While true, the map is picking the user's own position, and the select key stores the view
     * centre as that position.
     */
    public static boolean pointLocationMode = false;
    /**
     * update starts it while the map screen is current and stops it on any other screen.
     */
    public static FriendsOverlay friendsOverlay;
    /**
     * Whether more than 700 ms have passed since lastMoveTime; animateView repaints once when it
     * differs from its value on the previous call.
     */
    public static boolean moveTimeoutFlag;
    public static boolean prevMoveTimeoutFlag;
    /**
     * Parallel per-user arrays indexed by the position that addOrUpdateUser or setUserAvatar
     * assigns. Positions are zoom-20 pixels, and values of 0 or less mean unknown.
     */
    public static int[] friendXs;
    public static int[] friendYs;
    public static String[] friendLogins;
    public static String[] friendNames;
    public static String[] friendStatusTexts;
    public static int[] friendStatusLines;
    public static String[] friendStatusTimes;
    /**
     * Avatar key per user, used to build the avatar URL and the cache names; an empty key makes
     * the avatar getters return a default image.
     */
    public static String[] avatarKeys;
    /**
     * Decoded avatars per user. A null slot means the image has not been asked for yet, and
     * images[9] or images[25] mean a download is pending.
     */
    public static Image[] smallAvatars;
    public static Image[] largeAvatars;
    /**
     * Set for users that came from a friends list or friend request reply.
     */
    public static boolean[] avatarReady;
    /**
     * Position of the logged-in user in the arrays above, or -1; addOrUpdateUser recomputes it on
     * each call.
     */
    public static int myFriendIndex;
    public static int friendCount;
    public static int friendRequestCount;
    /**
     * When set, the next animateView call queues a friends position request; the reply clears it.
     */
    public static boolean friendsLoading;
    /**
     * User shown in the map's pop-up and drawn last among the labels, or -1; animateView picks it.
     */
    public static int selectedFriendIndex = -1;
    public static boolean friendsLoaded = false;
    /**
     * True while the running request is a friends position request; paintStatus shows the friends
     * download bubble from it.
     */
    public static boolean friendsRequested = false;
    /**
     * True while the running request is an avatar download; the avatar branch of
     * onDownloadFinished clears it.
     */
    public static boolean avatarsPending = false;
    /**
     * Avatar cache index of 32 entries: the store record id and a name made of the avatar key
     * followed by the pixel size, e.g. a key plus "60" for the large image.
     */
    public static int[] avatarRecordIds;
    public static String[] avatarNames;
    public static int lastStoredAvatar = -1;
    /**
     * Place sent with a status: 0 for none, -1 for a typed address or a point picked on the map,
     * otherwise a server place id.
     */
    public static int currentPlaceId;
    /**
     * Position sent with a status or a new place; -1 when a place was chosen from the list.
     */
    public static int lastPositionX;
    public static int lastPositionY;
    public static String address;
    /**
     * Saved with the settings, and shown by the check box of screen 60.
     */
    public static boolean useLocationAPI = true;
    /**
     * Set at loading step 3 when the location property is non-empty and the location API class can
     * be loaded.
     */
    public static boolean locationAPISupported;
    /**
     * Time of the last periodic location send; sendLocationUpdate waits 30 seconds between sends.
     */
    public static long lastLocationUpdate;
    /**
     * cellIdEnabled turns the periodic update off. cellIdFound comes from server replies.
     * cellIdReceived is set by buildLocationParams when a cell id was read, and cellIdChanged by
     * getCellId when the raw id differs from the last one.
     */
    public static boolean cellIdEnabled = true;
    public static boolean cellIdFound = false;
    public static boolean cellIdReceived = false;
    public static boolean gpsReceived = false;
    public static boolean cellIdNeedsUpdate = false;
    public static boolean pauseVisible = false;
    public static boolean cellIdChanged = true;
    /**
     * Raw cell id seen last. It starts at -2, so the first read counts as a change; the value is
     * saved with the settings.
     */
    public static int lastCellId = -2;
    /**
     * Reply body, 64 KB; the reply handlers read downloadLength bytes from its start.
     */
    public static byte[] downloadBuffer;
    /**
     * startRequest refuses to start while a finished reply has not been handled;
     * onDownloadFinished sets replyHandled in its finally block.
     */
    public static boolean downloadDone;
    public static boolean replyHandled;
    public static int downloadLength;
    /**
     * Runnable that startRequest runs on a new thread for each request.
     */
    public static HttpFetcher fetcher;
    /**
     * Pending URLs in 64 slots with the head at index 0; null or the empty string marks a free
     * slot.
     */
    public static String[] requestQueue;
    /**
     * Retry table of 10 URLs and their attempt counts, used by checkRetryLimit.
     */
    public static String[] retryUrls;
    public static int[] retryCounts;
    private MainCanvas canvas;
    public static Game instance;
    /**
     * 0 while loading and 1 once running; tick and draw both switch on it.
     */
    public int runPhase = 0;
    /**
     * Next loading step to run; when it reaches loadingStepCount, 20, loading is done.
     */
    public int loadingStep;
    public int loadingStepCount = 20;
    /**
     * Canvas size taken in the constructor; viewBottom is the full height, and the bottom bar sits
     * inside it.
     */
    public static int screenWidth;
    public static int viewBottom;
    /**
     * Screen centre; the map draws viewX and viewY at this point.
     */
    public static int centerOffsetX;
    public static int centerOffsetY;
    /**
     * Credentials from the login form. They go into every request URL built here and are saved by
     * saveSettings.
     */
    public static String login;
    public static String password;
    public static String userName;
    public static String avatarUrl;
    public static boolean loggedIn;
    /**
     * Own position in zoom-20 pixels. Login, status and location replies set it, and so does
     * addOrUpdateUser for the own login.
     */
    public static int userPosX;
    public static int userPosY;
    /**
     * Place id and name from the login reply; the status screen shows the name.
     */
    public static int placeId = -1;
    public static String placeName;
    /**
     * Whether the credentials are kept between runs; loadSettings blanks them when it is false.
     */
    public static boolean rememberLogin;
    /**
     * Sent as auto_login with each status and set by the check box of screen 1.
     */
    public static boolean autoLogin;
    /**
     * Byte count shown in KB by the download bubbles of paintStatus.
     */
    public static int downloadedBytes = 0;
    /**
     * Debug switch; while it is set, startRequest reports each head URL as sent without sending
     * it, so the queue empties.
     */
    public static boolean stopRequests = false;
    // soft-key labels shown in the bottom bar (-1 = none)
    public static int leftSoftKeyLabel = -1;
    public static int rightSoftKeyLabel = -1;
    /**
     * Monitor held by drawRows and drawPage while they walk a screen's items.
     */
    private static Object lock;
    /**
     * Progress through debugKeySequence. Typing the five keys in order flips debugKeysUnlocked,
     * which enables one hotkey in onKeyPressed.
     */
    private int keySequenceIndex = 0;
    private int[] debugKeySequence = {10, 18, 10, 19, 10};
    private boolean debugKeysUnlocked = false;
    /**
     * Number of entries in the avatar cache index.
     */
    private static final int MAX_AVATARS = 32;
    /**
     * Squared radius, 13 pixels, within which findNearestUserToSelf picks a friend.
     */
    private static final int USER_SEARCH_DISTANCE = 13 * 13;

    static {
        lock = new Object();
    }

    /**
     * Sets the font and the image its glyphs are copied from; the image index also decides the
     * text colour seen on screen.
     */
    public static void setFontState(int font, int image) {
        currentFont = font;
        currentImage = image;
    }

    public static void setFont(int font) {
        currentFont = font;
    }

    /**
     * Runs for loading steps 0 to 2. Step 0 allocates the two per-font tables that loadFont fills
     * in steps 1 and 2, and after step 2 font 1 is current.
     */
    private static void initTables(int step) {
        switch (step) {
            case 0:
                glyphData = new byte[2][];
                glyphMap = new byte[2][];
                return;
            case 1:
                loadFont(0, "/font_small");
                return;

            case 2:
                loadFont(1, "/font_medium");
                currentFont = 1;
                break;
            default:
                break;
        }
    }

    // Maps a character code to its slot in the font's lookup table
    private static int glyphIndex(int c) {

        // Codes up to 191 map to themselves, 1025 to 1105 (the Cyrillic block) to 192 to 272, and
        // 8364 (the euro sign) to 273; for example 1040 gives 207. Anything else falls back to the
        // slot of '?', so the table needs 274 slots.
        if (c <= 191) {
            return c;
        }

        if (c >= 1025 && c <= 1105) {
            return c - 833;
        }

        if (c == 8364) {
            return 273;
        }

        return '?'; // 63
    }

    /**
     * Reads the glyph table named path plus ".bin": an unsigned short count, then for each glyph
     * an unsigned short character code and 7 metric bytes. The slot of each code in glyphMap
     * points to the glyph's row, and so does the slot of the code after MainCanvas.toLowerChar. A
     * missing resource or a read error leaves the remaining slots at -1, which the renderers draw
     * as a placeholder box.
     */
    private static void loadFont(int index, String path) {
        // 274 slots cover every result of glyphIndex, up to 273.
        glyphMap[index] = new byte[274];

        for (int i = 0; i < glyphMap[index].length; i++) {
            glyphMap[index][i] = -1;
        }

        DataInputStream is = null;
        InputStream is2 = null;
        try {
            is2 = new Object().getClass().getResourceAsStream(new StringBuffer().append(path).append(".bin").toString());
            if (is2 != null) {
                is = new DataInputStream(is2);
                int count = is.readUnsignedShort();
                // Seven bytes per glyph, in the order that the reads below store them.
                glyphData[index] = new byte[count * 7];

                for (int i = 0; i < count; i++) {
                    int step = is.readUnsignedShort(); // code
                    int k = glyphIndex(step);

                    glyphData[index][i * 7 + 0] = (byte) is.read(); // source x
                    glyphData[index][i * 7 + 1] = (byte) is.read(); // source y
                    glyphData[index][i * 7 + 2] = (byte) is.read(); // width
                    glyphData[index][i * 7 + 3] = (byte) is.read(); // height
                    glyphData[index][i * 7 + 4] = (byte) is.read(); // x offset
                    glyphData[index][i * 7 + 5] = (byte) is.read(); // y offset
                    glyphData[index][i * 7 + 6] = (byte) is.read(); // advance

                    glyphMap[index][k] = (byte) i;

                    // the same glyph also serves the converted character
                    k = glyphIndex(MainCanvas.toLowerChar(step));
                    glyphMap[index][k] = (byte) i;
                }
            }
        } catch (Exception ex) {
        } finally {
            // Both streams are closed on every path, including a missing resource and a read
            // error.
            MainCanvas.closeStream(is);
            MainCanvas.closeStream(is2);
        }
    }

    /**
     * Reads a 2-byte format marker followed by 172 unsigned shorts from path; loadStrings depends
     * on these offsets and skips the same 346 header bytes.
     */
    private static void loadStringOffsets(String path) {
        // One offset per string id; the array exists even if the resource is missing, so
        // loadStrings can still index it.
        stringOffsets = new short[172];
        DataInputStream dis = null;
        InputStream s = null;
        try {

            s = new Object().getClass().getResourceAsStream(path);
            if (s == null) {
                return;
            }
            dis = new DataInputStream(s);

            int firstFix = dis.readUnsignedShort();
            // A leading 0 is the only accepted format. For any other value, stringOffsets stays all
            // zeros.
            if (firstFix == 0) {
                for (int i = 0; i < 172; i++) {
                    stringOffsets[i] = (short) dis.readUnsignedShort();
                }

            }
        } catch (Exception ex) {
        } finally {
            MainCanvas.closeStream(dis);
            MainCanvas.closeStream(s);
        }
    }

    /**
     * Converts one byte of the string resource to a character. 253 becomes the '§' line-break
     * marker, bytes above 160 move up by 864 (176 becomes 1040), and all other bytes keep their
     * value.
     */
    private static char toFontChar(int c) {
        if (c == 253) {
            return '§';
        } else if (c > 160) {
            return (char) (c + 880 - 16);
        }
        return (char) c;
    }

    /**
     * Decodes everything after the header into one char array and cuts strings 1 to 171 out of it
     * with the offsets loaded earlier. Every 43 strings it bumps loadingStep and repaints so the
     * progress bar moves; the three bumps at 43, 86 and 129 take loadingStep from 4 to 7, so
     * tick's own increment then skips loading steps 5 to 7.
     */
    private void loadStrings(String path) {
        strings = new String[172];
        InputStream s = null;
        try {
            s = new Object().getClass().getResourceAsStream(path);
            if (s != null) {

                // skip the offset header
                s.skip(346);

                // The buffer is sized from available() after the skip, and each remaining byte
                // becomes one character.
                int available = s.available();
                char[] tmpBuf = new char[available];

                int fileI = 0;

                int c;
                while ((c = s.read()) != -1)
                {
                    tmpBuf[fileI] = toFontChar(c);

                    fileI++;
                }

                for (int i = 1; i < 172; i++)
                {
                    int ofs = stringOffsets[i - 1];
                    // Entry i is where string i starts, so stringOffsets[i] - stringOffsets[i-1] is
                    // the length of the string before it. Entry 0 only marks a start, and strings[0]
                    // stays null.
                    int w = stringOffsets[i] - stringOffsets[i - 1];

                    // Offsets 0, 5 and 12, for example, give string 1 as characters 0 to 4 and
                    // string 2 as characters 5 to 11.
                    strings[i] = new String(tmpBuf, ofs, w);

                    if (i % 43 == 0)
                    {
                        loadingStep++;

                        // MainCanvas.inUpdate is cleared before the repaint request, then the loop
                        // sleeps 1 ms before continuing.
                        MainCanvas.inUpdate = false;
                        repaintCanvas();
                        MainCanvas.sleepMillis(1L);
                    }
                }

            }

        } catch (Exception ex) {
        } finally {
            MainCanvas.closeStream(s);
        }
    }

    /**
     * Id 0 measures as 0. Other ids go through stringWidth, which returns -1 for a null string.
     */
    private static int stringWidthById(int id) {
        if (id == 0) {
            return 0;
        }

        return stringWidth(strings[id]);
    }

    // '§' and characters flagged with 0x4000 start a new line
    public static int stringWidth(String s) {

        // Returns -1 when there is nothing to measure or the current font is not loaded. Otherwise
        // spaces add spaceWidth, a glyph missing from the font adds 6, and each glyph adds its
        // advance, except the last character, which adds its width so that no trailing gap is
        // counted.
        if (s == null) {
            return -1;
        }

        if (glyphData == null) {
            return -1;
        }

        if (glyphData[currentFont] == null) {
            return -1;
        }

        int font = currentFont;
        int w = 0;
        int r = 0;

        int len = s.length();
        byte[] remap = glyphMap[font];
        byte[] t = glyphData[font];

        for (int c = 0; c < len; c++) {
            char ch = s.charAt(c);

            if (ch == ' ') {
                w += spaceWidth[font];
                continue;
            }

            // r keeps the widest finished line, and w restarts at 0 for the next one.
            if (ch == '§') {
                if (w > r) {
                    r = w;
                }

                w = 0;
                continue;
            }

            // A flagged character ends the line before it and is then measured itself with the
            // flag bit removed.
            if ((ch & 0x4000) != 0) {
                if (w > r) {
                    r = w;
                }

                w = 0;
                ch = (char) (ch & 0xFFFFBFFF);
            }

            int k = glyphIndex(ch);
            int i = 0xFF & remap[k];

            if (i == 255) {
                w += 6;
            } else {
                // With advance 5 and width 4 for both letters, "ab" measures 5 + 4 = 9.
                if (c == len - 1) {
                    w += t[i * 7 + 2]; // width
                } else {
                    w += t[i * 7 + 6]; // advance
                }
            }
        }

        // With line breaks, the widest line is returned.
        if (r > w) {
            return r;
        }

        return w;
    }

    /**
     * Ids of 0 or below give an empty string rather than null.
     */
    private static String getWrappedString(int id, int w) {

        if (id <= 0) {
            return "";
        }

        return wrapText(strings[id], w);
    }

    // Marks line breaks so that no line exceeds the given width
    public static String wrapText(String s, int w) {

        // Returns null when the text or the current font is missing, and the input unchanged if
        // any exception occurs. Widths come from currentFont, so callers set the font first.
        if (s == null) {
            return null;
        }

        if (glyphData == null)
            return null;
        if (glyphData[currentFont] == null)
            return null;

        try {

            // c is the width already used on the current line, and d walks the characters.
            int len = s.length();

            int c = 0;
            int d = 0;
            int f = currentFont;

            // Breaks are written into a copy of the characters. A space that ends a line becomes
            // '§', and a character that has to start a new line inside an over-long word gets the
            // 0x4000 bit; drawString, countLines and stringWidth all treat both as line breaks.
            char[] t = s.toCharArray();
            byte[] remap = glyphMap[f];
            byte[] b = glyphData[f];

            for (d = 0; d < len; d++) {
                if (t[d] == '\r') {
                    continue;
                }

                // Fit is checked only where a word starts: at the first character, at a space, or
                // at an existing break.
                if (t[d] == ' ' || d == 0 || t[d] == '\n' || t[d] == '§' || (t[d] & 0x4000) != 0) {
                    int m = 0;
                    int i2 = 0;

                    // measure the following word
                    for (i2 = d + 1; m <= w && i2 < len; i2++) {
                        // The word ends at the next space, newline or '§', and measuring stops as
                        // soon as m exceeds w.
                        if (t[i2] == ' ' || t[i2] == '\n' || t[i2] == '§') {
                            break;
                        }

                        if (t[i2] == '\r') {
                            continue;
                        }

                        int k = glyphIndex(t[i2]);
                        int i = 0xFF & remap[k];

                        // 255 is the missing glyph, drawn as a 6-pixel box
                        m += i == 255 ? 6 : b[i * 7 + 6];
                    }

                    // For example, with w 100, c 70, spaceWidth 6 and a 30-pixel word, 70 + 30 + 6
                    // > 100, so the space before the word becomes '§' and the word starts the next
                    // line.
                    if (c + m + spaceWidth[f] > w) {

                        // word longer than a line: break inside it
                        if (m > w) {
                            // When measuring stopped on overflow, i2 - 1 is the character that
                            // crossed w, and the one before it, at i2 - 2, is flagged to begin a
                            // new line.
                            t[i2 - 2] |= 0x4000;
                        }

                        if (t[d] == ' ') {
                            t[d] = '§';
                        }

                    }

                    else if (t[d] == ' ') {
                            // A space that fits adds its width; a space turned into '§' adds
                            // nothing, because c is reset below.
                            c += spaceWidth[f];
                    }
                }

                // Ordinary characters add their advance, or 6 for a missing glyph, matching the
                // measure in stringWidth.
                if (t[d] != '\n' && t[d] != '§' && t[d] != ' ' && (t[d] & 0x4000) == 0) {
                    int k = glyphIndex(t[d]);
                    int i = 0xFF & remap[k];

                    c += i == 255 ? 6 : b[i * 7 + 6];
                }

                // Any break, whether it was in the text or inserted above, starts the next line at
                // width 0.
                if (t[d] == '\n' || t[d] == '§') {
                    c = 0;
                } else if ((t[d] & 0x4000) != 0) {
                    // A flagged character resets the width without its own advance being counted.
                    c = 0;
                }
            }

            return new String(t);

        } catch (Exception ex) {
        }

        return s;
    }

    /**
     * Splits str at '§', newline and flagged characters and draws each line centred on x, stepping
     * down by lineHeights plus lineSpacings of currentFont. Returns the number of lines drawn.
     */
    private static int drawCenteredLines(Graphics g, String str, int x, int y) {
        int i = 0;
        int len = str.length();
        String str2 = "";

        int curLine = 0;
        int curY = y;

        while (i < len) {
            char c = str.charAt(i);

            if (c == '§' || (c & 0x4000) != 0 || c == '\n' || i == len - 1) {
                // The final character is appended before the last line is drawn, so it is not
                // lost.
                if (i == len - 1) {
                    str2 = new StringBuffer().append(str2).append(c).toString();
                }

                curLine++;
                drawString(g, str2, x - stringWidth(str2) / 2, curY);
                str2 = "";

                // a flagged character starts the next line
                if ((c & 0x4000) != 0) {
                    // The flagged character is stripped of its flag and becomes the first
                    // character of the next line.
                    c = str.charAt(i);
                    c = (char) (c & 0xFFFFBFFF);

                    str2 = new StringBuffer().append(str2).append(c).toString();
                }

                curY += lineHeights[currentFont] + lineSpacings[currentFont];
            } else {
                str2 = new StringBuffer().append(str2).append(c).toString();
            }

            i++;
        }

        return curLine;
    }

    /**
     * Ids of 0 or below draw nothing, which is how a soft key label of -1 stays empty.
     */
    private static void drawStringById(Graphics g, int id, int x, int y) {
        if (id <= 0) {
            return;
        }

        drawString(g, strings[id], x, y);
    }

    // text drawing

    public static int drawString(Graphics g, String s, int x, int y) {
        // Draws s from (x, y) and returns its line count, 1 for a single line. Each glyph is drawn
        // by clipping to its target rectangle and drawing images[currentImage] shifted so that the
        // glyph's source rectangle lands inside the clip.
        if (s == null) {
            return 0;
        }

        int lines = 1;
        int font = currentFont;
        int lx = x;
        int len = s.length();

        byte[] t = glyphData[font];
        byte[] remap = glyphMap[font];

        for (int c = 0; c < len; c++) {
            char ch = s.charAt(c);

            if (ch == '\r') {
                continue;
            }

            if (ch == ' ') {
                x += spaceWidth[font];
                continue;
            }

            // '§' and newline only move to the next line; a flagged character moves to the next
            // line and is then drawn without its flag.
            if (ch == '§' || ch == '\n' || (ch & 0x4000) != 0) {
                x = lx;
                y += lineHeights[font] + lineSpacings[font];
                lines++;

                if ((ch & 0x4000) == 0) {
                    continue;
                }

                ch = (char) (ch & 0xFFFFBFFF);
            }

            // Glyphs on lines that lie entirely above the top or below viewBottom are skipped
            // without drawing anything.
            if (y < -lineHeights[font] || y > viewBottom) {
                continue;
            }

            int k = glyphIndex(ch);
            int i = 0xFF & remap[k];
            int j = i * 7;

            // A missing glyph draws a 5 by 10 magenta box and advances 6 pixels, the same 6 that
            // stringWidth and wrapText count.
            if (i == 255) {
                // missing glyph placeholder
                g.setClip(x, y, 5, 10);

                g.setColor(0xff00ff);

                g.fillRect(x, y, 5, 10);

                x += 6;

                continue;
            }

            byte srcX = t[j + 0];
            byte srcY = t[j + 1];
            byte width = t[j + 2];
            byte height = t[j + 3];
            byte offsetX = t[j + 4];
            // The per-font fontYOffsets value, -4 for both fonts, is added to each glyph's own y
            // offset.
            int offsetY = t[j + 5] + fontYOffsets[font];
            byte advance = t[j + 6];

            g.setClip(x + offsetX, y + offsetY, width, height);
            g.drawImage(images[currentImage], x - srcX + offsetX, y - srcY + offsetY, 0);

            x += advance;
        }

        return lines;
    }

    /**
     * Counts breaks the same way drawString does; both a null string and an empty one count as 1
     * line.
     */
    public static int countLines(String s) {
        if (s == null) {
            return 1;
        }

        int lc = 1;
        int len = s.length();

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '§' || (c & 0x4000) != 0 || c == '\n') {
                lc++;
            }
        }

        return lc;
    }

    /**
     * Returns str when it measures under widthLimit. Otherwise characters are cut from the end
     * until the rest measures below widthLimit minus the width of "...", or one character remains,
     * and "..." is appended. For example, with limit 60 and dots 9 wide, a 70-pixel name is cut
     * until it measures under 51.
     */
    private static String truncateText(String str, int widthLimit) {
        if (str == null) {
            return null;
        }

        int strLen;
        if ((strLen = stringWidth(str)) < widthLimit) {
            return str;
        }

        int dotsLen = stringWidth("...");
        for (int i = str.length(); strLen >= widthLimit - dotsLen && i > 1; strLen = stringWidth(str = str.substring(0, i))) {
            i--;
        }

        return new StringBuffer().append(str).append("...").toString();
    }

    // Loads one fifth of the images per step
    private static void loadImages(int step) {
        // With 38 paths, steps 0 to 4 load index ranges 0-6, 7-14, 15-21, 22-29 and 30-37, because
        // start and end are step*38/5 rounded down.
        int imagesCount = imagePaths.length;
        int i;

        if (images == null) {
            images = new Image[imagesCount];
        }

        int start = step * imagesCount / 5;
        int end = (step + 1) * imagesCount / 5;

        try {
            for (i = start; i < end; i++) {

                // Index 30 is not loaded here, so images[30] stays null.
                if (i == 30)
                    continue;

                // A failing image ends this step's loop, and the rest of its range stays null.
                images[i] = Image.createImage(imagePaths[i]);

            }
        } catch (Exception ex) {
        }
    }

    /**
     * Picks the first screen after loading. It is 35, which sends the login request, when
     * credentials are kept and both are non-empty; otherwise it is the login form, screen 4.
     */
    private static void checkRememberLogin() {
        if (rememberLogin && !"".equals(password) && !"".equals(login)) {
            changeState(35);
            return;
        }
        changeState(4);
    }

    /**
     * Needs the images to be loaded, because the text offsets in the bottom and top bars come from
     * the heights of images 17 and 33.
     */
    private static void initLayout() {
        bottomBarWidth = screenWidth;
        bottomBarHeight = 34;
        barInset = images[17].getHeight();

        contentWidth = bottomBarWidth;
        topLimit = 36;
        barTopOffset = images[33].getHeight();
    }

    /**
     * Same as drawRow with drawing enabled.
     */
    private static void drawItem(Graphics g, Widget item) {
        drawRow(g, item, true);
    }
	
	/**
	 * Lays out one row at the shared cursor and, when draw is true and the row is dirty, paints
	 * it. Each type advances cursorY by its height whether or not anything is painted, so a pass
	 * with draw false only measures. Rows that are not visible take no space. After a drawing pass
	 * the row is marked clean and its selection remembered, so later passes repaint it only after
	 * a change.
	 */
	private static void drawRow(Graphics g, Widget row, boolean draw) 
	{
		if (row == null)
		{
			return;
		}
		
		if (!row.visible)
		{
			return;
		}

		// A change of selection since the last drawing pass forces a repaint of this row.
		if (row.selected != row.wasSelected)
		{
			row.dirty = true;
		}		
		boolean isChanged = row.dirty && draw;
		
		boolean isSelected = row.selected;

		// Scrolling uses the offset of the row's own screen, so the rows of a screen painted
		// beneath a pop-up keep their place.
		MenuScreen ownerScreen = screens[row.screenIndex]; 
			
		// Types handled: 0 and 18 commands, 1 the own user card, 2 text fields, 3 a 10-pixel
		// spacer, 4 text, 5 the animated strip, 6 buttons, 9 messages, 10 and 11 map pop-ups, 12
		// friend entries, 13 check boxes, 14 offer text, 15 and 16 paired buttons, and 17
		// choosers.
		switch (row.type)
		{
		case 9:
			drawMessage(g, row, draw);
			break;
			
		case 14:
			drawTextItem(g, row, draw);
			break;
			
		case 12:
			paintFriendEntry(g, row, draw);
			break;
			
		case 4:
		{
			setFontState(1, 20);
			
			if (isChanged)
			{
				int x = cursorX+12;
				int y = cursorY - ownerScreen.scrollOffset;
				// Fixed text wins over the string id when it is set.
				if (row.text == null)
				{
					drawStringById(g, row.textId, x, y);
				}
				else
				{
					drawString(g, row.text, x, y);
				}
			}
			
				
			// Height is lineCount lines plus the gaps between them, then 10 pixels; for example 2
			// lines of font 1 take 2*10 + 5 + 10 = 35.
			cursorY += (row.lineCount*lineHeights[currentFont]+(row.lineCount-1)*lineSpacings[currentFont]);
			cursorY	+=10;
		}
		break;

		case 1:
		{
			// A 64-pixel square: a white box with corner pieces from images[16], the own avatar
			// centred in it, and the row's text vertically centred beside it.
			int h = 64;
			
			int x0 = cursorX + 14;
			int y0 = cursorY - ownerScreen.scrollOffset;
			
			// image with frame
			int mw = 2;
			int mh = 2;
			
			// The inner size, 60 pixels, places the corner pieces at the far edges of the box.
			int w = h-2*mw;
			if (isChanged)
			{
				g.setClip(x0,y0,w+2*mw,w+2*mh);
				g.setColor(0xffffff);
				g.fillRect(x0, y0, w+2*mw, w+2*mh);
				
				// top left
				g.setClip(x0,y0, mw, mh);
				g.drawImage(images[16], x0, y0, 0);
				
				// top right
				g.setClip(x0+w+mw,y0, mw, mh);
				g.drawImage(images[16], x0+w, y0, 0);
				
				// bottom left
				g.setClip(x0,y0+w+mh, mw, mh);
				g.drawImage(images[16], x0, y0+w, 0);
				
				// bottom right
				g.setClip(x0+w+mw,y0+w+mh, mw, mh);
				g.drawImage(images[16], x0+w, y0+w, 0);

				// draw avatar
				int iconIndex = myFriendIndex;
				// getLargeAvatar also starts the download or store lookup the first time it is
				// asked for an image.
				Image im = getLargeAvatar(iconIndex);
				if (iconIndex!=-1 && im!=null)
				{						
					int iw = im.getWidth();
					int ih = im.getHeight();
					
					int x = x0 + (h-iw)/2;
					int y = y0 + (h-ih)/2;
					
					g.setClip(x, y, iw, ih);
					g.drawImage(im, x, y, 0);	
				}
				
				setFontState(1, 20);
				int x = x0 + 5 + h;
				int y = y0; 
				int num = row.lineCount;
				// The text block is centred in the 64-pixel height; 2 lines of height 10, for
				// example, start (64 - 20) / 2 = 22 pixels down.
				y += (h-lineHeights[currentFont]*num)>>1;
				if (row.textId == -1)
				{
					drawString(g, row.text, x, y);	
				}
				else
				{
					drawStringById(g, row.textId, x, y);	
				}			
			}
			
			// 64 pixels of card plus an 8-pixel gap.
			cursorY += h+8;
		}
		break;
	
		case 5:
		{
			// scrolling background strip
			int w = images[2].getWidth();
			int h = images[2].getHeight();
			if (isChanged)
			{
				g.setClip(0, 0, screenWidth, viewBottom);
				
				int step = w;
				// Offset cycles 0..w-1 with time; starting at stripOffset-w keeps the left edge covered,
				// so w = 40 and totalTime = 3000 put tiles at -20, 20, 60 and onward.
				stripOffset = MainCanvas.totalTime/150%w;
				int y0 = 41 - ownerScreen.scrollOffset;
			
				for (int x=stripOffset-w;x<screenWidth;x+=step)
				{			
					g.drawImage(images[2], x, y0, 0);		
				}
			}
			
			// The strip image height plus 35 pixels of space below it.
			cursorY += h+35;
		}
		break;
	
		case 0:
		case 18:
		{
			// The glyph image depends on state: 13 when selected, 26 when disabled and 20
			// otherwise.
			if (isSelected)
			{
				setFontState(1, 13);
			}
			else if (!row.enabled)
			{
				setFontState(1, 26);	
			}
			else
			{
				setFontState(1, 20);
			}
			
			// Geometry comes from the highlight bar image images[22]; wc pulls the bar left so
			// that it also frames the icon.
			int h3Orig = images[22].getHeight();
			int wc = h3Orig-15>>1;
			wc++;
			int x0 = cursorX + 14-wc;
			int y0 = cursorY - ownerScreen.scrollOffset + (20 - h3Orig>>1);
			
					
			int xFade = x0;
			int yFade = y0;
							
			int wFade;
			// Full-width screens span canvasWidth; others leave room for the scroll bar.
			if (ownerScreen.fullWidth)
			{
				wFade = canvasWidth-xFade*2;
			}
			else
			{
				wFade = screenWidth-scrollBarWidth-xFade*2;
			}
			
			int hFade = h3Orig;
			
			if (isSelected)
			{
				if (isChanged)
				{				
					drawStretchedBar(g, xFade, yFade, wFade, 22);
				}
				// Moves scrollOffset one pixel at a time until the row top is below topLimit and
				// its bottom, 27 pixels lower including the gap, is above the bottom bar. It only
				// runs while followFocus is set, so manual scrolling is not undone.
				while (followFocus && cursorY - ownerScreen.scrollOffset < topLimit) 
				{
					ownerScreen.scrollOffset--;						
				}	
				while (followFocus && cursorY - ownerScreen.scrollOffset+20+7 > viewBottom-bottomBarHeight) 
				{
					ownerScreen.scrollOffset++;						
				}	
			}
			else
			{				
				if (isChanged)
				{
					// clear the row area
					g.setClip(xFade, yFade, wFade+scrollBarWidth, hFade);
					// Unselected rows are cleared to the same fill colour that drawBackground
					// uses, which removes an old highlight.
					g.setColor(4497151);
					g.fillRect(xFade, yFade, wFade+scrollBarWidth, hFade);
				}
			}
			
			// The stored box is the highlight bar; drawPage places the chooser list from row.x,
			// row.y and row.height.
			row.x = xFade;
			row.y = yFade;
			row.height = hFade;		

			// Text starts 37 pixels in when the row has an icon set and 16 pixels in without one.
			int x6 = cursorX + (row.iconSet == -1 ? 16 : 37);
			int y60 = cursorY-ownerScreen.scrollOffset+((20-lineHeights[currentFont])>>1) - 1;
			
			if (isChanged)
			{
				if (row.text !=null && row.text!="")
				{
					drawString(g, row.text, x6, y60);
				}
				else
				{
					drawStringById(g, row.textId, x6, y60);
				}
			}
			
			if (isChanged)
			{
				if (row.iconSet == 29)
				{
					int wTemp = images[row.iconSet].getWidth();
					int hTemp = images[row.iconSet].getHeight();
					// The icon sheet is a grid of 12 frames by 3 states. A 240 by 60 sheet, for
					// example, has 20-pixel cells, and frame 3 when selected is drawn shifted by
					// 60 pixels left and 20 up.
					int wSingle = wTemp/12;
					int hSingle = hTemp/3;
					
					// icon sheet row: 0 normal, 1 selected, 2 disabled
					int type = 0;
					if (isSelected)
					{
						type = 1;
					}
					if (!row.enabled)
					{
						type = 2;
					}
					
					x6 = cursorX + 14;
					y60 = cursorY-ownerScreen.scrollOffset+((20-hSingle)>>1);
					g.setClip(x6, y60, wSingle, hSingle);
					g.drawImage(images[29], x6-row.iconFrame*wSingle, y60-type*hSingle, 0);
				}
			}
						
			// Each command row takes 27 pixels: 20 for the row and 7 of gap.
			cursorY += 27;	
			
		}
		
		break;
	
		case 13:
		{		
			setFontState(1, 20);

			// toggle sheet frame: +1 selected, +2 checked
			int num = 0;
			if (row.selected)
			{
				num++;
			}
			if (row.checked)
			{
				num += 2;
			}
			
			int x0 = cursorX;
			int y0 = cursorY - ownerScreen.scrollOffset;
			
			int x1 = x0+14;
			int y1 = y0;
			if (isChanged)
			{
				// The check box sheet holds four frames side by side. A 64-pixel sheet has
				// 16-pixel frames, and a selected, checked box (num 3) draws the sheet at x1 - 48.
				int wtemp = images[19].getWidth()>>2;
				g.setClip(x1, y1, wtemp, images[19].getHeight());
				g.drawImage(images[19], x1-num*wtemp, y1, 0);
				
				// draw string										
				int x10 = cursorX + 32;
				int y10 = y1;			
				drawStringById(g, row.textId, x10, y10);
				row.x = x1;
				row.y = y1;
				stringWidthById(row.textId);
				row.height = 20;
			}
			
			// Same 27-pixel pitch as command rows.
			cursorY += 27;
			
		}
		
		break;
		
		case 10:
		{		
			// The map pop-ups paint only when they have text; the map screen clears that text to
			// hide them.
			if(row.text !=null && row.text!=""&&isChanged)
			{					
				setFontState(1, 20);
				
				int x1 = 0;
				int y1 = 0;
	
				int w1 = screenWidth - x1;
				// Pop-up height is one font-1 line plus its spacing and 5, then lineCount font-0
				// lines with their spacing, then 10; with the default metrics one line gives 10 +
				// 5 + 5 + 12 + 10 = 42.
				int h1 = lineHeights[1]+lineSpacings[1]+5
							+ row.lineCount*(lineHeights[0]+lineSpacings[0])+10;
				// The box sits right on top of the bottom bar and is drawn 8 pixels taller than
				// h1.
				y1 = viewBottom - bottomBarHeight - y1-h1;
				int imgBorder = 8;
				
				// drawNinePatch takes an image index as its type; 8 here.
				drawNinePatch(g, x1, y1, w1, h1+8, imgBorder, 4497151);

				y1 +=5;
				int x = x1 + 5;
				int y = y1;
				drawString(g, row.text, x, y);	
			}
		}
		break;
		
		case 11:
		{		
			if(row.text !=null && row.text!=""&&isChanged)
			{					
				setFont(1);
				
				int x1 = 0;
				int y1 = 0;
	
				int w1 = screenWidth - x1;
				int h1 = lineHeights[1]+lineSpacings[1]+5
							+ row.lineCount*(lineHeights[0]+lineSpacings[0])+10;
				y1 = viewBottom - bottomBarHeight - y1-h1;
				int imgBorder = 8;
				
				drawNinePatch(g, x1, y1, w1, h1+8, imgBorder, 4497151);
				
				// Friend pop-up layout: a 32-pixel avatar on the left, the title next to it, the
				// time right-aligned on the same line, and the status below.
				int avatarSize = 32;

				y1 += 5;

				int x = x1 + 5;
				int y = y1;

				// draw avatar			
				g.setClip(x1+4, y1-1, avatarSize, avatarSize);
				// avatarId -1 means no avatar is drawn.
				if (row.avatarId!=-1)
				{
					Image im = getSmallAvatar(row.avatarId);
					g.drawImage(im, x1+5, y1, 0);
					g.setColor(0xffffff);
					g.drawRect(x1+4, y1-1, avatarSize-1, avatarSize-1);
				}

				// draw text
				setFontState(1, 20);
				// Text starts 2 pixels after the avatar.
				x += avatarSize+2;					
				drawStringById(g, row.titleId,x,y);

				setFontState(0, 3);
				// draw time
				int wl = stringWidth(row.timeText);
				// Shifts the time down by lineHeights[1] - lineHeights[0], 1 pixel with the
				// default metrics, so the title and the time end at the same bottom.
				y += lineHeights[1]-lineHeights[currentFont];
				x = x1+w1 - 5 - wl;
				drawString(g, row.timeText, x, y);	

				// draw content
				x = x1+5+avatarSize+2;					
				y += lineHeights[1]+lineSpacings[1]+3;					
				setFontState(0, 24);
				drawString(g, row.text, x, y);	
			}
		}
		break;
			
		case 6:
		{
			if (row.selected)
			{
				setFontState(1, 13);	
			}
			else
			{
				setFontState(1, 5);
			}
					
			// Buttons are the line height plus 20 tall and the label width plus 30 wide, centred
			// in the row area.
			int h3 = lineHeights[currentFont]+20;	
			int w3 = stringWidthById(row.textId)+30;
						
			if (isSelected)
			{
				while (followFocus && cursorY - ownerScreen.scrollOffset < topLimit) 
				{
					ownerScreen.scrollOffset--;						
				}	
				while (followFocus && cursorY - ownerScreen.scrollOffset+h3+7 > viewBottom-bottomBarHeight) 
				{
					ownerScreen.scrollOffset++;						
				}	
			}
			
			
			if (isChanged)
			{						
				int x0 = cursorX + ((screenWidth-scrollBarWidth-w3)>>1);
				int y0 = cursorY - ownerScreen.scrollOffset;
				
				// store fields
				row.x = x0;
				row.y = y0;
				row.height = h3;
				
				if (row.enabled)
				{
					// The frame image and fill colour change with state: image 18 normally, 1 when
					// selected and 6 when disabled.
					int imgBorder = 18;
					if (isSelected)
					{
						imgBorder = 1;
					}
					drawNinePatch(g,x0, y0, w3, h3, imgBorder, isSelected ? 15536360 : 3036284);
				}
				else
				{
					drawNinePatch(g, x0, y0, w3, h3, 6, 6581364);
				}
					
				// draw string
				x0 += 15;
				y0 += 10;					
				drawStringById(g, row.textId, x0, y0);
			
			}
			
			// Button height plus a 7-pixel gap.
			cursorY += h3+7;

		}
		break;
	
		case 15:
		case 16:
		{
			setFont(0);
			
			// Paired buttons each take half the width less margins. With a width of 240, w3 is 90,
			// the left button starts at 20 and the right one at 130.
			int h3 = (lineHeights[currentFont]+14);
			int w3 = (screenWidth-60)/2;

			if (isSelected)
			{
				while (followFocus && cursorY - ownerScreen.scrollOffset < topLimit) 
				{
					ownerScreen.scrollOffset--;						
				}	
				while (followFocus && cursorY - ownerScreen.scrollOffset+h3+7 > viewBottom-bottomBarHeight) 
				{
					ownerScreen.scrollOffset++;						
				}	
			}
			
			if (isChanged)
			{
				int x0 = 20;
				int y0 = cursorY - ownerScreen.scrollOffset;

				// type 16 is the right-hand button of a pair
				if (row.type == 16)
				{
					x0 += (w3+20);
				}
											
				row.x = x0;
				row.y = y0;
				row.height = h3;

				if (isSelected)
				{
					drawNinePatch(g, x0, y0, w3, h3, 14, 15536360);
				}
				else
				{
					drawNinePatch(g, x0, y0, w3, h3, 36, 3036284);
				}
				
				setFontState(0, 24);
				int w6 = stringWidthById(row.textId);
				int x6 = (w3-w6)/2;
				int y6 = 7;
				drawStringById(g, row.textId, x0+x6, y0+y6);
			}

			if (isChanged)
			{
				// The separator is drawn under both buttons of a pair, 1 pixel above the next row.
				if (row.hasSeparator)
				{
					int x0 = 0;
					int y0 = cursorY - ownerScreen.scrollOffset+h3+7-1;
					int w0 = screenWidth-scrollBarWidth;
					int h0 = 1;
					
					g.setClip(x0, y0, w0, h0);
					g.setColor(10670079);
					g.fillRect(x0, y0, w0, h0);
				}
			}

			// Type 15 leaves cursorY in place, so the type 16 button that follows is laid out on
			// the same line.
			if (row.type != 15)
			{
				cursorY += h3+7;
			}
		}
		break;

		case 17:			
		{
			setFontState(1, 20);				
			
			// draw string
			int x0 = cursorX+12;
			int y0 = cursorY - ownerScreen.scrollOffset;
			
			int w3;
			int h3;
			
			// A chooser is a label line and then a framed box 10 pixels from each side, holding
			// the chosen text centred and an arrow from images[28] at the right.
			w3 = screenWidth-scrollBarWidth-2*10;
			h3 = row.lineCount*lineHeights[currentFont]+(row.lineCount-1)*lineSpacings[currentFont]+10*2;
			
			// Total height: the label line, 4 pixels, the box and a 7-pixel gap.
			int hTemp = lineHeights[currentFont]+4+h3+7;
			if (isSelected)
			{
				while (followFocus && cursorY - ownerScreen.scrollOffset < topLimit) 
				{
					ownerScreen.scrollOffset--;						
				}	
				while (followFocus && cursorY - ownerScreen.scrollOffset+hTemp > viewBottom-bottomBarHeight) 
				{
					ownerScreen.scrollOffset++;						
				}	
			}	
			
			if (isChanged)
			{
				drawStringById(g, row.labelId, x0, y0);
			}
					
			if (isChanged)
			{
				y0 += lineHeights[currentFont];
				y0 += 4;
										
				row.x = 10;
				row.y = y0;
				row.height = h3;
				
				if (row.enabled)
				{
					int imgBorder = 0;
					if (isSelected)
					{
						imgBorder = 7;
					}
					drawNinePatch(g, row.x, y0, w3, h3, imgBorder, 0xffffff);
				}
				else
				{
					drawNinePatch(g, row.x, y0, w3, h3, 12, 14014166);
				}
				
				int wArrow = images[28].getWidth();
				int hArrow = images[28].getHeight();
				// The arrow is inset from the right edge by the same amount as its vertical
				// margin.
				int xArrow = row.x+w3-wArrow-(h3-hArrow)/2;
				int yArrow = y0+(h3-hArrow)/2;
				
				g.setClip(row.x, y0, w3, h3);
				g.drawImage(images[28], xArrow, yArrow, 0);
				
				if (row.text !=null && row.text!="")
				{
					// draw string
					setFontState(1, 32);
					x0 = row.x;
					y0 += 10;
					
					x0 += (w3-stringWidth(row.text))>>1;
					
					drawString(g, row.text, x0, y0);
				}
			}

			cursorY += hTemp;
		}
		break;
	
		case 2:
		{
			setFontState(1, 20);
			
			// The text is rewrapped on every pass to the box width less 8 and the line count
			// updated, so edited text lays out correctly without other bookkeeping.
			int wtemp = screenWidth-scrollBarWidth-2*10-8;
			String newText = wrapText(row.text, wtemp);
			row.lineCount = countLines(newText);

			int x0 = cursorX+12;
			int y0 = cursorY - ownerScreen.scrollOffset;
			int w3;
			int h3;
			
			w3 = screenWidth-scrollBarWidth-2*10;
			h3 = row.lineCount*lineHeights[currentFont]+(row.lineCount-1)*lineSpacings[currentFont]+10*2;
			
			int hTemp = lineHeights[currentFont]+4+h3+7;
			if (isSelected)
			{
				while (followFocus && cursorY - ownerScreen.scrollOffset < topLimit) 
				{
					ownerScreen.scrollOffset--;						
				}	
				while (followFocus && cursorY - ownerScreen.scrollOffset+hTemp > viewBottom-bottomBarHeight) 
				{
					ownerScreen.scrollOffset++;						
				}	
			}	
			
			if (isChanged)
			{
				// labelId -1 means no label line; the box then starts at the row top and the row
				// is lineHeights + 4 shorter.
				if (row.labelId != -1)
				{
					drawStringById(g, row.labelId, x0, y0);						
					
					y0 += lineHeights[currentFont];
					y0 += 4;
				}
				
				row.x = 10;
				row.y = y0;
				row.height = h3;
				if (row.enabled)
				{
					int imgBorder = 0;
					if (isSelected)
					{
						imgBorder = 7;
					}
					drawNinePatch(g, row.x, y0, w3, h3, imgBorder, 0xffffff);
				}
				else
				{
					drawNinePatch(g, row.x, y0, w3, h3, 12, 14014166);
				}
								
				if (row.text !=null && row.text!="")
				{
					// draw string
					setFontState(1, 32);

					// Single-line text is centred in the box and masked when it is a password;
					// longer text is drawn line by line centred on the screen.
					if (row.lineCount == 1)
					{
						x0 = row.x;
						y0 += 10;						
						String tempName = row.text;
						// mask password fields
						if (row.isPassword)
						{
							if (row.text != null && !"".equals(row.text))
								tempName = "******";
						}
						
						x0 += (w3-stringWidth(tempName))>>1;
						drawString(g, tempName, x0, y0);
					}
					else
					{
						x0 = screenWidth>>1;
						y0 += 10;
						drawCenteredLines(g,newText,x0,y0);	
					}							
				}
			}

			// Matches the label offset added above, so the drawn height and the cursor advance
			// agree.
			if (row.labelId != -1)
			{
				cursorY += lineHeights[currentFont]+4;
			}
			
			cursorY += h3+7;
			
		}
		break;
	
		case 3:
		{
			// Spacer rows draw nothing and only add 10 pixels.
			cursorY += 10;
		}
		break;

		}
		
		// Only a drawing pass marks the row clean; a measuring pass leaves the repaint pending.
		if (draw)
		{
			row.wasSelected = row.selected;
			row.dirty = false;
		}
	}
	
	
	/**
	 * Stretches images[type] to width w. Its left and right 18 pixels are end caps, and its
	 * middle, wImage - 36 pixels wide, is repeated between them. For example, a 60-pixel image has
	 * a 24-pixel middle, so a width of 100 gets caps at 0 and 82 and middle copies starting at 18,
	 * 42 and 66, the last one clipped to 16 pixels.
	 */
	private static void drawStretchedBar(Graphics g, int x, int y, int w, int type)
	{
		int wImage = images[type].getWidth();
		int wDelta = wImage-36;
		int wOriginal = 18;
		int h = images[type].getHeight();
		
		// left end
		g.setClip(x, y, wOriginal, h);
		g.drawImage(images[type], x, y, 0);
		
		// right end
		g.setClip(x+w-wOriginal, y, wOriginal, h);
		g.drawImage(images[type], x+w-wImage, y, 0);
		
		// middle, tiled from the image's center part
		int h0 = 0;
		int step0 = wDelta;
		for (int y0=wOriginal;y0<w-wOriginal;y0+=step0)
		{
			// The last copy is clipped shorter so that it ends where the right cap begins.
			if (y0>w-step0-wOriginal)
			{
				h0 = w-wOriginal-step0-y0;
			}
			g.setClip(x+y0, y, step0+h0, h);
			g.drawImage(images[type], x+y0-wOriginal, y, 0);
		}
	}

	/**
	 * Frames a w by h box with images[type] cut into a 3 by 3 grid. Corners are drawn as they are,
	 * edge centres are repeated along the sides, and the inside is filled with backgroundColor.
	 * For a 24-pixel image each piece is 8 pixels, so the top edge of a 40-pixel-wide box repeats
	 * the centre at x + 8, 16 and 24.
	 */
	private static void drawNinePatch(Graphics g, int x, int y, int w, int h, int type, int backgroundColor)
	{	
		int wOriginal = images[type].getWidth();
		int hOriginal = images[type].getHeight();
		
		int templateSize = wOriginal / 3;
		int templateSizeY = hOriginal / 3;
		int w0 = templateSize;
		int step = wOriginal-w0*2;
		int h0 = templateSizeY;
		int step0 = hOriginal-h0*2;

		// The fill covers only the inside, so the image's corners keep their own pixels over
		// whatever lies beneath.
		g.setColor(backgroundColor);
		g.setClip(x+w0, y+h0, w-w0*2, h-h0*2);
		g.fillRect(x+w0, y+h0, w-w0*2, h-h0*2);
		
		int h1 = 0;		

		// top-left
		g.setClip(x, y, templateSize, templateSizeY);
		g.drawImage(images[type], x, y, 0);
		
		// top-right
		g.setClip(x+w-templateSize, y, templateSize, templateSizeY);
		g.drawImage(images[type], x+(w-wOriginal), y, 0);

		// bottom-left
		g.setClip(x, y+h-templateSizeY, templateSize, templateSizeY);
		g.drawImage(images[type], x, y+h-hOriginal, 0);

		// bottom-right
		g.setClip(x+w-templateSize, y+h-templateSizeY, templateSize, templateSizeY);
		g.drawImage(images[type], x+(w-wOriginal), y+h-hOriginal, 0);
		
		// top
		h1 = 0;
		for (int y0=templateSize;y0<w-templateSize;y0+=step)
		{
			// As in drawStretchedBar, the final copy on each side is clipped so it stops at the
			// far corner.
			if (y0>w-step-templateSize)
			{
				h1 = w-templateSize-step-y0;
			}
			g.setClip(x+y0, y, step+h1, templateSizeY);
			g.drawImage(images[type], x+y0-w0, y, 0);
		}
		
	 
		// bottom
		h1 = 0;
		for (int y0=templateSize;y0<w-templateSize;y0+=step)
		{
			if (y0>w-step-templateSize)
			{
				h1 = w-step-templateSize-y0;
			}
			g.setClip(x+y0, y+h-templateSizeY, step+h1, templateSizeY);
			g.drawImage(images[type], x+y0-w0, y+h-hOriginal, 0);
		}
		

		// left
		h1 = 0;
		for (int y0=templateSizeY;y0<h-templateSizeY;y0+=step0)
		{
			if (y0>h-step0-templateSizeY)
			{
				h1 = h-step0-templateSizeY-y0;
			}
			g.setClip(x, y+y0, templateSize, step0+h1);
			g.drawImage(images[type], x, y+y0-h0, 0);
		}
		
		// right
		h1 = 0;
		for (int y0=templateSizeY;y0<h-templateSizeY;y0+=step0)
		{
			if (y0>h-step0-templateSizeY)
			{
				h1 = h-step0-templateSizeY-y0;
			}
			g.setClip(x+w-templateSize, y+y0, templateSize, step0+h1);
			g.drawImage(images[type], x+(w-wOriginal), y+y0-h0, 0);
		}
		
	}
	
	/**
	 * Clears the content area only on a full repaint, and raises followSelf and bottomBarDirty
	 * with it. The main menu's strip is redrawn on every call so that it keeps moving.
	 */
	private static void drawBackground(Graphics g)
	{
		if (backgroundDirty)
		{
			backgroundDirty = false;
			
			g.setClip(0, 0, screenWidth, viewBottom);		
			g.setColor(4497151);
			g.fillRect(0, 0, screenWidth, viewBottom);;
			followSelf = true;
			bottomBarDirty = true;
		}

		if (currentScreenId==0)
		{
			int w = images[2].getWidth();
			int step = w;
			g.setClip(0, 0, screenWidth-scrollBarWidth, viewBottom);
			// Same phase formula as type 5 rows: one pixel every 150 time units, wrapping at the
			// image width.
			stripOffset = MainCanvas.totalTime/150%w;
			int y0 = 41 - currentScreen.scrollOffset;	
			for (int x=stripOffset-w;x<screenWidth;x+=step)
			{			
				g.drawImage(images[2], x, y0, 0);		
			}
		}
	}
	
	/**
	 * Fills the content area with images[10] on a 32-pixel grid.
	 */
	private static void drawTiles(Graphics g)
	{		
		if (tilesDirty)
		{
			// Tiles are painted once until tilesDirty is set again; y steps across the width and x
			// down the height, and they are passed in that order.
			tilesDirty = false;
			g.setClip(0, 0, screenWidth, viewBottom);
			for (int y=0;y<screenWidth;y+=32)
			{
				for (int x=0;x<viewBottom;x+=32)
				{
					g.drawImage(images[10], y, x, 0);	
				}
			}
			
		}
	}
	
	/**
	 * Repaints the scroll bar only when layoutDirty is set, which resetFlags does on full
	 * repaints. A bar appears only when contentHeight exceeds the visible height; otherwise
	 * scrollBarWidth drops to 0 and rows use the full width.
	 */
	private static void drawScrollBar(Graphics g)
	{
		if (!layoutDirty)
			return;
		layoutDirty = false;
		
		int height = viewBottom-topLimit-bottomBarHeight;	// visible height in pixel
		
		if (currentScreen.itemCount <= 0)
			return;
		
    	// contentHeight comes from the preceding drawRows pass, so this must run after the rows.
    	if (contentHeight <= height)
    	{
    		scrollBarWidth = 0;
    		return;
    	}

		scrollBarWidth = 5;
			    	
		// Thumb height is height squared over contentHeight, with a floor of 25; 200 visible over
		// 400 content, for example, gives 100. That thumb then moves (200 - 100) * scrollOffset /
		// 200, so a scroll offset of 100 puts it 50 pixels down.
		int scrollBarHeight = (height*height) / contentHeight;
		
		if (scrollBarHeight < 25)	// do not draw too small scroll bar
		{
			scrollBarHeight = 25;
		}
		
		int scrollBarX = screenWidth-scrollBarWidth;
		// Thumb travel is proportional to scrollOffset over the maximum scroll of contentHeight-height.
		int scrollBarY = topLimit + (height-scrollBarHeight)*currentScreen.scrollOffset /(contentHeight-height);
					    	
		// Draw whole scrollbar
		int spacing = 1;
		int temp;
    	g.setClip(scrollBarX,topLimit-spacing,scrollBarWidth, height+spacing*2);
		g.setColor(4497151);
		g.fillRect(scrollBarX,topLimit-spacing,scrollBarWidth, height+spacing*2);
			
    	g.setClip(scrollBarX,topLimit,						scrollBarWidth, height);					    	
    	// Draw the track
    	g.setColor(7583487); temp = 1;
    	g.fillRect(scrollBarX+1,topLimit,scrollBarWidth-2,height);
    	
    	// shadow around the thumb
    	g.setClip(scrollBarX+1,scrollBarY-spacing,scrollBarWidth-2,scrollBarHeight+spacing*2);
    	g.setColor(2378871);
    	g.drawRect(scrollBarX+1,scrollBarY-spacing,scrollBarWidth-2-temp,scrollBarHeight+spacing*2-spacing);
    	
    	g.setClip(scrollBarX,topLimit,scrollBarWidth, height);				
		g.setColor(2378871);	// color of border
		g.drawRect(scrollBarX, scrollBarY,scrollBarWidth-1, scrollBarHeight-1);

		g.setColor(12180479);							// color of thumb
		g.fillRect(scrollBarX+1, scrollBarY,scrollBarWidth-2,scrollBarHeight);
	}
	
	
	/**
	 * Paints the chooser list of screen 56 as a panel just below r, the chooser row of the screen
	 * underneath. On a full repaint it first lays the rows out without drawing to learn the panel
	 * height and then fills and frames the panel. The rows themselves are drawn on every call.
	 */
	private static void drawPage(Graphics g, Widget r)
	{
		int oldClipX = r.x;
		int oldClipY = r.y+r.height+7;

		int h = 3;
		// The list starts 3 pixels above the end of the row's 7-pixel gap.
		oldClipY -= h;
		
		if (backgroundDirty)
		{		
			backgroundDirty = false;
			cursorX = oldClipX;
			cursorY = oldClipY;
			// layout pass to measure the page height
			for (int i=0;i<screens[currentScreenId].itemCount;i++)
			{
				Widget temprow = screens[currentScreenId].items[i];					
				drawRow(g, temprow, false);
			}
		
			// Panel height is the measured list height plus 2.
			int w = cursorY - oldClipY+2;
			
			// draw background and frame
			int x0 = oldClipX+14-((images[22].getHeight()-15>>1)+1)-1;
			int y0 = oldClipY-screens[currentScreenId].scrollOffset+((20-images[22].getHeight())>>1)-2;
			int w0 = screenWidth-scrollBarWidth-x0*2;
			int h0 = w;
			g.setClip(0, 0, screenWidth, viewBottom);
			g.setColor(4497151);
			g.fillRect(x0, y0, w0, h0);
			g.setColor(619751);
			g.drawRect(x0, y0, w0-1, h0-1);
			g.drawRect(x0-1, y0-1, w0+1, h0+1);
		}
		
		cursorX = oldClipX;
		cursorY = oldClipY;
		
		// draw rows
		synchronized (Game.lock)
		{
			for (int i=0;i<screens[currentScreenId].itemCount;i++)
			{
				Widget temprow = screens[currentScreenId].items[i];					
				drawRow(g, temprow, true);
			}
		}
	}

	// Paints the current screen, then the title and the soft-key bar.
	public static void drawFrame(Graphics g)
	{
		// A pending markDirty becomes a full repaint here, before anything is drawn.
		if (dirty)
		{
			resetFlags();
		}
		// Normally the current screen is history entry 0, so the screens beneath it start at entry
		// 1; before it has been pushed, they start at entry 0.
		drawScreen(g, currentScreen, screenHistory[0] == currentScreenId ? 1 : 0);

		// title
		g.setClip(0, 0, screenWidth, topLimit);
		g.setColor(619751);
		g.fillRect(0, 0, screenWidth, topLimit);
		setFontState(1, 5);
		if (currentScreen.titleId > 0)
		{
			drawString(g, strings[currentScreen.titleId], (screenWidth - stringWidthById(currentScreen.titleId)) >> 1, barTopOffset);
		}

		// soft-key bar
		int y = viewBottom - bottomBarHeight;
		g.setClip(0, y, screenWidth, bottomBarHeight);
		g.setColor(619751);
		g.fillRect(0, y, screenWidth, bottomBarHeight);
		setFontState(1, 5);
		// A label id of 0 or below draws nothing, since drawStringById ignores such ids.
		drawStringById(g, leftSoftKeyLabel, 6, y + barInset);
		if (rightSoftKeyLabel > 0)
		{
			drawStringById(g, rightSoftKeyLabel, screenWidth - 6 - stringWidthById(rightSoftKeyLabel), y + barInset);
		}
	}

	// Paints a screen: the map on screen 16, otherwise its rows. A pop-up menu or the chooser
	// list is painted over the screens below it (screenHistory from index below on), which are
	// repainted only on a full repaint.
	private static void drawScreen(Graphics g, MenuScreen screen, int below)
	{
		// full remembers whether this is a full repaint, because the recursive call and drawPage
		// clear backgroundDirty.
		boolean full = backgroundDirty;
		if (screen.isSubmenu || screen.id == 56)
		{
			// The screen beneath is painted recursively with below + 1, so a stack of pop-ups is
			// painted from the bottom up.
			MenuScreen under = screens[screenHistory[below]];
			if (full)
			{
				for (int i = 0; i < under.itemCount; i++)
				{
					under.items[i].dirty = true;
				}
				drawScreen(g, under, below + 1);
			}
			if (screen.id == 56)
			{
				// Restoring the flag lets drawPage see a full repaint even after the recursive
				// call has cleared it.
				backgroundDirty = full;
				drawPage(g, under.items[under.selectedIndex]);
				return;
			}
			// Pop-up menus are computeWidth plus 28 wide, centred, and sit directly on top of the
			// bottom bar.
			int w = computeWidth(screen.id) + 28;
			int h = computeHeight(screen.id);
			int x = (screenWidth - w) >> 1;
			int y = viewBottom - bottomBarHeight - h;
			if (full)
			{
				g.setClip(0, 0, screenWidth, viewBottom);
				g.setColor(4497151);
				g.fillRect(x, y, w, h);
				g.setColor(619751);
				g.drawRect(x, y, w - 1, h - 1);
			}
			drawRows(g, screen, x, y + 7, true);
		}
		else if (screen.id == 16)
		{
			// The map repaints only on full repaints, which markDirty requests whenever the view
			// moves.
			if (full)
			{
				drawBackground(g);
				paintMap(g);
				paintFriendLabels(g);
				paintCenterMarker(g);
				paintStatus(g);
				paintBottomBar(g);
				drawRow(g, screen.items[0], true);
				drawRow(g, screen.items[1], true);
			}
		}
		else
		{
			// a measuring pass first: it sets contentHeight and scrolls to the focused row
			int scroll = screen.scrollOffset;
			// The measuring pass sets contentHeight and, while followFocus is on, scrolls the
			// focused row into view.
			drawRows(g, screen, 0, topLimit, false);
			// If that pass scrolled, every row has moved, so the whole screen is marked for
			// repaint.
			if (scroll != screen.scrollOffset)
			{
				resetFlags();
			}
			drawBackground(g);
			drawTiles(g);
			drawRows(g, screen, 0, topLimit, true);
			drawScrollBar(g);
		}
	}

	// Lays out (draw = false only measures) the rows of a screen from (x, y) on.
	private static void drawRows(Graphics g, MenuScreen screen, int x, int y, boolean draw)
	{
		cursorX = x;
		cursorY = y;
		synchronized (lock)
		{
			for (int i = 0; i < screen.itemCount; i++)
			{
				drawRow(g, screen.items[i], draw);
			}
		}
		// Measured from the start y; for example, rows from topLimit 36 ending at cursorY 436 give
		// 400.
		contentHeight = cursorY - y;
	}

    /* determines the width of a MenuScreen
     * @screenId: the index of a needed screen in screens array
     * @return: the width of the MenuScreen
     */
    private static int computeWidth(int screenId) {
        // Only visible items count, and font 1 is set before measuring. A longest label of 100
        // pixels gives 137 when any item has an icon set and 118 otherwise.
        int longestStrW = 0;
        int toggable = 0;

        setFont( 1 );

        for (int i = 0; i < screens[screenId].itemCount; ++i) {
            Widget currentItem;
            if ((currentItem = screens[screenId].items[i]).visible) {
                if (currentItem.iconSet != -1) {
                    toggable = 1;
                }
                String str;
                if (currentItem.textId != -1) {
                    str = strings[currentItem.textId];
                } else {
                    str = currentItem.text;
                }
                int strWidth = stringWidth(str);
                if (longestStrW < strWidth) {
                    longestStrW = strWidth;
                }
            }
        }
        if (toggable != 0) {
            return 7 + (longestStrW + 30);
        } else {
            return longestStrW + 9 * 2;
        }
    }

    /* the height of the screen with @screenId identifier */
    private static int computeHeight(int screenId) {
        // 27 pixels per visible item, less the last row's 7-pixel gap, plus 7 pixels of padding at
        // top and bottom; 4 visible items give 108 - 7 + 14 = 115.
        int height = 0;
        for (int i = 0; i < screens[screenId].itemCount; ++i) {
            if (screens[screenId].items[i].visible) {
                height += 27;
            }
        }
        height -= 7;
        height += 7 * 2;
        return height;
    }

    /**
     * Interprets a target: 1024 saves and exits, -1 does nothing, 1025 goes back one screen except
     * in the cases below, 1026 and 1027 go back two and three screens, 1028 acts on the selected
     * item, and any other value is a screen id passed to changeState.
     */
    private static void runCommand( int command )
    {
        switch ( command )
        {
            case 1024:
                MainCanvas.saveGame();
                MainCanvas.exitApp();
                return;
            case -1: // nothing

                return;
            case 1025:

                // From the map reached through message menu 22 or 45, or friend menu 41, back also
                // leaves that menu and so returns two screens.
                if ( screenHistory[0] == 16 &&
                    ( screenHistory[1] == 22 || screenHistory[1] == 45 || screenHistory[1] == 41 ))
                {
                    goBack();
                    goBack();
                    return;
                }

                // The map reached through loading screen 42 needs three steps back, past 42 and
                // the menu before it.
                if ( screenHistory[0] == 16 && screenHistory[1] == 42 )
                {
                    goBack();
                    goBack();
                    goBack();
                    return;
                }

                // On status screen 1 with screen 16, 20 or 44 two entries down, back also leaves
                // the menu in between.
                if ( screenHistory[0] == 1 && ( screenHistory[2] == 16  || screenHistory[2] == 20 || screenHistory[2] == 44 ))
                {
                    goBack();
                    goBack();
                    return;
                }

                goBack();
                return;
            case 1026:
                goBack();
                goBack();
                return;
            case 1027:
                goBack();
                goBack();
                goBack();
                return;
            case 1028:
                processCurrentItem();
                return;
            default:
                changeState( command );
        }
    }

    /**
     * Acts on selectedItem according to its type and text id, then passes its targetScreen to
     * runCommand. The final runCommand reads selectedItem again, so a case that moves the
     * selection runs the new item's target; check boxes return after running their own.
     */
    private static void processCurrentItem()
    {
        switch ( selectedItem.type )
        {
            case 0: // COMMAND
                switch ( selectedItem.textId )
                {
                    case 21:
                        centerOnSelf();
                        break;
                    case 25:
                        // With no friend requests listed yet, screen 51 is entered to fetch them;
                        // otherwise the request list 39 opens directly.
                        if ( screens[39].itemCount == 0 )
                        {
                            changeState( 51 );
                            break;
                        }
                        changeState( 39 );
                        break;
                    // The zoom commands live in menu 19, which is opened from map menu 18, so two
                    // steps back return to the map.
                    case 35:
                        zoomIn();
                        goBack();
                        goBack();
                        break;
                    case 36:
                        zoomOut();
                        goBack();
                        goBack();
                        break;
                    case 44:
                        if ( currentScreenId == 18 )
                        {
                            // On map menu 18 this command sets friendsLoading so that animateView
                            // queues a friends request; on message menus 22 and 45 it forces the
                            // next changeState to push a fresh screen.
                            friendsLoading = true;
                        }
                        if ( currentScreenId == 22 || currentScreenId == 45 )
                        {
                            forceChange = true;
                        }
                        break;
                    case 59:
                        if ( currentScreenId == 41 || currentScreenId == 22 || currentScreenId == 45 )
                        {
                            // The login comes from the selected row of the screen under the menu.
                            // When friend positions are loaded, the map centres on that friend, or
                            // a not-found message appears with a two-step back; otherwise screen
                            // 42 fetches positions first.
                            String name = screens[screenHistory[1]].items[screens[screenHistory[1]].selectedIndex].login;

                            if ( friendsLoaded )
                            {
                                if ( centerOnFriend( name ))
                                {
                                    changeState( 16 );
                                }
                                else
                                {
                                    screens[31].items[0].text = strings[136];
                                    screens[31].rightSoftKeyAction = 1026;
                                    changeState( 31 );
                                }
                            }
                            else
                            {
                                changeState( 42 );
                            }
                        }
                        if ( currentScreenId == 3 )
                        {
                            centerOnSelf();
                        }
                        break;
                    case 61:
                    {
                        int remaining = screenWidth - 10;
                        setFont( 1 );
                        // Point-picking mode: the map pop-up shows string 76 wrapped to the screen
                        // width less 10, and the left soft key is removed until
                        // exitPointLocationMode restores it.
                        screens[16].items[1].text = getWrappedString( 76, remaining );
                        screens[16].items[1].lineCount = countLines( screens[16].items[1].text );
                        pointLocationMode = true;
                        screens[16].leftSoftKeyText = -1;
                        screens[16].leftSoftKeyAction = -1;
                        break;
                    }
                    case 75:
                        loggedIn = false;
                        break;
                    case 79:
                        // Sends the view centre as the new own position. markerX - centerOffsetX
                        // is 0 while the marker stays centred, and scaleUp converts to zoom-20
                        // pixels.
                        requestLocationUpdate( scaleUp( viewX + markerX - centerOffsetX ), scaleUp( viewY + markerY - centerOffsetY ));
                        centerOnSelf();
                        break;
                    case 83:
                        // Leaves the menu first, so that openComments acts on the message screen
                        // below it.
                        goBack();
                        openComments();
                        break;
                    default:
                        break;
                }
                // On the places list, a loaded place (textId -1) becomes the chosen place and item
                // 41 clears the choice; both reset the typed address and the picked position.
                if ( currentScreenId == 24 )
                {
                    if ( selectedItem.textId == -1 )
                    {
                        screens[1].items[1].text = selectedItem.text;
                        screens[1].items[4].enabled = true;
                        currentPlaceId = selectedItem.placeId;
                        screens[3].items[3].visible = false;
                        address = null;
                        lastPositionX = -1;
                        lastPositionY = -1;
                    }
                    if ( selectedItem.textId == 41 )
                    {
                        currentPlaceId = 0;
                        address = null;
                        lastPositionX = -1;
                        lastPositionY = -1;
                        screens[1].items[1].text = strings[42];
                    }
                }
                break;
            case 2: // TEXT FIELD
                // Non-editable fields such as the place field skip the editor and only run their
                // target below.
                if ( selectedItem.editable )
                {
                    String title = "";
                    String text = selectedItem.text;
                    if ( selectedItem.labelId != -1 )
                    {
                        title = strings[selectedItem.labelId];
                    }

                    if ( selectedItem.text == null )
                    {
                        text = "";
                    }

                    // TextField constraints of the editor
                    int constraints;
                    int maxLen;

                    // The label decides the editor's input mode and length: passwords,
                    // 140-character status and comment texts, e-mail, phone, and free text for
                    // everything else.
                    switch ( selectedItem.labelId )
                    {
                        case 27:
                        case 152:
                            constraints = TextField.PASSWORD;
                            maxLen = 2048;
                            break;
                        case 53:
                        case 83:
                            constraints = TextField.ANY;
                            maxLen = 140;
                            break;
                        case 153:
                            constraints = TextField.EMAILADDR;
                            maxLen = 2048;
                            break;
                        case 154:

                            // The placeholder or an empty phone field opens the editor with "+7"
                            // filled in.
                            if ( "+7xxxxxxxxxx".equals( selectedItem.text ) || "".equals( selectedItem.text ))
                            {
                                text = "+7";
                            }

                            constraints = TextField.PHONENUMBER;
                            maxLen = 2048;
                            break;
                        default:
                            constraints = TextField.ANY;
                            maxLen = 2048;
                            break;
                    }

                    // The editor form replaces the canvas as the current display.
                    VstrecherMIDlet.instance.openEditor( title, text, maxLen, constraints );

                    Display.getDisplay( VstrecherMIDlet.instance ).setCurrent( VstrecherMIDlet.instance.editorForm );
                }
                break;
            case 6:
                switch ( currentScreenId )
                {
                    case 4:
                        // The login button stores what was typed, and saves it, before its target
                        // screen 35 sends the login request.
                        login = currentScreen.items[0].text;
                        password = currentScreen.items[1].text;
                        MainCanvas.saveGame();
                        break;
                    case 27:
                        // A typed address replaces any chosen place: currentPlaceId becomes -1,
                        // the picked position is dropped, and item 3 of screen 3 is shown.
                        address = currentScreen.items[0].text;
                        screens[1].items[1].text = address;
                        if ( !"".equals( address ))
                        {
                            screens[1].items[4].enabled = true;
                        }
                        currentPlaceId = -1;
                        lastPositionX = -1;
                        lastPositionY = -1;
                        screens[3].items[3].visible = true;
                        break;
                    case 38:
                        try
                        {
                            String appProperty;
                            // Opens the download page for the device named by the Target-Device
                            // application property, or the general page when it is absent, and
                            // then exits whether or not the request could be made.
                            if (( appProperty = VstrecherMIDlet.instance.getAppProperty( "Target-Device" )) == null )
                            {
                                VstrecherMIDlet.instance.platformRequest( "http://m.app.example" );
                            }
                            else
                            {
                                VstrecherMIDlet.instance.platformRequest( new StringBuffer().append( "http://m.app.example/" )
                                    .append( appProperty ).append( "/app.jad" ).toString() );
                            }
                        }
                        catch ( ConnectionNotFoundException e )
                        {
                        }
                        MainCanvas.exitApp();
                        break;
                    default:
                        break;
                }
                if ( currentScreenId >= 61 )
                {
                    // On comment screens the row just before the selected button is the comment
                    // input; its text is encoded for the addComment request of screen 37.
                    encodedInput = MainCanvas.urlEncode( currentScreen.items[currentScreen.selectedIndex - 1].text );
                }
                break;
            case 9:
                openComments();
                break;
            case 13: // CHECKBOX
                // Toggling marks the box dirty so that only it repaints.
                selectedItem.checked = !selectedItem.checked;
                selectedItem.dirty = true;
                switch ( selectedItem.textId )
                {
                    case 88:
                        rememberLogin = selectedItem.checked;
                        runCommand( selectedItem.targetScreen );
                        return;
                    case 129:
                        autoLogin = selectedItem.checked;
                        runCommand( selectedItem.targetScreen );
                        return;
                    default:
                        runCommand( selectedItem.targetScreen );
                        return;
                }
            case 14:
                openOffer();
                break;
            case 15:
                if ( currentScreenId == 39 )
                {
                    // Each request in screen 39 takes three rows: the friend entry, the accept
                    // button (type 15) and the refuse button (type 16). Accepting hides both
                    // buttons, moves focus back to the entry, and updates the count in main menu
                    // item 5.
                    Widget itemWithFriend = currentScreen.items[currentScreen.selectedIndex - 1];
                    selectedItem.visible = false;
                    selectedItem.enabled = false;
                    //удалить кнопку
                    currentScreen.items[currentScreen.selectedIndex + 1].visible = false;
                    currentScreen.items[currentScreen.selectedIndex + 1].enabled = false;
                    //меняем selected элемент
                    --currentScreen.selectedIndex;
                    selectedItem = currentScreen.items[currentScreen.selectedIndex];
                    selectedItem.selected = true;
                    selectedItem.hasSeparator = true;
                    --friendRequestCount;
                    if ( friendRequestCount == 0 )
                    {
                        screens[0].items[5].text = strings[25];
                    }
                    else
                    {
                        screens[0].items[5].text = new StringBuffer().append( strings[25] )
                            .append( " (" )
                            .append( friendRequestCount )
                            .append( ")" )
                            .toString();
                    }
                    markDirty();

                    String friendLogin = itemWithFriend.login;
                    // The confirmation is queued at the front, ahead of waiting tile and avatar
                    // requests.
                    enqueueRequest( new StringBuffer().append( "http://app.example/mobile/confirmFriend?login=" )
                        .append( MainCanvas.urlEncode( login ))
                        .append( "&password=" )
                        .append( MainCanvas.urlEncode( password ))
                        .append( "&friend_login=" )
                        .append( MainCanvas.urlEncode( friendLogin )).toString(), true );
                }
                break;
            case 16:
                if ( currentScreenId == 39 )
                {
                    // Refusing hides all three rows of the request and moves focus forward when a
                    // row follows.
                    Widget itemWithFriend = currentScreen.items[currentScreen.selectedIndex - 2];
                    selectedItem.visible = false;
                    selectedItem.enabled = false;
                    //удалить кнопку
                    currentScreen.items[currentScreen.selectedIndex - 1].visible = false;
                    currentScreen.items[currentScreen.selectedIndex - 1].enabled = false;
                    //удалить обычный элемент
                    currentScreen.items[currentScreen.selectedIndex - 2].visible = false;
                    currentScreen.items[currentScreen.selectedIndex - 2].enabled = false;
                    //меняем selected элемент
                    if ( currentScreen.selectedIndex < currentScreen.itemCount - 1 )
                    {
                        ++currentScreen.selectedIndex;
                        selectedItem = currentScreen.items[currentScreen.selectedIndex];
                        selectedItem.selected = true;
                    }
                    --friendRequestCount;
                    if ( friendRequestCount == 0 )
                    {
                        screens[0].items[5].text = strings[25];
                    }
                    else
                    {
                        screens[0].items[5].text = new StringBuffer().append( strings[25] )
                            .append( " (" )
                            .append( friendRequestCount )
                            .append( ")" )
                            .toString();
                    }
                    markDirty();

                    String friendLogin = itemWithFriend.login;
                    enqueueRequest( new StringBuffer().append( "http://app.example/mobile/refuseFriend?login=" )
                        .append( MainCanvas.urlEncode( login ))
                        .append( "&password=" )
                        .append( MainCanvas.urlEncode( password ))
                        .append( "&friend_login=" )
                        .append( MainCanvas.urlEncode( friendLogin )).toString(), true );
                }
                break;
            case 17:
            {
                Widget chooseItem = selectedItem;

                MenuScreen chooseFriendMenuScreen;
                chooseFriendMenuScreen = screens[56];

                chooseFriendMenuScreen.titleId = screens[screenHistory[1]].titleId;

                chooseFriendMenuScreen.leftSoftKeyText = 46;
                chooseFriendMenuScreen.leftSoftKeyAction = 1028;
                chooseFriendMenuScreen.rightSoftKeyText = 49;
                chooseFriendMenuScreen.rightSoftKeyAction = 1025;
                // Choosers with labels 155 and 156 each offer two fixed strings plus option 157,
                // which the type 18 case treats as the one that shows a free-text field.
                if ( chooseItem.labelId == 155 )
                {
                    chooseFriendMenuScreen.itemCount = 3;
                    chooseFriendMenuScreen.items = new Widget[chooseFriendMenuScreen.itemCount];
                    for ( int i = 0; i < chooseFriendMenuScreen.itemCount; ++i )
                    {
                        chooseFriendMenuScreen.items[i] = new Widget( 56 );
                    }
                    chooseFriendMenuScreen.items[0].type = 18;
                    chooseFriendMenuScreen.items[0].text = strings[158];

                    chooseFriendMenuScreen.items[1].type = 18;
                    chooseFriendMenuScreen.items[1].text = strings[159];

                    chooseFriendMenuScreen.items[2].type = 18;
                    chooseFriendMenuScreen.items[2].text = strings[157];
                }
                if ( chooseItem.labelId == 156 )
                {
                    chooseFriendMenuScreen.itemCount = 3;
                    chooseFriendMenuScreen.items = new Widget[chooseFriendMenuScreen.itemCount];
                    for ( int i = 0; i < chooseFriendMenuScreen.itemCount; ++i )
                    {
                        chooseFriendMenuScreen.items[i] = new Widget( 56 );
                    }
                    chooseFriendMenuScreen.items[0].type = 18;
                    chooseFriendMenuScreen.items[0].text = strings[160];

                    chooseFriendMenuScreen.items[1].type = 18;
                    chooseFriendMenuScreen.items[1].text = strings[161];

                    chooseFriendMenuScreen.items[2].type = 18;
                    chooseFriendMenuScreen.items[2].text = strings[157];
                }

                chooseFriendMenuScreen.selectedIndex = 0;
                // The option whose text equals the current choice starts selected.
                for ( int i = 0; i < chooseFriendMenuScreen.itemCount; ++i )
                {
                    if ( chooseFriendMenuScreen.items[i].text.equals( chooseItem.text ))
                    {

                        chooseFriendMenuScreen.selectedIndex = i;
                    }
                }
                changeState( 56 );
                break;
            }
            case 18:
            {
                int friendFilterItemForChangeIndex;

                // The chooser is the selected row of the screen under the list; the picked
                // option's text and index are copied into it, and the index is what registration
                // sends.
                friendFilterItemForChangeIndex = screens[screenHistory[1]].selectedIndex;

                Widget chosen = screens[screenHistory[1]].items[friendFilterItemForChangeIndex];

                chosen.text = screens[56].items[screens[56].selectedIndex].text;

                chosen.textId = screens[56].selectedIndex;

                // Choosing option 157 shows and enables the text field that follows the chooser;
                // any other choice hides it.
                if ( strings[157].equals( chosen.text ))
                {
                    screens[screenHistory[1]].items[friendFilterItemForChangeIndex + 1].enabled = true;
                    screens[screenHistory[1]].items[friendFilterItemForChangeIndex + 1].visible = true;
                }
                else
                {
                    screens[screenHistory[1]].items[friendFilterItemForChangeIndex + 1].enabled = false;
                    screens[screenHistory[1]].items[friendFilterItemForChangeIndex + 1].visible = false;
                }
                goBack();
                break;
            }
            default:
                break;
        }
        runCommand( selectedItem.targetScreen );
    }

    /**
     * Handles a soft key. The key's label id selects extra behaviour first, and then the key's
     * action goes through runCommand.
     */
    private static void runScreenAction( boolean left )
    {
        int action;
        int command;
        if ( left )
        {
            action = currentScreen.leftSoftKeyText;
            command = currentScreen.leftSoftKeyAction;
        }
        else
        {
            action = currentScreen.rightSoftKeyText;
            command = currentScreen.rightSoftKeyAction;
        }

        switch ( action )
        {
            case 79:
                requestLocationUpdate( scaleUp( viewX + markerX - centerOffsetX ), scaleUp( viewY + markerY - centerOffsetY ));
                centerOnSelf();
                break;
            case 80:
                // Label 80 removes the canvas from the display and asks MainCanvas to pause.
                Display.getDisplay( VstrecherMIDlet.instance ).setCurrent( null );
                MainCanvas.pauseRequested = true;
                break;
            case 142:
                if ( currentScreenId == 59 )
                {
                    Widget friendToRemove;
                    // On removal confirmation 59, the friend list is two entries down in
                    // screenHistory, under friend menu 41. The entry is hidden, focus moves to the
                    // next entry or back to the top, the removal is queued at the front, and two
                    // steps back return to the list.
                    MenuScreen friendsScreen = screens[screenHistory[2]];

                    friendToRemove = friendsScreen.items[friendsScreen.selectedIndex];
                    friendToRemove.visible = false;
                    friendToRemove.enabled = false;

                    if ( friendsScreen.selectedIndex < friendsScreen.itemCount - 1 )
                    {
                        ++friendsScreen.selectedIndex;
                        friendsScreen.items[friendsScreen.selectedIndex].selected = true;
                        friendsScreen.scrollOffset -= friendToRemove.height;
                        if ( friendsScreen.scrollOffset < 0 )
                        {
                            friendsScreen.scrollOffset = 0;
                        }
                    }
                    else
                    {
                        friendsScreen.selectedIndex = 0;
                        friendsScreen.items[friendsScreen.selectedIndex].selected = true;
                        friendsScreen.scrollOffset = 0;
                    }

                    String friendLogin = friendToRemove.login;

                    enqueueRequest( new StringBuffer().append( "http://app.example/mobile/removeFriend?login=" )
                        .append( MainCanvas.urlEncode( login ))
                        .append( "&password=" )
                        .append( MainCanvas.urlEncode( password ))
                        .append( "&friend_login=" )
                        .append( MainCanvas.urlEncode( friendLogin )).toString(), true );

                    goBack();
                    goBack();
                }
                break;
            default:
                break;
        }
        runCommand( command );
    }

    /**
     * Key codes: 1 up, 2 down, 3 left, 4 right, 5 select, 6 and 7 the right and left soft keys, 9
     * back, and 10 to 19 the digit keys. On the map, handleMapKey sees the key first and can
     * consume it.
     */
    private static void handleMenuKey( final int key )
    {
        if ( currentScreen == null )
        {
            return;
        }
        if ( currentScreenId == 16 && handleMapKey( key )) return;
        // A digit activates the first enabled, visible item whose iconFrame equals key - 10, so
        // digit n reaches the item showing icon n.
        if (( key >= 10 && key <= 19 ))
        {
            boolean processed = false;
            for ( int i = 0; i < currentScreen.itemCount; i++ )
            {
                if (( currentScreen.items[i]).enabled
                    && currentScreen.items[i].visible
                    && currentScreen.items[i].iconFrame == ( key - 10 ))
                {
                    currentScreen.selectedIndex = i;
                    selectedItem = currentScreen.items[i];
                    processed = true;
                    processCurrentItem();
                    break;
                }
            }
            // A digit from 12 up that matched nothing opens the editor when a text field has
            // focus.
            if ( !processed && key >= 12 && key <= 19 )
            {
                if ( selectedItem.type == 2 )
                {
                    processCurrentItem();
                }
            }
        }
        switch ( key )
        {
            case 1:
                if ( currentScreen.itemCount <= 0 )
                {
                    return;
                }

                // Moves focus up with wrap-around, skipping disabled or hidden items; cycle ends
                // the search after itemCount steps when nothing else is selectable.
                int cycle = 0;
                do
                {
                    ++cycle;
                    --currentScreen.selectedIndex;
                    if ( currentScreen.selectedIndex < 0 )
                    {
                        currentScreen.selectedIndex = currentScreen.itemCount - 1;
                    }
                    selectedItem.selected =
                        false;
                    selectedItem = currentScreen.items[currentScreen.selectedIndex];
                    selectedItem.selected = true;
                } while (( !selectedItem.enabled || !selectedItem.visible ) && cycle < currentScreen.itemCount );
                // follow true makes the next drawing pass scroll to the new focus.
                refreshScreen( currentScreenId, true );
                MainCanvas.repeatEnabled = true;
                return;
            case 2:
                if ( currentScreen.itemCount <= 0 )
                {
                    return;
                }
                int cycle2 = 0;
                do
                {
                    ++cycle2;
                    ++currentScreen.selectedIndex;
                    if ( currentScreen.selectedIndex > currentScreen.itemCount - 1 )
                    {
                        currentScreen.selectedIndex = 0;
                    }
                    selectedItem.selected =
                        false;
                    selectedItem = currentScreen.items[currentScreen.selectedIndex];
                    selectedItem.selected = true;
                } while (( !selectedItem.enabled || !selectedItem.visible ) && cycle2 < currentScreen.itemCount );
                refreshScreen( currentScreenId, true );
                MainCanvas.repeatEnabled = true;
                return;

            case 3: // left
                // On a pair of buttons, left and right move between the two: from the left one
                // (15) down to its partner, from the right one (16) back up.
                if ( selectedItem.type == 15 )
                {
                    handleMenuKey( 2 ); // move down
                    return;
                }
                if ( selectedItem.type == 16 )
                {
                    handleMenuKey( 1 ); // move up
                    return;
                }
                selectedItem.dirty =
                    true;
                return;
            case 4: // right

                if ( selectedItem.type == 15 )
                {
                    handleMenuKey( 2 ); // move down
                    return;
                }
                if ( selectedItem.type == 16 )
                {
                    handleMenuKey( 1 ); // move up
                    return;
                }
                selectedItem.dirty =
                    true;
                return;
            case 5: // select

                processCurrentItem();
                return;
            case 6:
                runScreenAction( false );
                return;
            case 7:
                runScreenAction( true );
                return;
            case 9:
                // The back key acts only when the right soft key means back: action 1025 or 1026,
                // or label 49.
                if ( currentScreen.rightSoftKeyAction != 1025 &&
                    currentScreen.rightSoftKeyAction != 1026 &&
                    currentScreen.rightSoftKeyText != 49 )
                {
                    break;
                }
                runScreenAction( false );
                break;
            default:
                break;
        }
    }

    /**
     * Scrolls screens marked scrollable by 350 pixels per second of frame time, at least 1 pixel;
     * a 40 ms frame moves 14 pixels. The lower bound is contentHeight minus the visible height, so
     * content shorter than the view stays at 0. On the map the same keys pan instead.
     */
    private static void handleScroll( final int dir )
    {
        if ( currentScreen == null )
        {
            return;
        }
        if ( currentScreen.scrollable )
        {
            int speed = 350 * MainCanvas.frameDelta / 1000;
            if ( speed < 1 )
            {
                speed = 1;
            }

            switch ( dir )
            {
                case 1:
                    currentScreen.scrollOffset -= speed;
                    if ( currentScreen.scrollOffset < 0 )
                    {
                        currentScreen.scrollOffset = 0;
                    }
                    // follow false stops the drawing pass from pulling the view back to the
                    // focused row.
                    refreshScreen( currentScreenId, false );
                    markDirty();

                    break;
                case 2:
                    currentScreen.scrollOffset += speed;
                    int delta = ( viewBottom - topLimit - bottomBarHeight );
                    if ( currentScreen.scrollOffset > contentHeight - delta )
                    {
                        currentScreen.scrollOffset = contentHeight - delta;
                    }
                    if ( currentScreen.scrollOffset < 0 )
                    {
                        currentScreen.scrollOffset = 0;
                    }
                    refreshScreen( currentScreenId, false );
                    markDirty();

                    break;
                default:
                    break;
            }
        }
        if ( currentScreenId == 16 )
        {
            panView( dir );
        }
    }

    /**
     * Marks every row of the screen for repaint and sets whether that repaint scrolls to the
     * focus.
     */
    public static void refreshScreen( int screenId, boolean follow )
    {
        followFocus = follow;
        if ( screens[screenId] != null )
        {
            for ( int i = 0; i < screens[screenId].itemCount; i++ )
            {
                screens[screenId].items[i].dirty = true;
            }
        }
    }

    /**
     * Leaving the map for anything except its menus 18 and 19 ends point-picking mode, clears the
     * request queue and saves.
     */
    private static void onCommand( int from, int to )
    {
        if ( from == 16 && to != 18 && to != 19 )
        {
            exitPointLocationMode();
        }
    }

    private static void onScreenEnter( int to )
    {
        if ( to == 16 )
        {
            onMapEnter();
        }
    }

    /**
     * The bottom bar reads these labels on each frame.
     */
    private static void updateSoftKeys( int leftTextId, int rightTextId )
    {
        leftSoftKeyLabel = leftTextId;
        rightSoftKeyLabel = rightTextId;
    }

    private static void updateSoftKeys()
    {
        updateSoftKeys( currentScreen.leftSoftKeyText, currentScreen.rightSoftKeyText );
    }

    // Sends the request that a screen waits for; called on forward changes only.
    private static boolean handleAction( int newScreen, int oldScreen )
    {
        // Credentials are sent as URL query parameters in every request built here.
        String user = new StringBuffer().append( "?login=" ).append( MainCanvas.urlEncode( login ))
            .append( "&password=" ).append( MainCanvas.urlEncode( password )).toString();
        String url = null;
        switch ( newScreen )
        {
            case 35:
                // The login request carries the cell parameters and scale 20, the zoom in which
                // all positions are exchanged.
                url = "http://app.example/mobile/login" + user + buildLocationParams() + "&scale=20";
                break;
            case 51:
                url = "http://app.example/mobile/friendRequest" + user;
                break;
            case 40:
                url = "http://app.example/mobile/friendsList" + user;
                break;
            case 2:
                // Sends the status text, the chosen place or typed address, the picked position
                // (-1 when none), the cell parameters and the auto-login flag.
                url = new StringBuffer().append( "http://meetup.example/mobile/status" ).append( user )
                    .append( "&status=" ).append( MainCanvas.urlEncode( screens[1].items[0].text ))
                    .append( "&place_id=" ).append( currentPlaceId )
                    .append( "&address=" ).append( MainCanvas.urlEncode( address ))
                    .append( "&position_x=" ).append( lastPositionX )
                    .append( "&position_y=" ).append( lastPositionY )
                    .append( buildLocationParams() ).append( "&scale=20" )
                    .append( "&auto_login=" ).append( autoLogin ? 1 : 0 ).toString();
                break;
            case 29:
                url = new StringBuffer().append( "http://meetup.example/mobile/addPlace" ).append( user )
                    .append( "&place_name=" ).append( MainCanvas.urlEncode( screens[28].items[0].text ))
                    .append( "&place_description=" ).append( MainCanvas.urlEncode( screens[28].items[1].text ))
                    .append( "&address=" ).append( MainCanvas.urlEncode( address ))
                    .append( "&place_x=" ).append( lastPositionX )
                    .append( "&place_y=" ).append( lastPositionY ).append( "&scale=20" ).toString();
                break;
            case 21:
                url = "http://service.example/mobile/feed" + user;
                break;
            case 43:
                url = "http://service.example/mobile/publicFeed" + user;
                break;
            case 47:
                url = "http://service.example/mobile/offers" + user;
                break;
            case 37:
                url = "http://service.example/mobile/addComment" + user + "&message_id=" + openMessageId + "&message=" + encodedInput;
                break;
            case 24:
                // Places are searched around the own position.
                url = "http://meetup.example/mobile/places" + user + "&position_x=" + userPosX + "&position_y=" + userPosY + "&scale=20";
                break;
            case 54:
                // the new account is the one that the login after registration uses
                login = screens[52].items[0].text;
                password = screens[52].items[1].text;
                url = new StringBuffer().append( "http://app.example/mobile/register?login=" ).append( MainCanvas.urlEncode( login ))
                    .append( "&password=" ).append( MainCanvas.urlEncode( password ))
                    .append( "&phone=" ).append( MainCanvas.urlEncode( MainCanvas.normalizePhone( screens[52].items[2].text )))
                    .append( "&email=" ).append( MainCanvas.urlEncode( screens[52].items[3].text ))
                    .append( "&choice_1=" ).append( screens[53].items[0].textId )
                    .append( "&choice_1_text=" ).append( MainCanvas.urlEncode( screens[53].items[1].text ))
                    .append( "&choice_2=" ).append( screens[53].items[2].textId )
                    .append( "&choice_2_text=" ).append( MainCanvas.urlEncode( screens[53].items[3].text )).toString();
                break;
            case 57:
                // The message whose author is added is the selected row of the feed under the
                // menu.
                MenuScreen feed = screens[screenHistory[1]];
                url = "http://app.example/mobile/addFriend" + user + "&friend_login=" + MainCanvas.urlEncode( feed.items[feed.selectedIndex].login );
                break;
            case 42:
                // Screen 42 queues the friends position request at the front through
                // requestFriendsList rather than through url.
                requestFriendsList();
                break;
            default:
                break;
        }
        if ( url != null )
        {
            enqueueRequest( url, false );
        }
        // Returns true in every case, so changeState pushes every screen it enters.
        return true;
    }

    /**
     * Makes state current without touching screenHistory. It runs the leave and enter hooks,
     * clears pending input, moves the selection flag to the screen's selectedIndex, and asks for a
     * full repaint that scrolls to the focus.
     */
    private static void enterState( int state )
    {
        onCommand( currentScreenId, state );
        onScreenEnter( state );

        MainCanvas.clearInput();
        currentScreenId = state;
        currentScreen = screens[currentScreenId];
        if ( currentScreen.itemCount > 0 )
        {
            selectedItem = currentScreen.items[currentScreen.selectedIndex];
            for ( int i = 0; i < currentScreen.itemCount; i++ )
            {
                // wasSelected is cleared as well, so every row differs from its last drawn state
                // and repaints.
                currentScreen.items[i].selected = false;
                currentScreen.items[i].wasSelected = false;
            }
            selectedItem.selected = true;
        }

        updateSoftKeys( currentScreen.leftSoftKeyText, currentScreen.rightSoftKeyText );

        refreshScreen( currentScreenId, true );

        markDirty();
    }

    /**
     * Forces a full repaint of the current screen and clears the pending dirty request.
     */
    private static void resetFlags()
    {
        for ( int i = 0; i < currentScreen.itemCount; i++ )
        {
            currentScreen.items[i].dirty = true;
        }
        followSelf = true;
        bottomBarDirty = true;
        backgroundDirty = true;
        tilesDirty = true;
        layoutDirty = true;
        listDirty = true;
        dirty = false;
    }

    public static void markDirty()
    {
        dirty = true;
    }

    /**
     * Pops screenHistory by shifting entries left and enters the new top; entry 15 keeps its old
     * value. It uses enterState, so no request is sent for the screen returned to.
     */
    private static void goBack()
    {
        for ( int i = 0; i < 15; i++ )
        {
            screenHistory[i] = screenHistory[i + 1];
        }
        busyFlag = true;
        enterState( screenHistory[0] );
    }

    /**
     * Going to a screen already in screenHistory pops back to it; with history 3, 1, 0, for
     * example, a change to 0 calls goBack twice. Screens flagged forceNew, or any change after
     * forceChange was set, are entered anew and pushed, which is how loading screens resend their
     * request.
     */
    public static void changeState( final int state )
    {
        if ( screens[state].forceNew )
        {
            forceChange = true;
        }
        if ( !forceChange )
        {
            for ( int i = 0; i < 16; i++ )
            {
                if ( screenHistory[i] == state )
                {
                    for ( int j = 0; j < i; j++ )
                    {
                        goBack();
                    }
                    return;
                }
            }
        }
        forceChange = false;
        busyFlag = false;

        // Kept for handleAction, which receives the screen being left.
        final int oldState = currentScreenId;

        enterState( state );

        if ( handleAction( state, oldState ))
        {
            for ( int i = 15; i != 0; i-- )
            {
                screenHistory[i] = screenHistory[i - 1];
            }
            screenHistory[0] = currentScreenId;
        }
    }

    /**
     * Per-tick work. Screens waiting for a reply sleep 30 ms, the map keeps the friends overlay
     * running while every other screen stops it, and every 200 frames avatar placeholders are
     * cleared so that they are fetched again.
     */
    private static void update()
    {
        switch ( currentScreenId )
        {
            case 2:
            case 21:
            case 29:
            case 32:
            case 33:
            case 35:
            case 37:
            case 40:
            case 42:
            case 43:
            case 47:
            case 54:
            case 57:

                try
                {
                    Thread.sleep( 30 );
                }
                catch ( Exception ignore )
                {
                }
                break;
            case 16:
                if ( friendsOverlay == null )
                {
                    friendsOverlay = new FriendsOverlay();
                }
                if ( !FriendsOverlay.running )
                {
                    friendsOverlay.start();
                }
                break;
            default:
                break;
        }
        if ( currentScreenId != 16 )
        {
            if ( FriendsOverlay.running )
            {
                FriendsOverlay.stop();
            }
        }
        if ( MainCanvas.frameCount % 200 == 0 )
        {
            clearPlaceholderAvatars();
        }
    }

    // Builds the menu screens and their items; screen ids without a case stay empty.
    private static void initMenuScreens() {
        // 71 slots: 0 to 60 are built here and 61 to 70 are left for comment levels, so at most
        // ten levels exist.
        screens = new MenuScreen[71];
        screenHistory = new int[16];
        // initLayout reads image sizes, so this runs after the image loading steps.
        initLayout();
        // Every id from 0 to 60 gets a MenuScreen object, so screens[id] is non-null across
        // that whole range whether or not a case below configures it.
        for (int screenId = 0; screenId < 61; screenId++) {
            screens[screenId] = new MenuScreen(screenId);
            MenuScreen screen = screens[screenId];
            switch (screenId) {
                // Main menu. Item 0 is the user card greeting, and items 1 to 8 are commands whose
                // icon frames double as digit shortcuts. Item 5 opens friend requests through its
                // textId 25, and item 6 becomes the link to the friends list once that list has
                // loaded.
                case 0:
                    screen.selectedIndex = 1;
                    screen.titleId = 5;
                    screen.leftSoftKeyText = 47;
                    screen.leftSoftKeyAction = 17;
                    screen.rightSoftKeyText = 48;
                    screen.rightSoftKeyAction = 50;
                    screen.itemCount = 9;
                    // Each slot below itemCount gets its own Widget before any field is set, so
                    // indexes 0 to itemCount-1 are never null after these loops. Field assignments
                    // must only use indexes below itemCount.
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 1;
                    screen.items[0].text = strings[82];
                    screen.items[0].enabled = false;
                    screen.items[1].type = 0;
                    screen.items[1].textId = 20;
                    screen.items[1].iconSet = 29;
                    screen.items[1].iconFrame = 1;
                    screen.items[1].targetScreen = 1;
                    screen.items[2].type = 0;
                    screen.items[2].textId = 21;
                    screen.items[2].iconSet = 29;
                    screen.items[2].iconFrame = 2;
                    screen.items[2].targetScreen = 16;
                    screen.items[3].type = 0;
                    screen.items[3].textId = 22;
                    screen.items[3].iconSet = 29;
                    screen.items[3].iconFrame = 3;
                    screen.items[3].targetScreen = 21;
                    screen.items[4].type = 0;
                    screen.items[4].textId = 130;
                    screen.items[4].iconSet = 29;
                    screen.items[4].iconFrame = 4;
                    screen.items[4].targetScreen = 43;
                    screen.items[5].type = 0;
                    screen.items[5].textId = 25;
                    screen.items[5].text = strings[25];
                    screen.items[5].iconSet = 29;
                    screen.items[5].iconFrame = 5;
                    screen.items[6].type = 0;
                    screen.items[6].textId = 23;
                    screen.items[6].iconSet = 29;
                    screen.items[6].iconFrame = 6;
                    screen.items[6].enabled = false;
                    screen.items[6].visible = false;
                    screen.items[7].type = 0;
                    screen.items[7].textId = 24;
                    screen.items[7].iconSet = 29;
                    screen.items[7].iconFrame = 7;
                    screen.items[7].enabled = false;
                    screen.items[7].visible = false;
                    screen.items[8].type = 0;
                    screen.items[8].textId = 140;
                    screen.items[8].iconSet = 29;
                    screen.items[8].iconFrame = 6;
                    screen.items[8].targetScreen = 47;
                    screen.items[8].enabled = false;
                    screen.items[8].visible = false;
                    break;
                // Status form: status text, a place field that opens list 24, two check boxes (the
                // second hidden), and a send button whose target 2 sends the status.
                case 1:
                    screen.selectedIndex = 0;
                    screen.titleId = 8;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 5;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 2;
                    screen.items[0].labelId = 53;
                    screen.items[0].text = "";
                    screen.items[0].editable = true;
                    screen.items[1].type = 2;
                    screen.items[1].labelId = 54;
                    screen.items[1].editable = false;
                    screen.items[1].text = "";
                    screen.items[1].targetScreen = 24;
                    screen.items[2].type = 13;
                    screen.items[2].textId = 129;
                    screen.items[2].checked = false;
                    screen.items[3].type = 13;
                    screen.items[3].textId = 139;
                    screen.items[3].checked = false;
                    screen.items[3].enabled = false;
                    screen.items[3].visible = false;
                    screen.items[4].type = 6;
                    screen.items[4].textId = 55;
                    screen.items[4].targetScreen = 2;
                    break;
                // Loading screen for the status request; forceNew makes each visit resend it.
                case 2:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.forceNew = true;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].enabled = false;
                    break;
                // Shown after a status is sent; the right soft key returns to the main menu (0),
                // and item 3 shows or hides depending on the place choice.
                case 3:
                    screen.selectedIndex = 2;
                    screen.titleId = 8;
                    screen.leftSoftKeyText = -1;
                    screen.leftSoftKeyAction = -1;
                    screen.rightSoftKeyText = 51;
                    screen.rightSoftKeyAction = 0;
                    screen.itemCount = 4;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 4;
                    screen.items[0].textId = 58;
                    screen.items[0].enabled = false;
                    screen.items[1].type = 0;
                    screen.items[1].textId = 59;
                    screen.items[1].iconSet = 29;
                    screen.items[1].iconFrame = 1;
                    screen.items[1].targetScreen = 16;
                    screen.items[2].type = 0;
                    screen.items[2].textId = 22;
                    screen.items[2].iconSet = 29;
                    screen.items[2].iconFrame = 2;
                    screen.items[2].targetScreen = 21;
                    screen.items[3].type = 0;
                    screen.items[3].textId = 62;
                    screen.items[3].iconSet = 29;
                    screen.items[3].iconFrame = 3;
                    screen.items[3].targetScreen = 28;
                    break;
                // Login form, prefilled from the saved settings, with login and registration
                // buttons.
                case 4:
                    screen.selectedIndex = 0;
                    screen.titleId = 5;
                    screen.leftSoftKeyText = 45;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 48;
                    screen.rightSoftKeyAction = 1024;
                    screen.itemCount = 5;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 2;
                    screen.items[0].labelId = 26;
                    // These fields copy login, password and rememberLogin at build
                    // time. If a saved value is null, the field text is null rather than the ""
                    // used by other empty fields. Later changes to the statics are not seen until
                    // this screen is built again.
                    screen.items[0].text = login;
                    screen.items[0].editable = true;
                    screen.items[1].type = 2;
                    screen.items[1].labelId = 27;
                    screen.items[1].editable = true;
                    screen.items[1].isPassword = true;
                    screen.items[1].text = password;
                    screen.items[2].type = 13;
                    screen.items[2].textId = 88;
                    screen.items[2].checked = rememberLogin;
                    screen.items[3].type = 6;
                    screen.items[3].textId = 56;
                    screen.items[3].targetScreen = 35;
                    screen.items[4].type = 6;
                    screen.items[4].textId = 146;
                    screen.items[4].targetScreen = 52;
                    break;
                // Map screen. Item 0 is the friend pop-up (type 11) and item 1 the instruction
                // pop-up (type 10); both show only while they have text.
                case 16:
                    screen.selectedIndex = 0;
                    screen.titleId = 7;
                    screen.leftSoftKeyText = 47;
                    screen.leftSoftKeyAction = 18;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 2;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 11;
                    screen.items[1].type = 10;
                    break;
                // Pop-up menu over the main menu, opened by its left soft key action 17: log out,
                // about, location settings (hidden) and exit.
                case 17:
                    screen.isSubmenu = true;
                    screen.parentScreen = 0;
                    screen.selectedIndex = 3;
                    screen.titleId = 5;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 6;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 0;
                    screen.items[0].textId = 28;
                    screen.items[0].iconFrame = 1;
                    screen.items[0].iconSet = 29;
                    screen.items[0].enabled = false;
                    screen.items[0].visible = false;
                    screen.items[1].type = 0;
                    screen.items[1].textId = 30;
                    screen.items[1].iconFrame = 3;
                    screen.items[1].iconSet = 29;
                    screen.items[1].enabled = false;
                    screen.items[1].visible = false;
                    screen.items[2].type = 0;
                    screen.items[2].textId = 75;
                    screen.items[2].iconFrame = 1;
                    screen.items[2].iconSet = 29;
                    screen.items[2].targetScreen = 4;
                    screen.items[3].type = 0;
                    screen.items[3].textId = 81;
                    screen.items[3].iconFrame = 2;
                    screen.items[3].iconSet = 29;
                    screen.items[3].targetScreen = 36;
                    screen.items[4].type = 0;
                    screen.items[4].textId = 29;
                    screen.items[4].iconFrame = 3;
                    screen.items[4].iconSet = 29;
                    screen.items[4].targetScreen = 60;
                    screen.items[4].enabled = false;
                    screen.items[4].visible = false;
                    if (!locationAPISupported) {
                        screen.items[4].enabled = false;
                        screen.items[4].visible = false;
                    }
                    screen.items[5].type = 0;
                    screen.items[5].textId = 34;
                    screen.items[5].iconFrame = 0;
                    screen.items[5].iconSet = 29;
                    screen.items[5].targetScreen = 1024;
                    break;
                // Map menu: item 0 sends the view centre as the own position, item 1 opens zoom
                // menu 19, item 2 the status form, and item 4 the main menu.
                case 18:
                    screen.isSubmenu = true;
                    screen.parentScreen = 16;
                    screen.selectedIndex = 0;
                    screen.titleId = 7;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 5;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 0;
                    screen.items[0].textId = 79;
                    screen.items[0].iconFrame = 1;
                    screen.items[0].iconSet = 29;
                    screen.items[0].targetScreen = 1025;
                    screen.items[1].type = 0;
                    screen.items[1].textId = 31;
                    screen.items[1].iconFrame = 2;
                    screen.items[1].iconSet = 29;
                    screen.items[1].targetScreen = 19;
                    screen.items[2].type = 0;
                    screen.items[2].textId = 20;
                    screen.items[2].iconFrame = 3;
                    screen.items[2].iconSet = 29;
                    screen.items[2].targetScreen = 1;
                    screen.items[3].type = 0;
                    screen.items[3].textId = 89;
                    screen.items[3].iconFrame = 4;
                    screen.items[3].iconSet = 29;
                    screen.items[3].enabled = false;
                    screen.items[3].visible = false;
                    screen.items[4].type = 0;
                    screen.items[4].textId = 33;
                    screen.items[4].iconFrame = 0;
                    screen.items[4].iconSet = 29;
                    screen.items[4].targetScreen = 0;
                    break;
                // Zoom menu; icon frames 11 and 10 lie outside the 0 to 9 range of digit
                // shortcuts.
                case 19:
                    screen.isSubmenu = true;
                    screen.parentScreen = 16;
                    screen.selectedIndex = 0;
                    screen.titleId = 7;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 2;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 0;
                    screen.items[0].textId = 35;
                    screen.items[0].iconFrame = 11;
                    screen.items[0].iconSet = 29;
                    screen.items[1].type = 0;
                    screen.items[1].textId = 36;
                    screen.items[1].iconFrame = 10;
                    screen.items[1].iconSet = 29;
                    break;
                // Message lists, private feed 20 and public feed 44, with room for 128 messages
                // that parseMessages fills in; they start empty.
                case 20:
                case 44:
                    screen.selectedIndex = 0;
                    screen.titleId = screenId == 20 ? 9 : 10;
                    screen.leftSoftKeyText = 47;
                    screen.leftSoftKeyAction = screenId == 20 ? 22 : 45;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 0;
                    screen.forceNew = true;
                    screen.itemCount = 0;
                    screen.items = new Widget[128];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    break;
                // Loading screens for the two feed requests.
                case 21:
                case 43:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.forceNew = true;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].enabled = false;
                    break;
                // Message menus for the two feeds: comments, the author on the map, add the author
                // as a friend, status, and main menu.
                case 22:
                case 45:
                    screen.isSubmenu = true;
                    screen.parentScreen = screenId == 22 ? 20 : 44;
                    screen.selectedIndex = 0;
                    screen.titleId = screenId == 22 ? 9 : 10;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 5;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 0;
                    screen.items[0].textId = 83;
                    screen.items[0].iconFrame = 1;
                    screen.items[0].iconSet = 29;
                    screen.items[0].targetScreen = -1;
                    screen.items[1].type = 0;
                    screen.items[1].textId = 59;
                    screen.items[1].iconFrame = 2;
                    screen.items[1].iconSet = 29;
                    screen.items[2].type = 0;
                    screen.items[2].textId = 162;
                    screen.items[2].iconFrame = 3;
                    screen.items[2].iconSet = 29;
                    screen.items[2].targetScreen = 57;
                    screen.items[3].type = 0;
                    screen.items[3].textId = 20;
                    screen.items[3].iconFrame = 4;
                    screen.items[3].iconSet = 29;
                    screen.items[3].targetScreen = 1;
                    screen.items[4].type = 0;
                    screen.items[4].textId = 33;
                    screen.items[4].iconFrame = 0;
                    screen.items[4].iconSet = 29;
                    screen.items[4].targetScreen = 0;
                    break;
                case 23:
                    screen.isSubmenu = true;
                    screen.parentScreen = 1;
                    screen.selectedIndex = 2;
                    screen.titleId = 8;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 3;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 0;
                    screen.items[0].textId = 38;
                    screen.items[0].iconFrame = 1;
                    screen.items[0].iconSet = 29;
                    screen.items[0].enabled = false;
                    screen.items[0].visible = false;
                    screen.items[1].type = 0;
                    screen.items[1].textId = 39;
                    screen.items[1].iconFrame = 2;
                    screen.items[1].iconSet = 29;
                    screen.items[1].enabled = false;
                    screen.items[1].visible = false;
                    screen.items[2].type = 0;
                    screen.items[2].textId = 37;
                    screen.items[2].iconFrame = 0;
                    screen.items[2].iconSet = 29;
                    screen.items[2].targetScreen = 1026;
                    break;
                // Places list: three commands, a spacer and a loading label at index 4, which
                // loadPlaces overwrites with the first place.
                case 24:
                    screen.selectedIndex = 0;
                    screen.titleId = 13;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 5;
                    screen.items = new Widget[128];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 0;
                    screen.items[0].textId = 61;
                    screen.items[0].iconSet = 29;
                    screen.items[0].iconFrame = 1;
                    screen.items[0].targetScreen = 16;
                    screen.items[1].type = 0;
                    screen.items[1].textId = 43;
                    screen.items[1].iconSet = 29;
                    screen.items[1].iconFrame = 2;
                    screen.items[1].targetScreen = 27;
                    screen.items[2].type = 0;
                    screen.items[2].textId = 41;
                    screen.items[2].iconSet = 29;
                    screen.items[2].iconFrame = 3;
                    screen.items[2].targetScreen = 1;
                    screen.items[3].type = 3;
                    screen.items[3].enabled = false;
                    screen.items[4].type = 4;
                    screen.items[4].textId = 68;
                    screen.items[4].enabled = false;
                    break;
                // Address entry; the button stores the address and returns to the status form.
                case 27:
                    screen.selectedIndex = 0;
                    screen.titleId = 13;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 2;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 2;
                    screen.items[0].labelId = 90;
                    screen.items[0].text = "";
                    screen.items[0].editable = true;
                    screen.items[1].type = 6;
                    screen.items[1].textId = 45;
                    screen.items[1].targetScreen = 1;
                    break;
                // New place form; the button's target 29 sends the addPlace request.
                case 28:
                    screen.selectedIndex = 0;
                    screen.titleId = 15;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 3;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 2;
                    screen.items[0].labelId = 63;
                    screen.items[0].text = "";
                    screen.items[0].editable = true;
                    screen.items[1].type = 2;
                    screen.items[1].labelId = 64;
                    screen.items[1].text = "";
                    screen.items[1].editable = true;
                    screen.items[2].type = 6;
                    screen.items[2].textId = 55;
                    screen.items[2].targetScreen = 29;
                    break;
                case 29:
                    screen.selectedIndex = 0;
                    screen.titleId = 16;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.forceNew = true;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].enabled = false;
                    break;
                case 30:
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.leftSoftKeyAction = -1;
                    screen.rightSoftKeyText = 51;
                    screen.rightSoftKeyAction = 0;
                    screen.itemCount = 2;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 4;
                    screen.items[0].textId = 67;
                    screen.items[0].enabled = false;
                    break;
                // Message and error screen. onDownloadFinished, showError and other code put the
                // text into item 0 and set the right soft key's target before entering it.
                case 31:
                    screen.selectedIndex = 0;
                    screen.titleId = 17;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 4;
                    screen.forceNew = true;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 4;
                    screen.items[0].text = "";
                    screen.items[0].enabled = false;
                    break;
                case 32:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.forceNew = true;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].enabled = false;
                    break;
                case 33:
                    screen.titleId = 18;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 51;
                    screen.rightSoftKeyAction = 0;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].enabled = false;
                    break;
                case 34:
                    screen.selectedIndex = 0;
                    screen.titleId = 17;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1026;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 4;
                    screen.items[0].textId = 78;
                    screen.items[0].enabled = false;
                    break;
                // Login request screen without soft keys; handleAction sends the login when it is
                // entered.
                case 35:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = -1;
                    screen.forceNew = true;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].enabled = false;
                    break;
                // About screen, the only scrollable one; item 3 gets the latest version and item 5
                // the location status text chosen by setStatusCode.
                case 36:
                    {
                        screen.selectedIndex = 0;
                        screen.titleId = 81;
                        screen.leftSoftKeyText = -1;
                        screen.rightSoftKeyText = 49;
                        screen.rightSoftKeyAction = 1026;
                        // scrollable is set on this screen only. Items 1, 4 and 6 are type 3 and
                        // get no other field.
                        screen.scrollable = true;
                        screen.itemCount = 8;
                        screen.items = new Widget[screen.itemCount];
                        for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                            screen.items[itemIndex] = new Widget(screenId);
                        }
                        screen.items[0].type = 4;
                        screen.items[0].text = strings[5];
                        screen.items[0].enabled = false;
                        screen.items[1].type = 3;
                        screen.items[2].type = 4;
                        screen.items[2].text = new StringBuffer().append(strings[95])
                                .append(VstrecherMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
                        screen.items[2].enabled = false;
                        screen.items[3].type = 4;
                        screen.items[3].text = strings[96];
                        screen.items[3].enabled = false;
                        screen.items[4].type = 3;
                        screen.items[5].type = 4;
                        screen.items[5].text = "";
                        screen.items[5].enabled = false;
                        screen.items[6].type = 3;
                        setFont(1);
                        int textWidth = screenWidth - 24;
                        String wrapped = wrapText(strings[97], textWidth);
                        screen.items[7].type = 4;
                        screen.items[7].text = wrapped;
                        screen.items[7].lineCount = countLines(wrapped);
                        screen.items[7].enabled = false;
                        break;
                    }
                case 37:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.forceNew = true;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].enabled = false;
                    break;
                // Update offer shown after login when MainCanvas reports a newer version; its
                // button opens the download page and exits.
                case 38:
                    {
                        screen.selectedIndex = 0;
                        screen.titleId = 85;
                        screen.leftSoftKeyText = -1;
                        screen.rightSoftKeyText = 50;
                        screen.rightSoftKeyAction = 0;
                        screen.itemCount = 4;
                        screen.items = new Widget[screen.itemCount];
                        for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                            screen.items[itemIndex] = new Widget(screenId);
                        }
                        setFont(1);
                        int textWidth = screenWidth - 5 - 24;
                        String wrapped = wrapText(strings[84], textWidth);
                        screen.items[0].type = 4;
                        screen.items[0].text = wrapped;
                        screen.items[0].lineCount = countLines(wrapped);
                        screen.items[0].enabled = false;
                        screen.items[1].type = 4;
                        screen.items[1].text = strings[96];
                        screen.items[1].enabled = false;
                        screen.items[2].type = 4;
                        screen.items[2].text = "";
                        screen.items[2].enabled = false;
                        screen.items[3].type = 6;
                        screen.items[3].textId = 86;
                        screen.items[3].targetScreen = -1;
                        break;
                    }
                // Friend requests followed by friends, filled in by loadFriendList; the left soft
                // key opens friend menu 41.
                case 39:
                    screen.selectedIndex = 0;
                    screen.titleId = 12;
                    screen.leftSoftKeyText = 47;
                    screen.leftSoftKeyAction = 41;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 0;
                    screen.itemCount = 0;
                    screen.items = new Widget[128];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    break;
                // Loading screens for the friends list (40) and friend requests (51), without soft
                // keys, so the user cannot leave until a reply or an error arrives.
                case 40:
                case 51:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = -1;
                    screen.rightSoftKeyAction = -1;
                    screen.forceNew = true;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].enabled = false;
                    break;
                // Friend menu: show on map, remove (through confirmation 59) and main menu.
                case 41:
                    screen.isSubmenu = true;
                    screen.parentScreen = 39;
                    screen.selectedIndex = 0;
                    screen.titleId = 12;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 4;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 0;
                    screen.items[0].textId = 59;
                    screen.items[0].iconFrame = 1;
                    screen.items[0].iconSet = 29;
                    screen.items[1].type = 0;
                    screen.items[1].textId = 87;
                    screen.items[1].iconFrame = 2;
                    screen.items[1].iconSet = 29;
                    screen.items[1].enabled = false;
                    screen.items[1].visible = false;
                    screen.items[2].type = 0;
                    screen.items[2].textId = 164;
                    screen.items[2].iconFrame = 3;
                    screen.items[2].iconSet = 29;
                    screen.items[2].targetScreen = 59;
                    screen.items[3].type = 0;
                    screen.items[3].textId = 33;
                    screen.items[3].iconFrame = 0;
                    screen.items[3].iconSet = 29;
                    screen.items[3].targetScreen = 0;
                    break;
                case 42:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.forceNew = true;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].enabled = false;
                    break;
                // Offers list filled in by parseOffers.
                case 46:
                    screen.selectedIndex = 0;
                    screen.titleId = 140;
                    screen.leftSoftKeyText = -1;
                    screen.leftSoftKeyAction = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 0;
                    screen.forceNew = true;
                    screen.itemCount = 0;
                    screen.items = new Widget[128];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    break;
                case 47:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.forceNew = true;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].enabled = false;
                    break;
                case 48:
                    screen.isSubmenu = true;
                    screen.parentScreen = 46;
                    screen.selectedIndex = 2;
                    screen.titleId = 140;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 3;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 0;
                    screen.items[0].textId = 38;
                    screen.items[0].iconFrame = 1;
                    screen.items[0].iconSet = 29;
                    screen.items[0].enabled = false;
                    screen.items[0].visible = false;
                    screen.items[1].type = 0;
                    screen.items[1].textId = 39;
                    screen.items[1].iconFrame = 2;
                    screen.items[1].iconSet = 29;
                    screen.items[1].enabled = false;
                    screen.items[1].visible = false;
                    screen.items[2].type = 0;
                    screen.items[2].textId = 37;
                    screen.items[2].iconFrame = 0;
                    screen.items[2].iconSet = 29;
                    screen.items[2].targetScreen = 1026;
                    break;
                // Confirmation whose left soft key exits through 1024 and whose right key goes
                // back.
                case 50:
                    {
                        screen.selectedIndex = 0;
                        screen.titleId = 5;
                        screen.leftSoftKeyText = 142;
                        screen.leftSoftKeyAction = 1024;
                        screen.rightSoftKeyText = 143;
                        screen.rightSoftKeyAction = 1025;
                        screen.itemCount = 1;
                        screen.items = new Widget[screen.itemCount];
                        for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                            screen.items[itemIndex] = new Widget(screenId);
                        }
                        setFont(1);
                        int textWidth = screenWidth - 24;
                        String wrapped = wrapText(strings[141], textWidth);
                        screen.items[0].type = 4;
                        screen.items[0].text = wrapped;
                        screen.items[0].enabled = false;
                        break;
                    }
                // Registration, first step: login, password, phone with a placeholder that the
                // editor replaces with "+7", and e-mail; the button leads to step two, 53.
                case 52:
                    screen.selectedIndex = 0;
                    screen.titleId = 147;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 5;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 2;
                    screen.items[0].labelId = 151;
                    screen.items[0].text = "";
                    screen.items[0].editable = true;
                    screen.items[1].type = 2;
                    screen.items[1].labelId = 152;
                    screen.items[1].text = "";
                    screen.items[1].editable = true;
                    screen.items[1].isPassword = true;
                    screen.items[2].type = 2;
                    screen.items[2].labelId = 154;
                    screen.items[2].text = "+7xxxxxxxxxx";
                    screen.items[2].editable = true;
                    screen.items[3].type = 2;
                    screen.items[3].labelId = 153;
                    screen.items[3].text = "";
                    screen.items[3].editable = true;
                    screen.items[4].type = 6;
                    screen.items[4].textId = 50;
                    screen.items[4].targetScreen = 53;
                    break;
                // Registration, second step: two choosers, each followed by a hidden free-text
                // field that option 157 reveals; the button sends the registration through 54.
                case 53:
                    screen.selectedIndex = 0;
                    screen.titleId = 148;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 5;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 17;
                    screen.items[0].labelId = 155;
                    screen.items[0].text = strings[158];
                    screen.items[0].textId = 0;
                    screen.items[1].type = 2;
                    screen.items[1].enabled = false;
                    screen.items[1].visible = false;
                    screen.items[2].type = 17;
                    screen.items[2].labelId = 156;
                    screen.items[2].text = strings[161];
                    screen.items[2].textId = 0;
                    screen.items[3].type = 2;
                    screen.items[3].labelId = -1;
                    screen.items[3].text = "";
                    screen.items[3].editable = true;
                    screen.items[3].enabled = false;
                    screen.items[3].visible = false;
                    screen.items[4].type = 6;
                    screen.items[4].textId = 50;
                    screen.items[4].targetScreen = 54;
                    break;
                case 54:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = -1;
                    screen.rightSoftKeyAction = -1;
                    screen.forceNew = true;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].enabled = false;
                    break;
                // Shown after a successful registration; its button logs in with the new account
                // through 35.
                case 55:
                    {
                        screen.selectedIndex = 0;
                        screen.titleId = 149;
                        screen.leftSoftKeyText = -1;
                        screen.rightSoftKeyText = -1;
                        screen.itemCount = 2;
                        screen.items = new Widget[screen.itemCount];
                        for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                            screen.items[itemIndex] = new Widget(screenId);
                        }
                        setFont(1);
                        int textWidth = screenWidth - 24;
                        String wrapped = wrapText(strings[150], textWidth);
                        screen.items[0].type = 4;
                        screen.items[0].text = wrapped;
                        screen.items[0].lineCount = countLines(wrapped);
                        screen.items[0].enabled = false;
                        screen.items[1].type = 6;
                        screen.items[1].textId = 56;
                        screen.items[1].targetScreen = 35;
                        break;
                    }
                case 57:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1026;
                    screen.forceNew = true;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].enabled = false;
                    break;
                // Confirmation after adding a friend; back returns three screens, past the loading
                // screen and the menu.
                case 58:
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.leftSoftKeyAction = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1027;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 4;
                    screen.items[0].textId = 163;
                    screen.items[0].enabled = false;
                    break;
                // Remove-friend confirmation; runScreenAction acts on its left soft key label 142.
                case 59:
                    {
                        screen.selectedIndex = 0;
                        screen.titleId = 19;
                        screen.leftSoftKeyText = 142;
                        screen.leftSoftKeyAction = -1;
                        screen.rightSoftKeyText = 143;
                        screen.rightSoftKeyAction = 1026;
                        screen.itemCount = 1;
                        screen.items = new Widget[screen.itemCount];
                        for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                            screen.items[itemIndex] = new Widget(screenId);
                        }
                        setFont(1);
                        int textWidth = screenWidth - 24;
                        String wrapped = wrapText(strings[165], textWidth);
                        screen.items[0].type = 4;
                        screen.items[0].text = wrapped;
                        screen.items[0].enabled = false;
                        break;
                    }
                // Location settings with a check box that is hidden and disabled here.
                case 60:
                    screen.selectedIndex = 0;
                    screen.titleId = 29;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1026;
                    screen.itemCount = 1;
                    screen.items = new Widget[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new Widget(screenId);
                    }
                    screen.items[0].type = 13;
                    screen.items[0].textId = 166;
                    screen.items[0].checked = useLocationAPI;
                    screen.items[0].enabled = false;
                    screen.items[0].visible = false;
                    if (!locationAPISupported) {
                        screen.items[0].enabled = false;
                        screen.items[0].visible = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static String commentsUrl(int messageId) {
        return new StringBuffer().append("http://service.example/mobile/comments?login=").append(MainCanvas.urlEncode(login))
                .append("&password=").append(MainCanvas.urlEncode(password)).append("&message_id=").append(messageId).toString();
    }

    /**
     * Opens the comments of selectedItem on a new screen. From a feed the level restarts at 0;
     * from a comments screen it goes one level deeper, except for the parent message at index 0 or
     * when the next level would need slot 71.
     */
    private static void openComments() {
        if (currentScreenId != 20 && currentScreenId != 44) {
            if (61 + commentDepth + 1 >= screens.length) {
                return;
            }
            if (selectedItem == currentScreen.items[0]) {
                return;
            }
            commentDepth++;
        } else {
            commentDepth = 0;
        }
        // A message with comments fetches them, and createCommentsScreen shows a loading label
        // until onDownloadFinished fills the list and appends the input rows.
        if (selectedItem.commentCount != 0) {
            enqueueRequest(commentsUrl(selectedItem.itemId), false);
            createCommentsScreen();
            return;
        }
        createCommentsScreen();
        // With no comments, itemCount 1 keeps only the parent message, dropping the spacer and
        // loading label, and the input rows follow at once.
        currentScreen.itemCount = 1;
        addCommentInput();
    }

    private static void createCommentsScreen() {
        // Each comment level gets its own screen slot starting at 61.
        int screenId = 61 + commentDepth;
        screens[screenId] = new MenuScreen(screenId);
        MenuScreen screen = screens[screenId];
        screen.selectedIndex = 0;
        screen.titleId = 11;
        screen.leftSoftKeyText = 47;
        screen.leftSoftKeyAction = 22;
        screen.rightSoftKeyText = 49;
        screen.rightSoftKeyAction = 1025;
        screen.itemCount = 3;
        screen.items = new Widget[128];
        // The parent message widget is shared with the list it came from, so a change to its
        // comment count shows in both.
        screen.items[0] = selectedItem;
        screen.items[1] = new Widget(screenId);
        screen.items[1].type = 3;
        screen.items[1].enabled = false;
        screen.items[2] = new Widget(screenId);
        screen.items[2].type = 4;
        screen.items[2].textId = 68;
        screen.items[2].enabled = false;
        screen.scrollOffset = 0;
        // Message menus 22 and 45 get this comments screen as their parentScreen.
        screens[22].parentScreen = screenId;
        screens[45].parentScreen = screenId;
        openMessageId = selectedItem.itemId;
        changeState(screenId);
    }

    /**
     * Appends a spacer, an editable comment field and a disabled send button with target 37 at the
     * end of currentScreen; the items array needs three free slots.
     */
    private static void addCommentInput() {
        currentScreen.items[currentScreen.itemCount] = new Widget(currentScreenId);
        Widget separator = currentScreen.items[currentScreen.itemCount];
        separator.type = 3;
        separator.enabled = false;
        currentScreen.itemCount++;
        currentScreen.items[currentScreen.itemCount] = new Widget(currentScreenId);
        Widget input = currentScreen.items[currentScreen.itemCount];
        input.type = 2;
        input.labelId = 83;
        input.text = "";
        input.editable = true;
        currentScreen.itemCount++;
        currentScreen.items[currentScreen.itemCount] = new Widget(currentScreenId);
        Widget button = currentScreen.items[currentScreen.itemCount];
        button.type = 6;
        button.textId = 45;
        button.targetScreen = 37;
        button.enabled = false;
        currentScreen.itemCount++;
    }

    /**
     * Lays out one message: a 32-pixel avatar, the author and date on the first line, the wrapped
     * text below, and an optional line with the place and comment count. Rows are at least 40
     * pixels tall, and rows wholly outside the content area only advance the cursor. When a pop-up
     * is open, scrolling uses the screen beneath it.
     */
    private static void drawMessage(Graphics graphics, Widget item, boolean redraw) {
        MenuScreen layout = currentScreen;
        if (currentScreen.isSubmenu) {
            layout = screens[screenHistory[1]];
        }
        if (item.selected != item.wasSelected) {
            item.dirty = true;
        }
        boolean draw = item.dirty && redraw;
        setFont(1);
        int avatarX = cursorX + 5;
        int top = cursorY - layout.scrollOffset;
        // One line of text with the default metrics gives 10 + 5 + 3 + 9 + 10 = 37, which the
        // padding below raises to 40.
        int height = lineHeights[1] + lineSpacings[1] + 3 + item.lineCount * lineHeights[0]
                + (item.lineCount - 1) * lineSpacings[0] + 10;
        if (!"".equals(item.placeText) || item.commentCount != 0) {
            height += lineSpacings[0] + 3 + lineHeights[0];
        }
        int padding;
        if ((padding = 40 - height) > 0) {
            height += padding;
        }
        if (item.selected) {
            if (draw) {
                graphics.setClip(0, top, screenWidth - scrollBarWidth, height);
                graphics.setColor(619751);
                graphics.fillRect(0, top, screenWidth - scrollBarWidth, height);
            }
            while (followFocus && cursorY - layout.scrollOffset < topLimit) {
                layout.scrollOffset--;
            }
            while (followFocus && cursorY - layout.scrollOffset + height > viewBottom - bottomBarHeight) {
                layout.scrollOffset++;
            }
        } else if (draw) {
            graphics.setClip(0, top, screenWidth - scrollBarWidth, height);
            graphics.setColor(4497151);
            graphics.fillRect(0, top, screenWidth - scrollBarWidth, height);
        }
        // A row wholly above or below the content area still advances the cursor by its height
        // plus the 1-pixel separator.
        if (cursorY - layout.scrollOffset + height < topLimit) {
            cursorY += height + 1;
            return;
        }
        if (cursorY - layout.scrollOffset > viewBottom - bottomBarHeight) {
            cursorY += height + 1;
            return;
        }
        cursorY += 5;
        int avatarY = cursorY - layout.scrollOffset;
        if (draw) {
            graphics.setClip(avatarX - 1, avatarY - 1, 32, 32);
            if (item.avatarId != -1) {
                graphics.drawImage(getSmallAvatar(item.avatarId), avatarX, avatarY, 0);
                graphics.setColor(16777215);
                graphics.drawRect(avatarX - 1, avatarY - 1, 31, 31);
            }
        }
        cursorX += 34;
        if (draw) {
            setFontState(0, 3);
            int dateWidth = stringWidth(item.timeText);
            int dateX = screenWidth - scrollBarWidth - 5 - dateWidth;
            int dateY = cursorY - layout.scrollOffset + lineHeights[1] - lineHeights[0];
            drawString(graphics, item.timeText, dateX, dateY);
            setFont(1);
            // The author name is truncated so it ends 6 pixels before the date.
            int loginWidth = dateX - cursorX - 5 - 1;
            String name = truncateText(item.login, loginWidth);
            int nameX = cursorX + 5;
            int nameY = cursorY - layout.scrollOffset;
            setFontState(1, 20);
            drawString(graphics, name, nameX, nameY);
        }
        cursorY += lineHeights[1] + lineSpacings[1] + 3;
        int textX = cursorX + 5;
        int textY = cursorY - layout.scrollOffset;
        if (draw) {
            setFontState(0, 24);
            drawString(graphics, item.text, textX, textY);
            // The reply prefix is drawn again over the start of the text in another colour.
            setFontState(0, 3);
            drawString(graphics, item.replyTo, textX, textY);
        }
        // The text is lineCount small-font lines with spacing between them.
        cursorY += item.lineCount * lineHeights[0] + (item.lineCount - 1) * lineSpacings[0];
        if (padding > 0) {
            cursorY += padding;
        }
        if (!"".equals(item.placeText) || item.commentCount != 0) {
            cursorY += lineSpacings[0] + 3;
            if (draw) {
                setFontState(0, 3);
                int placeX = cursorX + 5;
                int placeY = cursorY - layout.scrollOffset;
                drawString(graphics, item.placeText, placeX, placeY);
                if (item.commentCount != 0) {
                    String comments;
                    int commentsWidth = stringWidth(comments = new StringBuffer().append(strings[93]).append(item.commentCount).toString());
                    drawString(graphics, comments, screenWidth - scrollBarWidth - 5 - commentsWidth, cursorY - layout.scrollOffset);
                }
            }
            cursorY += lineHeights[0];
        }
        cursorY += 5;
        cursorX -= 34;
        if (draw && item.hasSeparator) {
            int lineY = cursorY - layout.scrollOffset;
            graphics.setClip(0, lineY, screenWidth - scrollBarWidth, 1);
            graphics.setColor(10670079);
            graphics.fillRect(0, lineY, screenWidth - scrollBarWidth, 1);
        }
        cursorY++;
    }

    /**
     * Turns a messages JSON reply into type 9 widgets on screen. Each message gets its reply
     * prefix, text wrapped to the width beside the avatar, date, comment count, author and avatar,
     * plus a place line truncated to leave room for the comment count. An empty result becomes a
     * single text row.
     */
    private static void parseMessages(String json, MenuScreen screen) throws Exception {
        JSONObject response = new JSONObject(json);
        Widget[] items = screen.items;
        "feed".equals(response.getString("type"));
        JSONArray messages;
        int count = (messages = response.getJSONArray("messages")).length();
        // Comment screens keep the parent message in the first slot.
        int offset = 0;
        if (screen != screens[20] && screen != screens[44]) {
            offset = 1;
        }
        // At most items.length - offset messages are taken, 127 on a comments screen.
        if (count > items.length - offset) {
            count = items.length - offset;
        }
        for (int index = 0; index < count; index++) {
            JSONObject message = messages.getJSONObject(index);
            items[index + offset] = new Widget(screen.id);
            Widget item = items[index + offset];
            item.type = 9;
            item.itemId = message.getInt("message_id");
            item.text = message.getString("message");
            String parentName = message.getString("parent_name");
            if (!"".equals(parentName)) {
                item.replyTo = new StringBuffer().append("@").append(parentName).toString();
                item.text = new StringBuffer().append(item.replyTo).append(" ").append(item.text).toString();
            }
            // The text width beside the avatar; 240 - 49 = 191 pixels on a 240-wide screen.
            int maxWidth = screenWidth - 5 - 10 - 30 - 4;
            setFont(0);
            item.text = wrapText(item.text, maxWidth);
            item.lineCount = countLines(item.text);
            item.timeText = message.getString("date");
            item.commentCount = message.optInt("num_comments", 0);
            String userLogin = message.getString("login");
            // setUserAvatar may add the author as a new user, which lets the avatar getters find
            // their key.
            item.avatarId = setUserAvatar(userLogin, message.getString("avatar_url"));
            item.login = userLogin;
            setFont(0);
            int commentsWidth = stringWidth(new StringBuffer().append(strings[93]).append(item.commentCount).toString());
            int reserved = item.commentCount == 0 ? 0 : commentsWidth;
            item.placeText = truncateText(message.optString("place_name", ""), maxWidth - reserved);
        }
        screen.itemCount = count + offset;
        if (screen.itemCount == 0) {
            items[0] = new Widget(screen.id);
            items[0].type = 4;
            items[0].enabled = false;
            setFont(1);
            int maxWidth = screenWidth - 24;
            String emptyText = wrapText(strings[167], maxWidth);
            items[0].text = emptyText;
            items[0].lineCount = countLines(emptyText);
            screen.itemCount++;
        }
    }

    /**
     * Lays out one offer text row with a separator below. It paints on every drawing pass, not
     * only when dirty, and screen 49 never highlights it.
     */
    private static void drawTextItem(Graphics graphics, Widget item, boolean redraw) {
        MenuScreen layout = currentScreen;
        if (currentScreen.isSubmenu) {
            layout = screens[screenHistory[1]];
        }
        if (item.selected != item.wasSelected) {
            item.dirty = true;
        }
        boolean draw = redraw;
        setFontState(0, 24);
        int textX = cursorX + 5;
        int top = cursorY - layout.scrollOffset;
        int height = item.lineCount * lineHeights[0] + (item.lineCount - 1) * lineSpacings[0] + 10;
        if (item.selected && currentScreenId != 49) {
            if (draw) {
                graphics.setClip(0, top, screenWidth - scrollBarWidth, height);
                graphics.setColor(619751);
                graphics.fillRect(0, top, screenWidth - scrollBarWidth, height);
            }
            while (followFocus && cursorY - layout.scrollOffset < topLimit) {
                layout.scrollOffset--;
            }
            while (followFocus && cursorY - layout.scrollOffset + height > viewBottom - bottomBarHeight) {
                layout.scrollOffset++;
            }
        }
        if (cursorY - layout.scrollOffset + height < topLimit) {
            cursorY += height + 1;
            return;
        }
        if (cursorY - layout.scrollOffset > viewBottom - bottomBarHeight) {
            cursorY += height + 1;
            return;
        }
        cursorY += 5;
        int textY = cursorY - layout.scrollOffset;
        if (draw) {
            drawString(graphics, item.text, textX, textY);
        }
        cursorY += item.lineCount * lineHeights[0] + (item.lineCount - 1) * lineSpacings[0];
        cursorY += 5;
        if (draw) {
            int lineY = cursorY - layout.scrollOffset;
            graphics.setClip(0, lineY, screenWidth - scrollBarWidth, 1);
            graphics.setColor(10670079);
            graphics.fillRect(0, lineY, screenWidth - scrollBarWidth, 1);
        }
        cursorY++;
    }

    /**
     * Prepares screen 49: the selected offer, a hidden description row that parseOfferDescription
     * fills, a spacer, and a loading label that the description replaces.
     */
    private static void createOfferScreen() {
        MenuScreen screen;
        (screen = screens[49]).selectedIndex = 0;
        screen.titleId = 140;
        screen.leftSoftKeyText = -1;
        screen.leftSoftKeyAction = -1;
        screen.rightSoftKeyText = 49;
        screen.rightSoftKeyAction = 1025;
        screen.itemCount = 4;
        screen.items = new Widget[screen.itemCount];
        screen.items[0] = selectedItem;
        screen.items[1] = new Widget(screen.id);
        screen.items[1].type = 14;
        screen.items[1].visible = false;
        screen.items[2] = new Widget(screen.id);
        screen.items[2].type = 3;
        screen.items[2].enabled = false;
        screen.items[2].visible = true;
        screen.items[3] = new Widget(screen.id);
        screen.items[3].type = 4;
        screen.items[3].textId = 68;
        screen.items[3].enabled = false;
        screen.items[3].visible = true;
        screen.scrollOffset = 0;
    }

    /**
     * The screen is entered before the request is queued; onDownloadFinished accepts the reply
     * only while screen 49 is current.
     */
    private static void openOffer() {
        createOfferScreen();
        String url = new StringBuffer().append("http://service.example/mobile/offer?login=").append(MainCanvas.urlEncode(login))
                .append("&password=").append(MainCanvas.urlEncode(password)).append("&id=").append(selectedItem.itemId).toString();
        changeState(49);
        enqueueRequest(url, false);
    }

    /**
     * Fills screen 46 with one type 14 row per offer, each wrapped to the screen width less 15.
     */
    private static void parseOffers(String json) throws Exception {
        JSONArray offers = new JSONArray(json);
        MenuScreen screen;
        Widget[] items = (screen = screens[46]).items;
        int count = offers.length();
        for (int index = 0; index < count; index++) {
            JSONObject offer = offers.getJSONObject(index);
            items[index] = new Widget(screen.id);
            Widget item;
            (item = items[index]).type = 14;
            item.text = offer.getString("title");
            item.itemId = offer.getInt("id");
            int maxWidth = screenWidth - 5 - 10;
            setFont(0);
            item.text = wrapText(item.text, maxWidth);
            item.lineCount = countLines(item.text);
        }
        screen.itemCount = count;
    }

    /**
     * Shows the description and hides the spacer and the loading label.
     */
    private static void parseOfferDescription(String json) throws Exception {
        JSONObject offer = new JSONObject(json);
        Widget[] items = screens[49].items;
        items[1].text = offer.getString("description");
        int maxWidth = screenWidth - 5 - 10;
        setFont(0);
        items[1].text = wrapText(items[1].text, maxWidth);
        items[1].lineCount = countLines(items[1].text);
        items[1].visible = true;
        items[2].visible = false;
        items[3].visible = false;
    }

    /**
     * Sets up the tile tables; it is safe to call again because arrays are only created when
     * missing. tileInfo holds five 8-int blocks for the four tile images, and all blocks start
     * free with x, y and zoom at -1.
     */
    private static void initMap() {
        if (tileImages == null) {
            tileImages = new Image[4];
        }
        if (tileInfo == null) {
            tileInfo = new int[40];
        }
        for (int slot = 0; slot < 5; slot++) {
            tileInfo[slot * 8 + 7] = 0;
            tileInfo[slot * 8 + 0] = -1;
            tileInfo[slot * 8 + 1] = -1;
            tileInfo[slot * 8 + 2] = -1;
        }
        if (neighborOrder == null) {
            neighborOrder = new int[neighborOffsets.length >> 1];
        }
        if (neighborAreas == null) {
            neighborAreas = new int[neighborOffsets.length >> 1];
        }
        // Reads the cached-tile index from the store before any tile is requested.
        loadTileIndex();
        zoomEffect = new ZoomEffect();
        tileSize = 256;
    }

    /**
     * Screen position of a tile: centre offset minus the view's distance into the tile. With viewX
     * 1000, tile x 3 and tileSize 256 that distance is 232, so on a 240-wide screen the tile's
     * left edge is at 120 - 232 = -112.
     */
    private static void updateTilePosition(int slot) {
        int tileX = tileInfo[slot * 8 + 0];
        int tileY = tileInfo[slot * 8 + 1];
        int offsetX = viewX - tileX * tileSize;
        int offsetY = viewY - tileY * tileSize;
        tileInfo[slot * 8 + 5] = centerOffsetX - offsetX;
        tileInfo[slot * 8 + 6] = centerOffsetY - offsetY;
    }

    /**
     * Builds the request URL for tile x, y at zoom z. mapSource 0 uses the first host form with
     * four rotating servers, 1 uses OpenStreetMap with two; any other value gives null.
     */
    private static String tileUrl(int x, int y, int z) {
        switch (mapSource) {
            case 0:
                return new StringBuffer().append("http://mt").append(tileServer % 4)
                        .append(".google.com/vt/lyrs=m@107&hl=ru&x=").append(x).append("&y=").append(y).append("&z=")
                        .append(z).append("&s=").append("Galileo".substring(0, galileoCounter % 8)).toString();
            case 1:
                {
                    String server = "";
                    if (tileServer % 2 == 0) {
                        server = "b";
                    }
                    if (tileServer % 2 == 1) {
                        server = "c";
                    }
                    return new StringBuffer().append("http://").append(server).append(".tile.openstreetmap.org/").append(z)
                            .append("/").append(x).append("/").append(y).append(".png").toString();
                }
            default:
                return null;
        }
    }

    /**
     * Picks a slot to load into, never one in state 3 or 4. In order: a free, empty slot; the slot
     * whose zoom is least useful; a slot at another zoom; among slots with the smallest visible
     * area, the one farthest from the view centre; finally a slot taken from the clock.
     */
    private static int findReusableTileSlot() {
        for (int slot = 0; slot < 4; slot++) {
            int state;
            if ((state = tileInfo[slot * 8 + 7]) != 3 && state != 4 && tileImages[slot] == null && state == 0) {
                return slot;
            }
        }
        int minUsefulness = 20;
        int candidate = 0;
        for (int slot = 0; slot < 4; slot++) {
            int state;
            if ((state = tileInfo[slot * 8 + 7]) != 3 && state != 4) {
                int tileZoom = tileInfo[slot * 8 + 2];
                int usefulness;
                // Usefulness is 20 minus the zoom distance for tiles at or below the current zoom,
                // and 20 minus the tile zoom above it. With zoomLevel 9, a zoom 7 tile scores 18
                // and a zoom 12 tile 8; tiles at the current zoom score 20 and are passed over
                // here.
                if (zoomLevel - tileZoom >= 0) {
                    usefulness = 20 - (zoomLevel - tileZoom);
                } else {
                    usefulness = 20 - tileZoom;
                }
                if (usefulness < minUsefulness) {
                    minUsefulness = usefulness;
                    candidate = slot;
                }
            }
        }
        // A score under 20 means some slot holds a tile from another zoom, and that one is reused.
        if (minUsefulness != 20) {
            return candidate;
        }
        int minArea = 100000;
        for (int slot = 0; slot < 4; slot++) {
            int state;
            if ((state = tileInfo[slot * 8 + 7]) != 3 && state != 4) {
                int tileX = tileInfo[slot * 8 + 0];
                int tileY = tileInfo[slot * 8 + 1];
                if (tileInfo[slot * 8 + 2] != zoomLevel) {
                    return slot;
                }
                int area;
                if ((area = visibleTileArea(tileX, tileY)) < minArea) {
                    minArea = area;
                }
            }
        }
        int half = tileSize >> 1;
        int maxDistance = -1;
        int farthest = -1;
        for (int slot = 0; slot < 4; slot++) {
            int state;
            if ((state = tileInfo[slot * 8 + 7]) != 3 && state != 4) {
                int tileX = tileInfo[slot * 8 + 0];
                int tileY = tileInfo[slot * 8 + 1];
                int area = visibleTileArea(tileX, tileY);
                int centerX = tileX * tileSize + half;
                int centerY = tileY * tileSize + half;
                int distance;
                // Avoid overflow when squaring large offsets.
                if (centerX - viewX <= 32767 && centerX - viewX >= -32767 && centerY - viewY <= 32767 && centerY - viewY >= -32767) {
                    distance = (centerX - viewX) * (centerX - viewX) + (centerY - viewY) * (centerY - viewY);
                } else {
                    distance = Integer.MAX_VALUE;
                }
                if (area == minArea && distance > maxDistance) {
                    farthest = slot;
                    maxDistance = distance;
                }
            }
        }
        if (farthest != -1) {
            return farthest;
        }
        // Used only when no slot had the smallest area with a distance above -1, e.g. when every
        // slot is downloading.
        return (int) (System.currentTimeMillis() / 100L % 4L);
    }

    /**
     * Loads the cached-tile index from record 2 of the store, or creates and saves an empty one
     * when it is missing or has the wrong size. It then keeps MainCanvas.nextRecordIndex above
     * every record id in the index.
     */
    private static void loadTileIndex() {
        synchronized (MainCanvas.saveLock) {
            byte[] data = MainCanvas.loadRecord("vstrecher.rms", 2);
            storedTiles = MainCanvas.bytesToInts(data);
            // 128 ints are 32 entries of four.
            if (storedTiles != null && storedTiles.length == 128) {
                for (int entry = 0; entry < 32; entry++) {
                    if (storedTiles[entry * 4 + 0] != -1) {
                        lastStoredTile = entry;
                    }
                }
                // With all 32 entries used, writing resumes after an entry picked from the clock;
                // the sign fix keeps it in 0 to 31.
                if (lastStoredTile == 31) {
                    lastStoredTile = (int) System.currentTimeMillis() / 100 % 32;
                    if (lastStoredTile < 0) {
                        lastStoredTile = -lastStoredTile;
                    }
                }
            } else {
                storedTiles = new int[128];
                for (int entry = 0; entry < 32; entry++) {
                    storedTiles[entry * 4 + 0] = -1;
                    storedTiles[entry * 4 + 1] = -1;
                    storedTiles[entry * 4 + 2] = -1;
                    storedTiles[entry * 4 + 3] = -1;
                }
                MainCanvas.saveRecord("vstrecher.rms", 2, MainCanvas.intsToBytes(storedTiles));
                lastStoredTile = -1;
            }
        }
        int maxRecord;
        // New store records must not reuse an id listed in the index.
        if ((maxRecord = maxStoredRecord()) + 1 > MainCanvas.nextRecordIndex) {
            MainCanvas.nextRecordIndex = maxRecord + 1;
        }
    }

    /**
     * Looks for tile x, y at zoom z in the cache index. On a match it decodes the stored record
     * into a reusable slot, marks it ready (state 5), and returns the slot; otherwise, or if the
     * record cannot be read or decoded, it returns -1.
     */
    private static int loadTileFromStore(int x, int y, int z) {
        for (int entry = 0; entry < 32; entry++) {
            int recordId;
            if ((recordId = storedTiles[entry * 4 + 0]) != -1) {
                int storedX = storedTiles[entry * 4 + 1];
                int storedY = storedTiles[entry * 4 + 2];
                int storedZoom = storedTiles[entry * 4 + 3];
                if (x == storedX && y == storedY && z == storedZoom) {
                    synchronized (MainCanvas.saveLock) {
                        try {
                            byte[] data = MainCanvas.loadRecord("vstrecher.rms", recordId);
                            try {
                                int slot = findReusableTileSlot();
                                tileImages[slot] = Image.createImage(data, 0, data.length);
                                tileInfo[slot * 8 + 0] = storedX;
                                tileInfo[slot * 8 + 1] = storedY;
                                tileInfo[slot * 8 + 2] = storedZoom;
                                tileInfo[slot * 8 + 7] = 5;
                                markDirty();
                                return slot;
                            } catch (Exception imageError) {
                            }
                        } catch (Exception readError) {
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Highest record id in the tile index, or -1 when all entries are empty.
     */
    private static int maxStoredRecord() {
        if (storedTiles == null) {
            return MainCanvas.nextRecordIndex;
        }
        int maxRecord = -1;
        for (int entry = 0; entry < 32; entry++) {
            int recordId = storedTiles[entry * 4 + 0];
            if (maxRecord < recordId) {
                maxRecord = recordId;
            }
        }
        return maxRecord;
    }

    /**
     * Pixel area of tile x, y that falls on the screen, capped at the tile and screen sizes; 0
     * when the tile is off screen.
     */
    private static int visibleTileArea(int tileX, int tileY) {
        int offsetX = viewX - tileX * tileSize;
        int offsetY = viewY - tileY * tileSize;
        int left = centerOffsetX - offsetX;
        int top = centerOffsetY - offsetY;
        if (left <= screenWidth && top <= viewBottom && left + tileSize >= 0 && top + tileSize >= 0) {
            int visibleWidth = left > 0 ? screenWidth - left : tileSize + left;
            int visibleHeight = top > 0 ? viewBottom - top : tileSize + top;
            if (visibleWidth > screenWidth) {
                visibleWidth = screenWidth;
            }
            if (visibleHeight > viewBottom) {
                visibleHeight = viewBottom;
            }
            if (visibleWidth > tileSize) {
                visibleWidth = tileSize;
            }
            if (visibleHeight > tileSize) {
                visibleHeight = tileSize;
            }
            // Tiles showing no more rows than (viewBottom - 256) / 2 count as invisible, e.g. 32
            // rows when viewBottom is 320.
            if (visibleHeight <= (viewBottom - 256) / 2) {
                return 0;
            }
            return visibleWidth * visibleHeight;
        }
        return 0;
    }

    /**
     * Slot holding tile x, y at zoom z, or -1; only the four slots with images are searched.
     */
    private static int findTile(int x, int y, int z) {
        for (int slot = 0; slot < 4; slot++) {
            if (tileInfo[slot * 8 + 0] == x && tileInfo[slot * 8 + 1] == y && tileInfo[slot * 8 + 2] == z) {
                return slot;
            }
        }
        return -1;
    }

	/**
	 * Requests the tiles around the view, the most visible ones first.
	 */
	private static void loadVisibleTiles()
	{
		synchronized (MainCanvas.loadLock)
		{
			// Tile under the view centre; e.g. viewX 1000 and viewY 600 with 256-pixel tiles give
			// tile 3, 2.
			int tileX0 = viewX / tileSize;
			int tileY0 = viewY / tileSize;
			int zoom0 = zoomLevel;

			int n = neighborOffsets.length / 2;
			int p;

			for (int k = 0; k < n; k++)
			{
				// computes absolute tile position on the map
				int tx = tileX0 + neighborOffsets[k * 2 + 0];
				int ty = tileY0 + neighborOffsets[k * 2 + 1];
				neighborAreas[k] = visibleTileArea(tx, ty);

				neighborOrder[k] = k;
			}

			// sort by visible area, largest first
			for (p = 1; p < n; p++)
			{
				// Insertion sort by visible area, largest first, moving each candidate's
				// neighborOffsets index along with its area.
				int key = neighborAreas[p];
				int dt = neighborOrder[p];

				int j;

				for (j = p - 1; j >= 0 && neighborAreas[j] < key; j--)
				{
					neighborAreas[j + 1] = neighborAreas[j];
					neighborOrder[j + 1] = neighborOrder[j];
				}

				neighborAreas[j + 1] = key;
				neighborOrder[j + 1] = dt;
			}

			// drop queued tile requests
			removeMatching("google");
			// Pending tile requests from both hosts are dropped, so only tiles for the current
			// view are queued.
			removeMatching("openstreetmap");

			// At most one tile request is queued per call.
			boolean miniQueue = true;

			for (int k = 0; k < n; k++)
			{
				// Only the four largest candidates are considered, and those with no visible area
				// are skipped.
				if (neighborAreas[k] == 0 || k >= 4)
				{
					continue;
				}

				int idx = neighborOrder[k];
				int tx = tileX0 + neighborOffsets[idx * 2 + 0];
				int ty = tileY0 + neighborOffsets[idx * 2 + 1];

				if (!isValidTile(tx, ty, zoom0))
				{
					continue;
				}

				int tileIndex = findTile(tx, ty, zoom0);
				if (tileIndex == -1)
				{
					// A cached tile fills a slot without any network request.
					int storeIndex = loadTileFromStore(tx, ty, zoom0);
					if (storeIndex == -1)
					{
						// if not found in store, take a free slot and queue loading
						int slot = findReusableTileSlot();
						// The slot is claimed at once in state 1, so the reply can find it by x, y
						// and zoom.
						tileInfo[slot * 8 + 0] = tx;
						tileInfo[slot * 8 + 1] = ty;
						tileInfo[slot * 8 + 2] = zoom0;
						tileInfo[slot * 8 + 7] = 1;

						if (miniQueue)
						{
							// The most visible tile goes to the queue front; others are appended.
							enqueueRequest(tileUrl(tx, ty, zoom0), k == 0);
							miniQueue = false;
						}

						markDirty();
					}
				}
				else
				{
					int state = tileInfo[tileIndex * 8 + 7];
					// A tile still queued, in state 1, is requested again because the queued URLs
					// were dropped above.
					if (state == 1 || state == 2)
					{
						if (miniQueue)
						{
							enqueueRequest(tileUrl(tx, ty, zoom0), false);
							miniQueue = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Called as a request starts. For tile URLs it reads x, y and zoom back out of the URL and
	 * moves the matching slot to a downloading state: 2 becomes 4, 5 stays, and anything else
	 * becomes 3.
	 */
	private static void setTileLoading(String url)
	{
		if (url.indexOf("google") != -1 || url.indexOf("openstreetmap") != -1)
		{
			int tx_to = 0;
			int ty_to = 0;
			int tz_to = 0;

			if (url.indexOf("google") != -1)
			{
				// In the first URL form, x, y and z lie between "x=" and "&y=", "y=" and "&z=",
				// and "z=" and "&s=".
				tx_to = Integer.parseInt(url.substring(url.indexOf("x=") + 2, url.indexOf("&y=")));
				ty_to = Integer.parseInt(url.substring(url.indexOf("y=") + 2, url.indexOf("&z=")));
				tz_to = Integer.parseInt(url.substring(url.indexOf("z=") + 2, url.indexOf("&s=")));
			}

			if (url.indexOf("openstreetmap") != -1)
			{
				int n = url.indexOf("org") + 4;
				int n2 = url.indexOf('/', n + 1) + 1;

				// The OpenStreetMap path after the host reads zoom/x/y.png, so a path ending in
				// 9/300/150.png gives zoom 9, x 300 and y 150.
				tz_to = Integer.parseInt(url.substring(url.indexOf("org") + 4, url.indexOf('/', n + 1)));
				tx_to = Integer.parseInt(url.substring(url.indexOf('/', n + 1) + 1, url.indexOf('/', n2 + 1)));
				ty_to = Integer.parseInt(url.substring(url.indexOf('/', n2 + 1) + 1, url.indexOf(".png")));
			}

			transferProgress = 0;

			// find the matching tile
			int tileIndex = findTile(tx_to, ty_to, tz_to);
			if (tileIndex != -1)
			{
				if ((tileInfo[tileIndex * 8 + 7] != 2)
						&& tileInfo[tileIndex * 8 + 7] != 5)
				{
					tileInfo[tileIndex * 8 + 7] = 3;
				}

				if (tileInfo[tileIndex * 8 + 7] == 2)
				{
					tileInfo[tileIndex * 8 + 7] = 4;
				}
			}
		}
	}

	/**
	 * A zoom level has 2 to the power zoom tiles per axis; at zoom 2, x and y must lie in 0 to 3.
	 */
	private static boolean isValidTile(int x, int y, int zoom)
	{
		int dim = 1;

		for (int i = 0; i < zoom; i++)
		{
			dim *= 2;
		}

		if (x < 0 || y < 0 || x >= dim || y >= dim)
		{
			return false;
		}

		return true;
	}

	/**
	 * Empties all four tile slots and asks for a repaint.
	 */
	public static void resetTiles()
	{
		for (int i = 0; i < 4; i++)
		{
			tileImages[i] = null;
			tileInfo[i * 8 + 7] = 0;
			tileInfo[i * 8 + 0] = -1;
			tileInfo[i * 8 + 1] = -1;
			tileInfo[i * 8 + 2] = -1;
		}

		markDirty();
		System.gc();
	}

	/**
	 * Runs at loading step 16: it centres the marker, sets up the tile tables and the zoom effect,
	 * and moves the view to the own position.
	 */
	private static void initView()
	{
		markerX = centerOffsetX;
		markerY = centerOffsetY;

		initMap();
		centerOnSelf();
		friendsOverlay = new FriendsOverlay();
	}

	/**
	 * Entering the map in point-picking mode recentres on the own position and hides the friend
	 * pop-up. Without a cell fix it starts the 700 ms no-fix hint.
	 */
	private static void onMapEnter()
	{

		if (pointLocationMode)
		{
			centerOnSelf();
			screens[16].items[0].text = null;
		}

		if (!cellIdFound && !cellIdNeedsUpdate)
		{
			lastMoveTime = System.currentTimeMillis();
			showNoFixHint = true;
		}
	}

	/**
	 * Runs whenever the map is left for something other than its menus: it drops all queued
	 * requests, restores the left soft key and pop-ups if point picking was on, and saves.
	 */
	private static void exitPointLocationMode()
	{

		clearQueue();

		if (pointLocationMode)
		{
			pointLocationMode = false;
			screens[16].leftSoftKeyText = 47;
			screens[16].leftSoftKeyAction = 18;
			screens[16].items[0].text = null;
			screens[16].items[1].text = null;
		}

		MainCanvas.saveGame();
	}

	/**
	 * Jumps the view and its target to the own position at the current zoom and recentres the
	 * marker.
	 */
	private static void centerOnSelf()
	{
		viewX = scaleDown(userPosX);
		viewY = scaleDown(userPosY);
		targetX = viewX;
		targetY = viewY;
		markerX = centerOffsetX;
		markerY = centerOffsetY;
	}

	/**
	 * Jumps the view to the friend with this login. It returns false when the friend's position is
	 * unknown (0 or less).
	 */
	private static boolean centerOnFriend(String user)
	{
		int i = indexOfUser(user);
		int mapX = friendXs[i];
		int mapY = friendYs[i];

		if (mapX <= 0 || mapY <= 0)
			return false;

		viewX = scaleDown(mapX);
		viewY = scaleDown(mapY);
		targetX = viewX;
		targetY = viewY;
		markerX = centerOffsetX;
		markerY = centerOffsetY;
		markDirty();

		return true;
	}

	/**
	 * Per-frame map update. It queues a friends request when asked, requests visible tiles, fills
	 * the map pop-up with the friend under the marker (unless picking a point), and eases the view
	 * toward the target.
	 */
	public static void animateView()
	{
		if (friendsLoading)
		{
			requestFriendsList();
		}

		loadVisibleTiles();

		if (!pointLocationMode)
		{
			selectedFriendIndex = findNearestUserToSelf();
			if (selectedFriendIndex != -1)
			{
				screens[16].items[0].text = friendStatusTexts[selectedFriendIndex];
				screens[16].items[0].login = friendLogins[selectedFriendIndex];
				screens[16].items[0].timeText = friendStatusTimes[selectedFriendIndex];
				screens[16].items[0].lineCount = friendStatusLines[selectedFriendIndex];
				screens[16].items[0].avatarId = selectedFriendIndex;
			}
			else
			{
				screens[16].items[0].text = null;
			}
		}

		// move camera
		int dx = (targetX - viewX) / easingDivisor;
		// Each call covers a third of the remaining distance; 90 pixels away moves 30, and a
		// remainder under 3 moves 1 pixel, so the target is always reached.
		int dy = (targetY - viewY) / easingDivisor;

		// A step over 150 pixels, meaning a distance of about 450 or more, jumps straight to the
		// target.
		if (dx > 150 || dy > 150 
		||	dx < -150 || dy < -150)
		{
			viewX = targetX;
			viewY = targetY;
		}
		else
		{
			if (dx == 0 && targetX > viewX)
				dx = 1;
			if (dx == 0 && targetX < viewX)
				dx = -1;
			if (dy == 0 && targetY > viewY)
				dy = 1;
			if (dy == 0 && targetY < viewY)
				dy = -1;

			viewX += dx;
			viewY += dy;
		}

		// While the view is still moving, each call asks for a repaint.
		if (!(viewX != targetX || viewY != targetY))
		{
			// the view has reached its target, nothing to redraw
		}
		else
		{
			markDirty();
		}

		// check timeout
		moveTimeoutFlag = (System.currentTimeMillis() - lastMoveTime) > 700L;

		// Repaints once when the 700 ms window after the last zoom ends, so the zoom bubble
		// disappears.
		if (prevMoveTimeoutFlag != moveTimeoutFlag)
		{
			markDirty();
		}
		prevMoveTimeoutFlag = moveTimeoutFlag;
	}

	/**
	 * Draws the map tiles.
	 * @param g
	 */
	public static void paintMap(Graphics g)
	{
		// The zoom effect is drawn first, and the tiles paint over it.
		zoomEffect.draw(g);

		for (int i = 0; i < 4; i++)
		{
			int z = tileInfo[i * 8 + 2];
			int s = tileInfo[i * 8 + 7];

			// Only tiles at the current zoom are drawn.
			if (z != zoomLevel)
			{
				continue;
			}

			switch (s)
			{
				case 2:
				case 4:
				case 5:

					if (tileImages[i] != null)
					{
						updateTilePosition(i);

						// The clip reaches 100 pixels beyond each screen edge, so partly visible
						// tiles draw whole.
						g.setClip(-100, -100, screenWidth + 200, viewBottom + 200);
						g.drawImage(tileImages[i], tileInfo[8 * i + 5], tileInfo[8 * i + 6], 0);
					}

					break;

				case 6:

					updateTilePosition(i);

					g.setClip(-100, -100, screenWidth + 200, viewBottom + 200);

					g.setColor(0xffffff);
					g.fillRect(tileInfo[8 * i + 5], tileInfo[8 * i + 6], tileSize, tileSize);

					g.setColor(0x000000);
					g.drawRect(tileInfo[8 * i + 5], tileInfo[8 * i + 6], tileSize, tileSize);

					break;

				default:
					break;
			}
		}
	}

	/**
	 * Draws images[4] centred on the marker position.
	 */
	private static void paintCenterMarker(Graphics g)
	{
		int w = images[4].getWidth();
		int h = images[4].getHeight();

		int x = markerX - (w >> 1);
		int y = markerY - (h >> 1);

		g.setClip(x, y, w, h);
		g.drawImage(images[4], x, y, 0);
	}

	private static void paintStatus(Graphics g)
	{
		// The zoom level shows on the left for 700 ms after a zoom. On the right at most one
		// bubble shows, chosen in this order: friends download, tile download, avatar download,
		// pause, no-fix hint.
		if ((System.currentTimeMillis() - lastMoveTime) < 700L)
		{
			paintBubble(g, (new StringBuffer()).append("").append(zoomLevel).toString(), false);
		}

		if (friendsRequested)
		{
			paintBubble(g, (new StringBuffer()).append(strings[133]).append(downloadedBytes / 1024).append(strings[135]).toString(), true);
		}
		else if (transferProgress == 0)
		{
			paintBubble(g, (new StringBuffer()).append(strings[132]).append(downloadedBytes / 1024).append(strings[135]).toString(), true);
		}
		else if (avatarsPending)
		{
			paintBubble(g, (new StringBuffer()).append(strings[134]).append(downloadedBytes / 1024).append(strings[135]).toString(), true);
		}
		else if (pauseVisible)
		{
			paintBubble(g, strings[102], true);
		}
		else if  (showNoFixHint && !cellIdFound && !cellIdNeedsUpdate && (System.currentTimeMillis () - lastMoveTime) < 700L)
		{
			paintBubble(g, strings[170], true);
		}

		if ((System.currentTimeMillis() - lastMoveTime) > 700L)
		{
			showNoFixHint = false;
		}
	}

	private static void paintBubble(Graphics g, String str, boolean downloading)
	{
		setFontState(0, 21);

		int w = stringWidth(str) + 8;
		int h = lineHeights[0] + 8 - 1;

		// Download and status bubbles sit at the right edge, the zoom bubble at the left, 33
		// pixels from the top.
		int x = (downloading ? (screenWidth - w - 1) : 1);
		int y = 33;

		g.setClip(x, y, w, h);

		g.setColor(0xffffff);
		g.fillRect(x, y, w, h);

		g.setColor(0x3079c6);
		g.drawRect(x, y, w - 1, h - 1);

		drawString(g, str, x + 4, y + 4);
	}

	/**
	 * Draws images[31] at the left, 29 pixels above the soft-key bar.
	 */
	private static void paintBottomBar(Graphics g)
	{
		int x = 1;
		int y = viewBottom - bottomBarHeight - 29;

		g.setClip(0, 0, screenWidth, viewBottom);
		g.drawImage(images[31], x, y, 0);
	}

	/**
	 * Doubling all view coordinates keeps the same point of the map under the centre at the next
	 * zoom; zoom is capped at 17. Pending requests are dropped because their tiles belong to the
	 * old zoom.
	 */
	private static void zoomIn()
	{
		if (zoomLevel >= 17)
		{
			return;
		}

		zoomEffect.startZoomIn();

		zoomLevel++;

		viewX <<= 1;
		viewY <<= 1;
		targetX <<= 1;
		targetY <<= 1;

		zoomEffect.viewX = viewX;
		zoomEffect.viewY = viewY;

		lastMoveTime = System.currentTimeMillis();

		clearQueue();
	}

	/**
	 * Halving keeps the centre point at the previous zoom; zoom stops at 0.
	 */
	private static void zoomOut()
	{
		if (zoomLevel <= 0)
		{
			return;
		}

		zoomEffect.startZoomOut();

		zoomLevel--;

		viewX >>= 1;
		viewY >>= 1;
		targetX >>= 1;
		targetY >>= 1;

		zoomEffect.viewX = viewX;
		zoomEffect.viewY = viewY;

		lastMoveTime = System.currentTimeMillis();

		clearQueue();
	}

	/**
	 * Converts current-zoom pixels to zoom-20 pixels by doubling once per level; at zoom 17 that
	 * multiplies by 8.
	 */
	private static int scaleUp(int mapCoord)
	{
		for (int i = zoomLevel; i < 20; i++)
		{
			mapCoord <<= 1;
		}

		return mapCoord;
	}

	/**
	 * Converts zoom-20 pixels to the current zoom by halving once per level; at zoom 9 it divides
	 * by 2048, so 4096 becomes 2.
	 */
	private static int scaleDown(int geoCoord)
	{
		for (int i = zoomLevel; i < 20; i++)
		{
			geoCoord >>= 1;
		}

		return geoCoord;
	}

	/**
	 * Pans the view and its target together, so easing does not pull the view back. Speed grows by
	 * 22 per call below 125 and by 15 above it, and is held at 250. A 40 ms frame at 250 moves 10
	 * pixels.
	 */
	private static void panView(int dir)
	{
		if (panSpeed < 125)
		{
			panSpeed += 7;
		}

		if (panSpeed < 250)
		{
			panSpeed += 15;
		}
		else
		{
			panSpeed = 250;
		}

		int steps = panSpeed * MainCanvas.frameDelta / 1000;
		if (steps < 1)
		{
			steps = 1;
		}

		switch (dir)
		{
			case 1:
				viewY -= steps;
				targetY -= steps;
				markDirty();
				break;

			case 2:
				viewY += steps;
				targetY += steps;
				markDirty();
				break;

			case 3:
				viewX -= steps;
				targetX -= steps;
				markDirty();
				break;

			case 4:
				viewX += steps;
				targetX += steps;
				markDirty();
				break;

			default:
				break;
		}

		if (markerX != centerOffsetX || markerY != centerOffsetY) {
			markerX = centerOffsetX;
			markerY = centerOffsetY;
		}
	}

	/**
	 * Map keys. Select confirms a picked point, and returns true only in that case so the menu
	 * does not also act on the key. Zoom and friend keys change the view and let handleMenuKey
	 * continue.
	 */
	private static boolean handleMapKey(int code)
	{
		switch (code)
		{
			// pointer location - accept
			case 5:
				if (pointLocationMode)
				{
					// The picked point becomes the own position; the status form then shows string
					// 92 as the place, and sending is enabled.
					userPosX = scaleUp(viewX);
					userPosY = scaleUp(viewY);
					addOrUpdateUser(login, null, userPosX, userPosY, null, null);
					currentPlaceId = -1;
					address = null;
					lastPositionX = userPosX;
					lastPositionY = userPosY;
					screens[3].items[3].visible = true;
					screens[1].items[1].text = strings[92];
					screens[1].items[4].enabled = true;
					changeState(1);

					return true;
				}
				break;

			// zoom out
			case 11:
			case 20:
				zoomOut();
				break;

			// zoom in
			case 13:
			case 21:
				zoomIn();
				break;

			// previous friend
			case 14:
				markerX = centerOffsetX;
				markerY = centerOffsetY;
				// Previous and next friend only move the target, and animateView then eases the
				// view there.
				int prev = findNearestUserInDirection(false);
				if (prev == -1) {
					break;
				} else {
					targetX = scaleDown(friendXs[prev]);
					targetY = scaleDown(friendYs[prev]);
				}
				break;

			// next friend
			case 16:
				markerX = centerOffsetX;
				markerY = centerOffsetY;
				int next = findNearestUserInDirection(true);
				if (next == -1) {
					break;
				} else {
					targetX = scaleDown(friendXs[next]);
					targetY = scaleDown(friendYs[next]);
				}
				break;

			default:
				break;
		}

		return false;
	}

	// -------------------------- friends

	private static String buildFriendsUrl()
	{
		// Requests friends in a box covering the whole map at scale 20: 256 * 1048576 = 268435456
		// pixels per side.
		int left = 0;
		int bottom = 0;
		int right = tileSize * 1048576;
		int top = tileSize * 1048576;

		return "http://friends.example/mobile/friends?"
			+ "login=" + MainCanvas.urlEncode(login)
			+ "&password=" + MainCanvas.urlEncode(password)
			+ "&left=" + left
			+ "&bottom=" + bottom
			+ "&" + "right=" + right
			+ "&top=" + top
			+ "&" + "scale=" + 20;
	}

	/**
	 * Queues a fresh request for the friends list.
	 */
	private static void requestFriendsList()
	{
		// Drops any queued friends request so the fresh one goes to the front alone.
		removeMatching("/friends?");
		enqueueRequest(buildFriendsUrl(), true);
	}

	/**
	 * Decided as the request starts, so paintStatus knows what is downloading.
	 */
	private static void detectFriendsPage(String url)
	{
		friendsRequested = url.indexOf("mobile/friends") != -1;
	}

	private static void detectAvatarPage(String url)
	{
		avatarsPending = url.indexOf("avatars") != -1;
	}

	// draws one friend entry of the list

	private static void paintFriendEntry(Graphics g, Widget view, boolean draw)
	{
		// Lays out one entry of the friends list: avatar, truncated login and name. Entries are at
		// least 40 pixels tall and follow the same scroll-to-focus and off-screen rules as
		// messages.
		MenuScreen s = currentScreen;

		if (currentScreen.isSubmenu)
		{
			s = screens[screenHistory[1]];
		}

		if (view.selected != view.wasSelected)
		{
			view.dirty = true;
		}

		boolean clear = view.dirty && draw;

		setFont(1);

		int x = cursorX + 5;
		int y = cursorY - s.scrollOffset;

		// With one line and the default metrics the height is 10 + 5 + 5 + 9 + 10 = 39, padded to
		// 40.
		int height = lineHeights[1] + lineSpacings[1] + 5 + view.lineCount * lineHeights[0] + (view.lineCount - 1) * lineSpacings[0] + 10;
		int offset = 40 - height;

		if (offset > 0)
		{
			height += offset;
		}

		// highlight current cell
		if (!view.selected)
		{
			if (clear)
			{
				g.setClip(0, y, screenWidth - scrollBarWidth, height);

				g.setColor(0x449eff);

				g.fillRect(0, y, screenWidth - scrollBarWidth, height);
			}
		}
		else
		{
			if (clear)
			{
				g.setClip(0, y, screenWidth - scrollBarWidth, height);

				g.setColor(0x0974e7);

				g.fillRect(0, y, screenWidth - scrollBarWidth, height);
			}

			while (followFocus && cursorY - s.scrollOffset < topLimit)
			{
				s.scrollOffset--;
			}

			while (followFocus && cursorY - s.scrollOffset + height > viewBottom - bottomBarHeight)
			{
				s.scrollOffset++;
			}
		}

		// check visibility
		if ((cursorY - s.scrollOffset + height < topLimit) || (cursorY - s.scrollOffset > viewBottom - bottomBarHeight))
		{
			// update y position
			cursorY += height + 1;
			return;
		}

		// avatar
		cursorY += 5;
		y = cursorY - s.scrollOffset;

		if (clear)
		{
			g.setClip(x - 1, y - 1, 32, 32);

			if (view.avatarId != -1)
			{
				g.drawImage(getSmallAvatar(view.avatarId), x, y, 0);

				g.setColor(0xffffff);
				g.drawRect(x - 1, y - 1, 31, 31);
			}
		}

		cursorX += 32 + 2;
		x = cursorX + 5;

		if (clear)
		{
			setFontState(1, 20);

			int width = screenWidth - 5 - 10 - 30 - 4;
			drawString(g, truncateText(view.login, width), x, y);

			// Moves down to the second line, centring both lines in the 30-pixel avatar height.
			y += lineHeights[currentFont] + (30 - lineHeights[currentFont] - lineHeights[0]) / 2;

			setFontState(0, 24);

			drawString(g, view.text, x + 1, y + 2);
		}

		cursorY += 32 + 3;
		cursorX -= 32 + 2;

		// simple divider
		if (clear && view.hasSeparator)
		{
			int fh = cursorY - s.scrollOffset;

			g.setClip(0, fh, screenWidth - scrollBarWidth, 1);
			g.setColor(0xa2cfff);
			g.fillRect(0, fh, screenWidth - scrollBarWidth, 1);
		}

		// update y position for the next item in the list
		cursorY++;
	}

	/**
	 * Draws the friends' markers and name labels on the map, the selected friend last.
	 */
	private static void paintFriendLabels(Graphics gra)
	{
		// Draws a marker from images[34] and a login label for each friend with a known position;
		// the selected friend is drawn last so its label lies on top. The sheet has four frames:
		// other user, selected other user, own user, and own user selected.
		int dx = images[34].getWidth() / 4;
		int dy = images[34].getHeight();
		int spacing = dx / 6;

		// The extra pass at i == friendCount draws the selected friend, who is skipped at its own
		// index.
		for (int i = 0; i < friendCount + 1; i++)
		{
			int n = i;

			if (selectedFriendIndex == i)
			{
				continue;
			}

			if (i == friendCount)
			{
				n = selectedFriendIndex;
			}

			if (n == -1 || friendXs[n] <= 0 || friendYs[n] <= 0)
			{
				continue;
			}

			// xx and yy are the marker's top-left corner; x1 and y1 put the label half a marker to
			// the right and half a marker up.
			int xx = (scaleDown(friendXs[n]) - viewX - (dx >> 1)) + centerOffsetX;
			int yy = (scaleDown(friendYs[n]) - viewY - (dy >> 1)) + centerOffsetY;

			int x1 = scaleDown(friendXs[n]) - viewX - (dx >> 1) + dx/2 + centerOffsetX;
			int y1 = scaleDown(friendYs[n]) - viewY - (dy >> 1) - dy/2 + centerOffsetY;

			// check visibility
			if (xx + dx/2 < 0 || yy + dy/2 < topLimit || xx - dx/2 > screenWidth || yy - dy/2 > viewBottom - bottomBarHeight)
			{
				// Markers with their centre outside the content area are skipped.
				continue;
			}

			// move the label when it overlaps another friend's label
			for (int j = selectedFriendIndex == n ? 0 : i + 1; j < (selectedFriendIndex == n ? i : friendCount); j++)
			{
				// A label within spacing pixels of a later friend's label, or of any other label
				// in the selected friend's case, moves to just above that label.
				if (selectedFriendIndex == j)
				{
					continue;
				}

				int xx2 = (scaleDown(friendXs[j]) - viewX - (dx >> 1)) + centerOffsetX + dx/2;
				int yy2 = (scaleDown(friendYs[j]) - viewY - (dy >> 1)) + centerOffsetY - dy/2;

				if (xx2 - x1 < spacing && xx2 - x1 > -spacing && yy2 - y1 < spacing && yy2 - y1 > -spacing)
				{
					x1 = xx2;
					y1 = yy2 - lineHeights[0] - 6 + 1;
				}
			}

			// draw the friend label
			setFontState(0, 21);

			int width = stringWidth(friendLogins[n]) + 9;

			gra.setClip(x1 - 3, y1 - 3, width, lineHeights[0] + 6 - 1);

			gra.setColor(0xc5ff00);
			gra.fillRect(x1 - 3, y1 - 3, width, lineHeights[0] + 6 - 1);

			drawString(gra, friendLogins[n], x1, y1);

			// draw the person icon
			int frame = 0;

			// Frame 2 is the own marker, and selection adds 1 to either frame.
			if (n == myFriendIndex)
			{
				frame = 2;
			}

			if (n == selectedFriendIndex)			{
				frame++;
			}

			gra.setClip(xx, yy, dx, dy);
			gra.drawImage(images[34], xx - frame * dx, yy, 0);
		}
	}

	/**
	 * Replaces all per-user arrays with empty ones for count users and marks friends as not yet
	 * loaded. It then reloads the avatar cache index, so cached avatars can be found again.
	 */
	private static void allocateFriends(int count)
	{
		friendXs = new int[count];
		friendYs = new int[count];
		friendLogins = new String[count];
		friendNames = new String[count];
		friendStatusTexts = new String[count];
		friendStatusLines = new int[count];
		friendStatusTimes = new String[count];
		avatarKeys = new String[count];
		smallAvatars = new Image[count];
		largeAvatars = new Image[count];
		avatarReady = new boolean[count];

		friendCount = 0;
		friendsLoading = true;
		friendsLoaded = false;

		screens[39].scrollX = 0;

		loadStoredAvatars();

		System.gc();
	}

    /**
     * Reads the avatar cache index from record 3 of the store, or saves an empty one when it is
     * missing. It then keeps MainCanvas.nextRecordIndex above every avatar record id.
     */
    private static void loadStoredAvatars() {
		if (avatarRecordIds == null) {
			avatarRecordIds = new int[MAX_AVATARS];
		}
		if (avatarNames == null) {
			avatarNames = new String[MAX_AVATARS];
		}

		for (int i = 0; i < MAX_AVATARS; i++) {
			avatarRecordIds[i] = -1;
		}

		final byte arr[];

		synchronized (MainCanvas.saveLock) {
			if ((arr = MainCanvas.loadRecord("vstrecher.rms", 3)) == null) {
				// There are no stored avatars => lastStoredAvatar = -1
				MainCanvas.saveRecord("vstrecher.rms", 3,
						makeStoredAvatarsArray());

				lastStoredAvatar = -1;
			} else {
				readStoredAvatarsArray(arr);
				for (int i = 0; i < MAX_AVATARS; i++) {
					if (avatarRecordIds[i] != -1) {
						lastStoredAvatar = i;
					}
				}
				// All slots are taken: start overwriting from a pseudo-random slot.
				if (lastStoredAvatar == MAX_AVATARS - 1) {
					// With all 32 entries used, writing resumes after an entry picked from the
					// clock; the sign fix keeps it in 0 to 31.
					lastStoredAvatar = ( ( (int) System.currentTimeMillis() ) / 100 ) % MAX_AVATARS;
					if (lastStoredAvatar < 0)
						lastStoredAvatar = -lastStoredAvatar;
				}
			}
		}
		int a = maxStoredAvatarRecord() + 1;
		if (a > MainCanvas.nextRecordIndex) {
			MainCanvas.nextRecordIndex = a;
		}
	}

	private static int maxStoredAvatarRecord() {
		if (avatarRecordIds == null)
			return MainCanvas.nextRecordIndex;

		int max = -1;
		for (int i = 0; i < MAX_AVATARS; i++) {
			if (max < avatarRecordIds[i]) {
				max = avatarRecordIds[i];
			}
		}
		return max;
	}

	/**
	 * Packs the avatar index into 43 bytes per entry: up to 42 bytes of UTF-8 name, zero-padded,
	 * then the record id in one byte.
	 */
	private static byte[] makeStoredAvatarsArray() {
		final byte rec[] = new byte[43 * MAX_AVATARS];
		try {
			int i, j;
			byte temp[];
			for (i = 0; i < MAX_AVATARS; i++) {
				if (avatarNames[i] != null) {
					temp = avatarNames[i].getBytes("UTF-8");

					for (j = 0; j < 42 && j < temp.length; j++) {
						rec[i * 43 + j] = temp[j];
					}
				}

				// The record id is kept in a single byte, as readStoredAvatarsArray expects.
				rec[i * 43 + 42] = (byte) avatarRecordIds[i];
			}
		} catch (Exception e) {
		}
		System.gc();
		return rec;
	}

	/**
	 * Reverse of makeStoredAvatarsArray. A name starting with a zero byte is an empty entry;
	 * otherwise the name runs up to the first zero byte.
	 */
	private static void readStoredAvatarsArray(byte record[]) {
		try {
			for (int i = 0; i < MAX_AVATARS; i++) {
				byte[] temp = new byte[42];

				int j;
				for (j = 0; j < 42 && j < temp.length; j++) {
					temp[j] = record[i * 43 + j];
				}
				if (temp[0] == 0) {
					avatarNames[i] = null;
				} else {
					// the name ends at the first zero byte of its 42
					for (j = 0; j < 42 && temp[j] != 0; j++);
					avatarNames[i] = new String(temp, 0, j, "UTF-8");
				}

				avatarRecordIds[i] = record[i * 43 + 42];
			}
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Returns the friend within 13 pixels of the marker's point on the map, the closest one if
	 * several, or -1. Distances are squared, and friends more than 32767 pixels away on an axis
	 * are skipped before squaring.
	 */
	private static int findNearestUserToSelf() {
		int pos = -1;
		int distance;
		int dist = USER_SEARCH_DISTANCE;
		int frx, fry;
		int a1, a2;

		for (int i = 0; i < friendCount; i++) {
			if (friendXs[i] > 0 && friendYs[i] > 0) {
				frx = scaleDown( friendXs[i] );
				fry = scaleDown( friendYs[i] );
				// a1 and a2 are the marker's offset from the screen centre, 0 while it stays
				// centred.
				a1 = markerX - centerOffsetX;
				a2 = markerY - centerOffsetY;
				if ((viewX - frx) > 32767 || (viewX - frx) < -32767
						|| (viewY - fry) > 32767 || (viewY - fry) < -32767) {
					// Имеем ошибку переполнения.
				} else {
					// Вычисляем квадрат расстояния до юзера.
					distance = (viewX - frx + a1)
							* (viewX - frx + a1) + (viewY - fry + a2)
							* (viewY - fry + a2);
					// Ищем ближайшего друга.
					if (distance < dist) {
						dist = distance;
						pos = i;
					}
				}
			}
		}
		return pos;
	}

	/**
	 * Ищет следующего юзера по расстоянию от себя относительно расстояния до точки
	 * (targetX, targetY). Если никого нет, возвращает ближайшего юзера либо -1.
	 *
	 * @param leftOrRight false - ищет юзера ближе этого расстояния,
	 *                    true - дальше этого расстояния.
	 */
	private static int findNearestUserInDirection(boolean leftOrRight) {
		int dir;

		// Traced: with the target at squared distance 400 from the own position and friends at 100
		// and 900, false (dir 1) picks the friend at 100, the nearest one that is closer, and true
		// picks the one at 900.
		if (!leftOrRight) {
			dir = 1;
		} else {
			dir = 0;
		}

		// Distances are measured from the own position, not from the view.
		final int selfX = scaleDown( userPosX );
		final int selfY = scaleDown( userPosY );

		int selfDist;

		if (((targetX - selfX) > 32767)
				|| ((targetX - selfX) < -32767)
				|| ((targetY - selfY) > 32767)
				|| ((targetY - selfY) < -32767)) {
			// Имеем ошибку переполнения.
			selfDist = Integer.MAX_VALUE;
		} else {
			// Вычисляем квадрат расстояния до точки (targetX, targetY).
			selfDist = (targetX - selfX)
					* (targetX - selfX) + (targetY - selfY)
					* (targetY - selfY);
		}

		int dx, dy;
		int pos = -1;
		int distance;
		int dist = Integer.MAX_VALUE;

		for (int i = 0; i < friendCount; i++) {
			if (friendXs[i] > 0 && friendYs[i] > 0) {
				int frx = scaleDown( friendXs[i] );
				int fry = scaleDown( friendYs[i] );

				// Считаем разность x-ов и y-ков.
				dx = selfX - frx;
				dy = selfY - fry;

				if ((dx > 32767) || (dx < -32767) || (dy > 32767)
						|| (dy < -32767)) {
					// Имеем ошибку переполнения.
				} else {
					// Вычисляем квадрат расстояния до юзера.
					distance = (dx * dx)
							+ (dy * dy);
					// Only friends strictly on the requested side count; a friend at exactly the
					// target distance gives 0 and is skipped.
					distance = dir != 0 ? selfDist - distance : distance - selfDist;

					// Ищем ближайшего друга.
					if ((distance > 0)
							&& (distance < dist)) {
						dist = distance;
						pos = i;
					}
				}
			}
		}

		if (pos == -1) {
			// Не осталось никого. Ищем ближайшего.
			pos = findNearestUser();
		}
		return pos;
	}

	/**
	 * Friend closest to the view centre, or -1 when none has a known position.
	 */
	private static int findNearestUser() {
		int pos = -1;
		int distance;
		int dist = Integer.MAX_VALUE;
		int frx, fry;

		for (int i = 0; i < friendCount; i++) {
			if (friendXs[i] > 0 && friendYs[i] > 0) {
				frx = scaleDown( friendXs[i] );
				fry = scaleDown( friendYs[i] );

				if ((viewX - frx) > 32767 || (viewX - frx) < -32767
						|| (viewY - fry) > 32767 || (viewY - fry) < -32767) {
					// Имеем ошибку переполнения.
				} else {
					// Вычисляем квадрат расстояния до юзера.
					distance = (viewX - frx)
							* (viewX - frx) + (viewY - fry)
							* (viewY - fry);
					// Ищем ближайшего друга.
					if (distance < dist) {
						dist = distance;
						pos = i;
					}
				}
			}
		}
		return pos;
	}

	/**
	 * addOrUpdateUser also sets userPosX and userPosY from the own entry, so the URL carries the
	 * position just passed in.
	 */
	private static void requestLocationUpdate(int x, int y) {
		addOrUpdateUser( login, null, x, y, null, null );
		enqueueRequest("http://meetup.example/mobile/updateLocation?login=" + MainCanvas.urlEncode(login) +
				"&password=" + MainCanvas.urlEncode(password) +
				"&position_x=" + userPosX + "&position_y=" + userPosY +
				"&scale=" + 20, true);
	}

	/**
	 * Logins compare without regard to case.
	 */
	private static int indexOfUser(String login) {
		for (int i = 0; i < friendCount; i++) {
			if (friendLogins[i] != null
					&& friendLogins[i].toLowerCase().equals(login.toLowerCase())) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Adds the login as a new user or updates the existing one; a null name, a null status or -1
	 * coordinates leave the stored value unchanged. The status is wrapped to the list width before
	 * it is stored. On every call the own entry is found again, and its known coordinates become
	 * userPosX and userPosY.
	 */
	private static int addOrUpdateUser(String login, String name,
			int x, int y, String statusText, String statusTime) {

		if (login == null) {
			return -1;
		}
		int pos = indexOfUser(login);
		if (pos == -1) {
			// Username not found. Add a new user.
			pos = friendCount++;
		}

		int widthh = screenWidth - scrollBarWidth - 10 - 30 - 4;
		setFont(0);
		statusText = wrapText(statusText, widthh);

		friendLogins[pos] = login;
		if (name != null) {
			friendNames[pos] = name;
		}
		if (x != -1) {
			friendXs[pos] = x;
		}
		if (y != -1) {
			friendYs[pos] = y;
		}
		if (statusText != null) {
			friendStatusTexts[pos] = statusText;
		}
		if (statusText != null) {
			friendStatusLines[pos] = countLines(statusText);
		}
		if (statusTime != null) {
			friendStatusTimes[pos] = statusTime;
		}

		// Find the own user and take the own position from it.
		myFriendIndex = -1;
		for (int i = 0; i < friendCount; i++) {
			if (friendLogins[i] != null
					&& friendLogins[i].toLowerCase().equals(Game.login.toLowerCase())) {
				if (friendXs[i] != -1) {
					userPosX = friendXs[i];
				}
				if (friendYs[i] != -1) {
					userPosY = friendYs[i];
				}
				myFriendIndex = i;
			}
		}

		return pos;
	}

	/**
	 * The avatar URL uses the avatar key and a square pixel size, 60 for the map and 30 for lists.
	 */
	private static String buildAvatarUrl(int pos, int size) {
		return "http://meetup.example/uploads/avatars/" + avatarKeys[pos] + "_" +
				size + "x" + size + ".png";
	}

	/**
	 * Adds an unknown login as a user. A changed avatar key drops both cached images so that they
	 * are fetched again.
	 */
	private static int setUserAvatar(String login, String avatar) {
		int pos = indexOfUser(login);

		if (pos == -1) {
			// Username not found. Add a new user.
			pos = friendCount++;
			friendLogins[pos] = login;
		}

		if (!avatar.equals(avatarKeys[pos])) {
			avatarKeys[pos] = avatar;
			largeAvatars[pos] = null;
			smallAvatars[pos] = null;
		}
		return pos;
	}

	/**
	 * Returns image for map.
	 */
	private static Image getLargeAvatar(int pos) {

		// Returns the 60-pixel avatar for user pos. An empty key gives images[15]. Otherwise the
		// placeholder images[25] is stored first, the store is searched for a saved copy named key
		// plus "60", and if none decodes the download is queued; later calls return the
		// placeholder until the reply replaces it.
		if (largeAvatars[pos] == null) {
			// large avatar not found
			if ("".equals( avatarKeys[pos] )) {
				return images[15];
			} else {
				largeAvatars[pos] = images[25];

				// load the image from RMS
				for (int j = 0; j < MAX_AVATARS; j++) {
					if (avatarNames[j] != null &&
							avatarNames[j]
							.equals( avatarKeys[pos] + ""
									+ 60 )) {
						final int k = avatarRecordIds[j];
						synchronized (MainCanvas.saveLock) {
							try {
								final byte arr[] = MainCanvas.loadRecord(
										"vstrecher.rms", k);
								largeAvatars[pos] = Image
										.createImage( arr, 0, arr.length );
								return largeAvatars[pos];
							} catch (Exception e) {
							}
						}
					}
				}
				enqueueRequest(buildAvatarUrl(pos, 60), false);
			}
		}

		return largeAvatars[pos];
	}

	/*
	 * Returns image for lists.
	 */
	private static Image getSmallAvatar(int pos) {

		// Same as getLargeAvatar for the 30-pixel size, with images[37] for users without an
		// avatar and images[9] as the placeholder.
		if (smallAvatars[pos] == null) {
			// small avatar not found
			if ("".equals( avatarKeys[pos] )) {
				return images[37];
			} else {
				smallAvatars[pos] = images[9];
				// load the image from RMS
				for (int j = 0; j < MAX_AVATARS; j++) {
					if (avatarNames[j] != null &&
							avatarNames[j]
							.equals( avatarKeys[pos] + ""
									+ 30 )) {
						final int k = avatarRecordIds[j];
						synchronized (MainCanvas.saveLock) {
							try {
								final byte arr[] = MainCanvas.loadRecord(
										"vstrecher.rms", k);
								smallAvatars[pos] = Image
										.createImage( arr, 0, arr.length );
								return smallAvatars[pos];
							} catch (Exception e) {
							}
						}
					}
				}
				enqueueRequest(buildAvatarUrl(pos, 30), false);
			}
		}

		return smallAvatars[pos];
	}

	/**
	 * The own user is visible; others are visible once a friends list reply has marked them.
	 */
	private static boolean isUserVisible(String user) {
		final int pos = indexOfUser( user );

		if (myFriendIndex == pos) {
			return true;
		}
		return avatarReady[pos];
	}

	private static void clearSmallAvatars() {
		// Clearing small images.
		for (int i = 0; i < smallAvatars.length; i++) {
			smallAvatars[i] = null;
		}
		System.gc();
	}

	/**
	 * Clears all "Loading..." avatar slots.
	 */
	private static void clearPlaceholderAvatars() {
		// Resetting placeholders to null makes the next draw search the store and queue the
		// download again; update runs this every 200 frames.
		for (int i = 0; i < friendCount; i++) {
			if (smallAvatars[i] == images[9]) {
				smallAvatars[i] = null;
			}
			if (largeAvatars[i] == images[25]) {
				largeAvatars[i] = null;
			}
		}
	}

	/**
	 * Fills screen 39 from a friends JSON reply. With clearFriendsList true (friend requests) the
	 * list restarts at 0 and each entry gets accept and refuse buttons; with false (friends)
	 * entries are appended after whatever is already there. Screen 51's reply therefore puts
	 * requests first, and screen 40's reply adds friends after them.
	 */
	private static void loadFriendList(String friends, boolean clearFriendsList)
			throws Exception {
		JSONArray friendsJsonArray = new JSONArray(friends);

		// Screen 39 holds the friends list.
		final Widget[] friendWidgets = screens[39].items;
		// Requests start the list at 0; friends continue after the existing rows.
		int j = 0;
		if (!clearFriendsList) {
			j = screens[39].itemCount;
		}
		Widget widget;

		JSONObject friendJsonObj;
		String login;
		String name;
		String avatar;
		String s;

		int size = friendsJsonArray.length();
		for (int i = 0; i < size; i++) {
			friendJsonObj = friendsJsonArray.getJSONObject( i );
			login = friendJsonObj.getString( "login" );
			name = friendJsonObj.getString( "name" );
			avatar = friendJsonObj.getString( "avatar_url" );

			addOrUpdateUser( login, name, -1, -1, null, null );
			final int userIndex = setUserAvatar( login, avatar );
			// Users from either list count as friends for isUserVisible.
			avatarReady[userIndex] = true;

			final int widthh = screenWidth - 5 - 10 - 30 - 4;
			widget = friendWidgets[j++] = new Widget(39);
			widget.type = 12;
			widget.login = login;
			setFont(0);
			s = truncateText( name, widthh );
			widget.text = s;
			widget.avatarId = userIndex;

			// Request entries lose their own separator, because the button pair below draws one.
			if (clearFriendsList) {
				friendWidgets[j - 1].hasSeparator = false;
				widget = friendWidgets[j++] = new Widget(39);
				widget.type = 15;
				widget.textId = 144;
				widget.hasSeparator = true;
				widget = friendWidgets[j++] = new Widget(39);
				widget.type = 16;
				widget.textId = 145;
				widget.hasSeparator = true;

				// Each request sets the count to the full reply size, so after the loop it equals
				// the number of requests.
				friendRequestCount = size;
				screens[0].items[5].text =
						strings[25] + " ("
								+ friendRequestCount + ")";
			}
		}

		screens[39].itemCount = j;
		// The empty label appears only when the friends list adds nothing and no requests came
		// before.
		if (!clearFriendsList
				&& screens[39].itemCount == 0) {
			// Empty list: show a single informational label.
			widget = friendWidgets[0] = new Widget(39);
			widget.type = 4;
			widget.enabled = false;
			setFont( 1 );
			int widthh = screenWidth - 24;
			s = wrapText( strings[168], widthh );
			widget.text = s;
			widget.lineCount = countLines(s);
			screens[39].itemCount++;
		}
	}

	/**
	 * Updates position, status and avatar for each user in a friends position reply, adding
	 * unknown users; the login is stored as the name as well.
	 */
	private static void updateUsersFromJson(String jsonString) throws Exception {
		JSONArray friendsList = new JSONArray(jsonString);
		JSONObject friend;
		String login;
		String name;
		String avatarKey;

		int size = friendsList.length();
		for (int i = 0; i < size; i++) {
			friend = friendsList.getJSONObject( i );
			login = friend.getString( "login" );
			name = friend.getString( "login" );
			avatarKey = friend.getString( "avatar_url" );

			addOrUpdateUser( login, name, friend.getInt( "position_x" ),
					friend.getInt( "position_y" ),
					friend.getString( "status" ),
					friend.getString( "status_update_time" ) );
			setUserAvatar( login, avatarKey );
		}
	}

	/**
	 * Appends the places from the reply as commands that return to the status form with placeId
	 * set. The first place overwrites the loading label at index 4, and with no places itemCount 4
	 * hides that label.
	 */
	private static void loadPlaces(String json) throws Exception {
		JSONArray places = new JSONArray(json);
		JSONObject place;
		int placeId;
		String s;

		// Screen 24 holds the places list; its first 4 widgets are fixed.
		final Widget widgetList[] = screens[24].items;
		int j = 4;
		Widget widget;

		int size = places.length();
		for (int i = 0; i < size; i++) {
			place = places.getJSONObject( i );
			placeId = place.getInt( "place_id" );
			s = place.getString( "place_name" );
			// These fields are read, and any missing one raises an exception, but their values are
			// not kept.
			place.getString( "place_description" );
			place.getString( "address" );
			place.getInt( "place_x" );
			place.getInt( "place_y" );

			widget = widgetList[i + j] = new Widget(24);
			widget.type = 0;
			widget.text = s;
			widget.placeId = placeId;
			widget.targetScreen = 1;

		}
		screens[24].itemCount = j + size;
	}

	/**
	 * Returns -1 for null, the text "null" or anything that does not parse, so callers can try the
	 * next property.
	 */
	private static int parseHex(String a) {
		if (a == null || "null".equals( a )) {
			return -1;
		}
		try {
			return Integer.parseInt( a, 16 );
		} catch (Exception e) {
			return -1;
		}
	}

	private static int parseIntSafe(String a) {
		if (a == null || "null".equals( a )) {
			return -1;
		}
		try {
			return Integer.parseInt( a );
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Groups neighbouring cell ids together by dropping the last digit.
	 */
	private static int toCellGroup(int cellid) {
		// Drops the last decimal digit; 12345 becomes 1234, and -1 stays -1.
		if (cellid == -1)
			return -1;
		int a = cellid / 10;
		return a;
	}

	/**
	 * Reads the cell id from a chain of vendor-specific system properties, the first read as
	 * hexadecimal and the rest as decimal, and stops at the first one that parses. Sets
	 * cellIdChanged by comparing the raw value with the previous call, then returns the grouped id
	 * as text, or "-1" when nothing was found.
	 */
	private static String getCellId() {
		String a;
		int cellId = -1;

		cellId = parseHex( System.getProperty( "com.sonyericsson.net.cellid" ) );
		if (cellId == -1)
			cellId = parseIntSafe( System.getProperty( "com.nokia.mid.cellid" ) );
		if (cellId == -1) {
			a = System.getProperty( "Cell-ID" );
			cellId = parseIntSafe( a );
		}
		if (cellId == -1) {
			a = System.getProperty( "CellID" );
			cellId = parseIntSafe( a );
		}
		if (cellId == -1) {
			a = System.getProperty( "phone.cid" );
			cellId = parseIntSafe( a );
		}
		if (cellId == -1) {
			a = System.getProperty( "CELLID" );
			cellId = parseIntSafe( a );
		}

		if (lastCellId != cellId) {
			cellIdChanged = true;
		} else {
			cellIdChanged = false;
		}

		lastCellId = cellId;

		// Samples of one tower are not always equal, so the last digit is dropped.
		cellId = toCellGroup( cellId );
		return "" + cellId;
	}

	/**
	 * Reads the location area code the same way, first property in hexadecimal and the rest in
	 * decimal; returns "-1" when none is found.
	 */
	private static String getLac() {
		int result = -1;
		result = parseHex( System.getProperty( "com.sonyericsson.net.lac" ) );
		if (result == -1)
			result = parseIntSafe( System.getProperty( "com.nokia.mid.lac" ) );
		if (result == -1)
			result = parseIntSafe( System.getProperty( "LAC" ) );
		if (result == -1)
			result = parseIntSafe( System.getProperty( "lac" ) );
		if (result == -1)
			result = parseIntSafe( System.getProperty( "LocAreaCode" ) );
		if (result == -1)
			result = parseIntSafe( System.getProperty( "phone.lac" ) );

		return "" + result;
	}

	/**
	 * Takes the network code from vendor properties, cutting any text from " (" on; as a last
	 * resort it uses characters 3 and 4 of an IMSI property. Returns "-1" when nothing is found.
	 */
	private static String getMnc() {
		String mnc = System.getProperty("com.sonyericsson.net.cmnc");
		if (mnc == null) {
			mnc = System.getProperty("com.nokia.mid.networkid");
			if (mnc != null && mnc.indexOf(" (") != -1) {
				mnc = mnc.substring(0, mnc.indexOf(" ("));
			}

			if (mnc == null) {
				mnc = System.getProperty("com.nokia.mid.mnc");
				if (mnc != null && mnc.indexOf(" (") != -1) {
					mnc = mnc.substring(0, mnc.indexOf(" ("));
				}

				if (mnc == null) {
					mnc = System.getProperty( "MNC" );
					if (mnc == null) {
						mnc = System.getProperty( "phone.mnc" );
						if (mnc == null) {
							// The MNC follows the 3-digit MCC in the IMSI.
							mnc = System.getProperty( "IMSI" );
							if (mnc != null) {
								mnc = mnc.substring( 3, 5 );
							}

							if (mnc == null) {
								mnc = System.getProperty("com.nokia.mid.imsi");
								if (mnc != null) {
									mnc = mnc.substring( 3, 5 );
								}
							}

							if (mnc == null) {
								mnc = System.getProperty( "phone.imsi" );
								if (mnc != null) {
									mnc = mnc.substring( 3, 5 );
								}

								if (mnc == null) {
									mnc = "-1";
								}
							}
						}
					}
				}
			}
		}
		return mnc;
	}

	/**
	 * Takes the country code from vendor properties, or the first three characters of an IMSI
	 * property; returns "-1" when nothing is found.
	 */
	private static String getMcc() {
		String mcc = System.getProperty("com.sonyericsson.net.cmcc");
		if (mcc == null) {
			mcc = System.getProperty("com.nokia.mid.countrycode");

			if (mcc == null) {
				mcc = System.getProperty("com.nokia.mid.mcc");

				if (mcc == null) {
					mcc = System.getProperty( "MCC" );
					if (mcc == null) {
						mcc = System.getProperty( "phone.mcc" );
						if (mcc == null) {
							// The MCC is the first 3 digits of the IMSI.
							mcc = System.getProperty( "IMSI" );
							if (mcc != null) {
								mcc = mcc.substring( 0, 3 );
							}

							if (mcc == null) {
								mcc = System.getProperty("com.nokia.mid.imsi");
								if (mcc != null) {
									mcc = mcc.substring( 0, 3 );
								}
							}

							if (mcc == null) {
								mcc = System.getProperty( "phone.imsi" );
								if (mcc != null) {
									mcc = mcc.substring( 0, 3 );
								}

								if (mcc == null) {
									mcc = "-1";
								}
							}
						}
					}
				}
			}
		}
		return mcc;
	}

    /**
	 * Builds a part of request string for server to process client's
	 * cellid backbone information, with parameter names.
	 */
	private static String buildLocationParams() {
		// Builds the query part with cell id, area, network and country codes, each left out when
		// unknown. Records in cellIdReceived whether a cell id was found.
		String cellid = getCellId();
		String lac = getLac();
		String mcc = getMcc();
		String mnc = getMnc();

		String result = "";
		if (!"-1".equals(cellid)) {
			result += "&cellid=" + MainCanvas.urlEncode(cellid);
			cellIdReceived = true;
		} else
			cellIdReceived = false;
		if (!"-1".equals(lac)) {
			result += "&lac=" + MainCanvas.urlEncode(lac);
		}
		if (!"-1".equals(mnc)) {
			result += "&mnc=" + MainCanvas.urlEncode(mnc);
		}
		if (!"-1".equals(mcc)) {
			result += "&mcc=" + MainCanvas.urlEncode(mcc);
		}
		return result;
	}

    // Sends the current position to the server at most once every 30 seconds.
    public static void sendLocationUpdate()
    {
        // Runs each tick while running. Besides sending, it updates the location status text of
        // the about screen, and it sends only when a cell id was read, it changed since the last
        // read, and no GPS position has been received.
        if (loggedIn && cellIdEnabled && System.currentTimeMillis() - lastLocationUpdate > 30000L)
        {
            if (login == null || password == null || "".equals(login) || "".equals(password))
                return;
            lastLocationUpdate = System.currentTimeMillis();
            String url = (new StringBuffer()).append("http://locator.example/mobile/updateLocation?login=").append(MainCanvas.urlEncode(login)).append("&password=").append(MainCanvas.urlEncode(password)).append("").append(buildLocationParams()).append("&scale=").append(20).toString();
            // Status strings 98 to 101 cover the four combinations of a pending update and a
            // received cell id.
            if (cellIdNeedsUpdate && cellIdReceived)
                setStatusCode(100);
            else
            if (cellIdNeedsUpdate)
                setStatusCode(98);
            else
            if (cellIdReceived)
                setStatusCode(99);
            else
                setStatusCode(101);
            if (cellIdReceived && cellIdChanged && !gpsReceived)
                enqueueRequest(url, false);
        }
    }

    /**
     * itemId remembers the string shown, so repeated calls with the same id skip rewrapping.
     */
    private static void setStatusCode(int stringId)
    {
        if (screens[36].items[5].itemId == stringId)
            return;
        setFont(1);
        int width = (screenWidth - scrollBarWidth) - 24;
        screens[36].items[5].text = wrapText(strings[stringId], width);
        screens[36].items[5].lineCount = countLines(screens[36].items[5].text);
        screens[36].items[5].itemId = stringId;
    }

    /**
     * Runs at loading step 18, before the first request can be queued.
     */
    private static void initState()
    {
        requestQueue = new String[64];
        if (downloadBuffer == null)
            downloadBuffer = new byte[65536];
        if (fetcher == null)
            fetcher = new HttpFetcher();
        retryUrls = new String[10];
        retryCounts = new int[10];
    }

    /**
     * Starts the head request unless it is the one already running; it is removed only once
     * startRequest accepts it, so a busy fetcher leaves it waiting.
     */
    private static void processQueueHead()
    {
        if (requestQueue[0] != null && requestQueue[0] != "" && !requestQueue[0].equals(HttpFetcher.url) && startRequest(requestQueue[0]))
            removeQueueHead();
    }

    // Counts attempts per URL; returns false once a URL has been tried more than three times.
    private static boolean checkRetryLimit(String url)
    {
        for(int j = 0;j < 10;j++)
            if (url.equals(retryUrls[j]))
            {
                // Traced: each failure of the same URL increments its count, so it is retried
                // after failures 1 to 3, and the 4th failure returns false and frees the entry.
                retryCounts[j]++;
                if (retryCounts[j] > 3)
                {
                    retryUrls[j] = null;
                    retryCounts[j] = 0;
                    return false;
                } else
                {
                    return true;
                }
            }

        for(int k = 0;k < 10;k++)
            if (retryUrls[k] == null)
            {
                retryUrls[k] = url;
                retryCounts[k] = 1;
                return true;
            }

        // With all 10 entries in use, entry 0 is overwritten.
        retryUrls[0] = url;
        retryCounts[0] = 1;
        return true;
    }

    private static void removeQueueHead()
    {
        for(int i = 0;i < 63;i++)
            requestQueue[i] = requestQueue[i + 1];

        requestQueue[63] = null;
    }

    private static void clearQueue()
    {
        for(int i = 0;i < 64;i++)
            requestQueue[i] = null;
    }

    private static void removeMatching(String part)
    {
        // Drops every queued URL containing part and shifts the rest up to close the gap.
        for(int i = 0;i < 64;i++)
            if (requestQueue[i] != null && requestQueue[i].indexOf(part) != -1)
            {
                for(int j = i;j < 63;j++)
                    requestQueue[j] = requestQueue[j + 1];

                requestQueue[63] = null;
            }
    }

    /**
     * Returns false while a finished reply is still unhandled or the fetcher is busy, so the
     * caller keeps the URL queued. While stopRequests is set it returns true without sending,
     * which drops the URL. Otherwise it records what kind of request runs, resets the download
     * state and starts the fetcher on a new thread.
     */
    private static boolean startRequest(String url)
    {
        if (downloadDone && !replyHandled)
            return false;
        if (HttpFetcher.busy)
            return false;
        if (stopRequests)
            return true;
        setTileLoading(url);
        detectFriendsPage(url);
        detectAvatarPage(url);
        HttpFetcher.url = url;
        downloadDone = false;
        replyHandled = false;
        downloadLength = 0;
        HttpFetcher.busy = true;
        HttpFetcher.cancelled = false;
        (new Thread(fetcher)).start();
        return true;
    }

    /**
     * Replaces known connection error codes with readable strings; any other message is returned
     * as it is.
     */
    private static String mapErrorMessage(String message)
    {
        if (message.indexOf("-5120") != -1)
            return strings[126];
        if (message.indexOf("-34") != -1)
            return strings[106];
        if (message.indexOf("-3") != -1)
            return strings[106];
        if (message.indexOf("TCP Open") != -1)
            return strings[106];
        else
            return message;
    }

    /**
     * Handles a failed request. The URL is requeued at the front unless its error code is in the
     * list or checkRetryLimit refuses it. A failed tile shows only a short message, while any
     * other failure opens screen 31 with the error, and back leads to the login form, the
     * registration form or two screens back, depending on where the request came from.
     */
    public static void showError(String message)
    {
        // Connection errors -5120, -34 and -3 are not retried.
        boolean retry = true;
        if (message.indexOf("-5120") != -1)
            retry = false;
        else
        if (message.indexOf("-34") != -1)
            retry = false;
        else
        if (message.indexOf("-3") != -1)
            retry = false;
        // HttpFetcher.url is cleared before requeueing, because enqueueRequest ignores the URL
        // that is currently running.
        if (retry && checkRetryLimit(HttpFetcher.url))
        {
            String url = HttpFetcher.url;
            HttpFetcher.url = null;
            enqueueRequest(url, true);
            return;
        }
        String url = HttpFetcher.url;
        if (url.indexOf("google") == -1 && url.indexOf("openstreetmap") == -1)
        {
            screens[31].items[0].text = (new StringBuffer()).append(strings[119]).append("§").toString();
            StringBuffer stringbuffer = new StringBuffer();
            Widget widget = screens[31].items[0];
            widget.text = stringbuffer.append(widget.text).append(mapErrorMessage(message)).toString();
            // Errors during the login chain return to the login form 4, registration errors to
            // form 52, and others go back two screens.
            if (currentScreenId == 35 || currentScreenId == 40 || currentScreenId == 51)
                screens[31].rightSoftKeyAction = 4;
            else
            if (currentScreenId == 54)
                screens[31].rightSoftKeyAction = 52;
            else
                screens[31].rightSoftKeyAction = 1026;
            changeState(31);
            return;
        } else
        {
            showMessage(strings[171]);
            return;
        }
    }

    private static boolean queueContains(String url)
    {
        for(int i = 0;i < 64;i++)
            if (requestQueue[i] != null && requestQueue[i].equals(url))
                return true;

        return false;
    }

    // Appends the URL to the first free queue slot, or puts it at the front when flag is set.
    private static boolean enqueueRequest(String url, boolean atFront)
    {
        // A URL already queued or currently running is not added again; the return value tells
        // whether it was added.
        if (queueContains(url))
            return false;
        if (HttpFetcher.url != null && HttpFetcher.url.equals(url))
            return false;
        if (!atFront)
        {
            for(int i = 0;i < 64;i++)
            {
                if (requestQueue[i] != null && requestQueue[i] != "")
                    continue;
                requestQueue[i] = url;
                break;
            }

        } else
        {
            // Putting a URL at the front shifts everything back one slot, and whatever was in the
            // last slot is lost.
            for(int j = 63;j != 0;j--)
                requestQueue[j] = requestQueue[j - 1];

            requestQueue[0] = url;
        }
        return true;
    }

    /**
     * Checks whether a reply is a JSON object with an "error" member. If so, it shows the message
     * on screen 31 with the login form as the back target and returns true; a reply that is not
     * JSON or has no such member returns false.
     */
    private static boolean handleErrorResponse(String reply)
    {
        try
        {
            JSONObject json = new JSONObject(reply);
            JSONObject error = json.getJSONObject("error");
            error.getString("code");
            String message = error.getString("message");
            screens[31].items[0].text = message.toUpperCase();
            screens[31].rightSoftKeyAction = 4;
            changeState(31);
            return true;
        }
        
        catch(Exception exception)
        {
            return false;
        }
    }

    // Handles a finished HTTP request; the URL tells which kind of reply it is.
    public static void onDownloadFinished(String url) {
        // Each check tests the URL and usually the current screen, so a reply that arrives after
        // its loading screen was left is ignored by those checks. The checks run in sequence
        // rather than as alternatives, and any exception not caught inside a check ends on screen
        // 31 through the outer handler.
        try {
            if (url.indexOf("/login?") != -1 && currentScreenId == 35) {
                // An empty body on login means the request failed. A non-zero
                // HttpFetcher.responseCode is shown after strings[109]; otherwise strings[106] is
                // appended. Either way back returns to screen 4.
                if (downloadLength == 0) {
                    // Error text on screen 31 is built as a heading, a '§' line break, then the
                    // detail.
                    screens[31].items[0].text = new StringBuffer().append(strings[107]).append("§").toString();
                    if (HttpFetcher.responseCode != 0) {
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(strings[109]).append(HttpFetcher.responseCode).toString();
                    } else {
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(strings[106]).toString();
                    }

                    screens[31].rightSoftKeyAction = 4;
                    changeState(31);
                    return;
                }

                try {
                    String reply = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                    if (handleErrorResponse(reply)) {
                        return;
                    }

                    JSONObject json = new JSONObject(reply);
                    // allocateFriends(128) discards the previous user table, so a login rebuilds
                    // it from scratch.
                    allocateFriends(128);
                    JSONObject user = json.getJSONObject("user");
                    login = user.getString("login");
                    userName = user.getString("name");
                    // The greeting is wrapped to the width beside the 64-pixel avatar card.
                    screens[0].items[0].text = new StringBuffer().append(strings[82]).append(", ").append(login).append("!").toString();
                    int width = screenWidth - 14 - images[16].getWidth() - 10;
                    // setFont(1) comes right before each wrapText call here. Keep the pair
                    // together when changing either.
                    setFont(1);
                    screens[0].items[0].text = wrapText(screens[0].items[0].text, width);
                    screens[0].items[0].lineCount = countLines(screens[0].items[0].text);
                    screens[0].items[5].text = strings[25];
                    avatarUrl = user.getString("avatar_url");
                    userPosX = user.getInt("position_x");
                    userPosY = user.getInt("position_y");
                    // A missing cellid_found counts as false.
                    cellIdFound = json.optBoolean("cellid_found", false);
                    String status = user.getString("status");
                    String statusTime = user.getString("status_update_time");
                    placeId = user.getInt("place_id");
                    placeName = user.getString("place_name");
                    addOrUpdateUser(login, userName, userPosX, userPosY, status, statusTime);
                    setUserAvatar(login, avatarUrl);
                    // MainCanvas.latestVersion decides, once friends have loaded, whether the
                    // update offer 38 appears.
                    MainCanvas.latestVersion = json.getString("latest_version");
                    screens[36].items[3].text = new StringBuffer().append(strings[96]).append(MainCanvas.latestVersion).toString();
                    screens[38].items[1].text = MainCanvas.latestVersion;
                    setFont(1);
                    // This width is the screen width less scrollBarWidth and 24. With 240 and a
                    // scrollBarWidth of 0 it is 216.
                    width = screenWidth - scrollBarWidth - 24;
                    screens[38].items[2].text = wrapText(json.optString("whats_new", ""), width);
                    screens[38].items[2].lineCount = countLines(screens[38].items[2].text);
                    screens[1].items[1].text = placeName;
                    currentPlaceId = placeId;
                    loggedIn = true;
                    // 51 fetches friend requests next; its reply moves to 40 for the friends list,
                    // whose reply ends the login chain.
                    changeState(51);
                } catch (Exception e) {
                    screens[31].items[0].text = new StringBuffer().append(strings[107]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                    screens[31].rightSoftKeyAction = 4;
                    changeState(31);
                    return;
                }
            }

            // Status replies carry the position the server assigned; a reply that arrives while
            // send screen 2 is still shown moves on to confirmation screen 3.
            if (url.indexOf("/status?") != -1) {
                if (downloadLength != 0) {
                    try {
                        String reply = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                        if (handleErrorResponse(reply)) {
                            return;
                        }

                        JSONObject json = new JSONObject(reply);
                        userPosX = json.getInt("position_x");
                        userPosY = json.getInt("position_y");
                        cellIdFound = json.optBoolean("cellid_found", false);
                        lastPositionX = userPosX;
                        lastPositionY = userPosY;
                        addOrUpdateUser(login, null, userPosX, userPosY, null, null);
                    } catch (Exception e) {
                        screens[31].items[0].text = new StringBuffer().append(strings[110]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].rightSoftKeyAction = 0;
                        changeState(31);
                        return;
                    }
                }

                if (currentScreenId == 2) {
                    changeState(3);
                }
            }

            // Location replies update the own position on the map; they are also accepted from the
            // periodic sendLocationUpdate while another screen is current.
            if (url.indexOf("/updateLocation?") != -1) {
                if (downloadLength != 0) {
                    try {
                        String reply = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                        if (handleErrorResponse(reply)) {
                            return;
                        }

                        JSONObject json = new JSONObject(reply);
                        userPosX = json.getInt("position_x");
                        userPosY = json.getInt("position_y");
                        cellIdFound = json.optBoolean("cellid_found", false);
                        addOrUpdateUser(login, null, userPosX, userPosY, null, null);
                    } catch (Exception e) {
                        screens[31].items[0].text = new StringBuffer().append(strings[110]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].rightSoftKeyAction = 0;
                        changeState(31);
                        return;
                    }
                }

                if (currentScreenId == 2) {
                    changeState(3);
                    // The last position is saved only on this screen switch, so replies on other
                    // screens leave it behind userPosX and userPosY.
                    lastPositionX = userPosX;
                    lastPositionY = userPosY;
                }
            }

            // After a place is added, the main menu opens, unless the reply was an error.
            if (url.indexOf("/addPlace?") != -1) {
                if (downloadLength != 0) {
                    try {
                        String reply = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                        if (handleErrorResponse(reply)) {
                            return;
                        }
                    } catch (Exception e) {
                        screens[31].items[0].text = new StringBuffer().append(strings[111]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].rightSoftKeyAction = 1;
                        changeState(31);
                        return;
                    }
                }

                changeState(0);
            }

            // Feed replies fill screen 20 while loading screen 21 is shown, and the list is
            // entered afterwards; an empty reply shows a message instead.
            if (url.indexOf("/feed?") != -1 && currentScreenId == 21) {
                if (downloadLength != 0) {
                    try {
                        responseText = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                        if (handleErrorResponse(responseText)) {
                            return;
                        }

                        parseMessages(responseText, screens[20]);
                    } catch (Exception e) {
                        screens[31].items[0].text = new StringBuffer().append(strings[112]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].rightSoftKeyAction = 0;
                        changeState(31);
                        return;
                    }

                    changeState(20);
                } else {
                    // An empty feed shows strings[112] alone, without the "§" detail.
                    screens[31].items[0].text = strings[112];
                    screens[31].rightSoftKeyAction = 0;
                    changeState(31);
                }
            }

            // Public feed replies fill screen 44 while loading screen 43 is shown.
            if (url.indexOf("/publicFeed?") != -1 && currentScreenId == 43) {
                if (downloadLength != 0) {
                    try {
                        responseText = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                        if (handleErrorResponse(responseText)) {
                            return;
                        }

                        parseMessages(responseText, screens[44]);
                    } catch (Exception e) {
                        screens[31].items[0].text = new StringBuffer().append(strings[112]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].rightSoftKeyAction = 0;
                        changeState(31);
                        return;
                    }

                    changeState(44);
                } else {
                    screens[31].items[0].text = strings[112];
                    screens[31].rightSoftKeyAction = 0;
                    changeState(31);
                }
            }

            // Comments are accepted on any screen numbered 61 or higher. They are parsed into
            // currentScreen, and the view is refreshed afterwards.
            if (url.indexOf("/comments?") != -1 && currentScreenId >= 61) {
                if (downloadLength != 0) {
                    try {
                        responseText = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                        if (handleErrorResponse(responseText)) {
                            return;
                        }

                        // parseMessages keeps the parent message at index 0 on comment screens,
                        // and addCommentInput appends the input rows after the comments.
                        parseMessages(responseText, currentScreen);
                        addCommentInput();
                    } catch (Exception e) {
                        screens[31].items[0].text = new StringBuffer().append(strings[112]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].rightSoftKeyAction = 0;
                        changeState(31);
                        return;
                    }
                }
            }

            if (url.indexOf("/addComment?") != -1 && currentScreenId == 37) {
                // forceChange makes the next changeState push without searching screenHistory.
                forceChange = true;
                goBack();
                goBack();
                // Two steps back leave screen 37 and the comments screen, returning to the list
                // holding the commented message; its comment count grows by one, and openComments
                // rebuilds the comments screen for it.
                screens[screenHistory[0]].items[screens[screenHistory[0]].selectedIndex].commentCount++;
                // The list for the item is requested again with commentsUrl(selectedItem.itemId), so
                // the new comment shows after reload.
                String request = commentsUrl(selectedItem.itemId);
                enqueueRequest(request, false);
                openComments();
            }

            // Offer list replies fill screen 46 while loading screen 47 is shown.
            if (url.indexOf("/offers") != -1 && currentScreenId == 47) {
                if (downloadLength != 0) {
                    try {
                        responseText = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                        if (handleErrorResponse(responseText)) {
                            return;
                        }

                        parseOffers(responseText);
                    } catch (Exception e) {
                        screens[31].items[0].text = new StringBuffer().append(strings[117]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].rightSoftKeyAction = 0;
                        changeState(31);
                        return;
                    }

                    changeState(46);
                } else {
                    screens[31].items[0].text = strings[117];
                    screens[31].rightSoftKeyAction = 0;
                    changeState(31);
                }
            }

            // An offer description reply re-enters screen 49, which repaints it with the
            // description.
            if (url.indexOf("/offer?") != -1 && currentScreenId == 49) {
                if (downloadLength != 0) {
                    try {
                        responseText = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                        if (handleErrorResponse(responseText)) {
                            return;
                        }

                        parseOfferDescription(responseText);
                    } catch (Exception e) {
                        screens[31].items[0].text = new StringBuffer().append(strings[117]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].rightSoftKeyAction = 0;
                        changeState(31);
                        return;
                    }

                    changeState(49);
                } else {
                    screens[31].items[0].text = strings[117];
                    screens[31].rightSoftKeyAction = 0;
                    changeState(31);
                }
            }

            // The friends list is appended after the friend requests in screen 39.
            if (url.indexOf("/friendsList?") != -1 && currentScreenId == 40 && downloadLength != 0) {
                try {
                    String reply = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                    if (handleErrorResponse(reply)) {
                        return;
                    }

                    loadFriendList(reply, false);
                } catch (Exception e) {
                    screens[31].items[0].text = new StringBuffer().append(strings[113]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                    screens[31].rightSoftKeyAction = 0;
                    changeState(31);
                    return;
                }

                // Once friends are loaded, main menu item 6 leads to list 39.
                screens[0].items[6].targetScreen = 39;
                forceChange = true;
                // screenHistory[2] is 35 when the list was fetched as part of the login chain 35,
                // 51, 40; then the update offer 38 or the main menu follows. Otherwise the list
                // itself opens.
                if (screenHistory[2] == 35) {
                    if (MainCanvas.isUpdateAvailable()) {
                        changeState(38);
                    } else {
                        changeState(0);
                    }
                } else {
                    changeState(39);
                }
            }

            // Friend request replies fill screen 39 from the top, and the chain continues to the
            // friends list through 40.
            if (url.indexOf("/friendRequest?") != -1 && currentScreenId == 51 && downloadLength != 0) {
                try {
                    String reply = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                    if (handleErrorResponse(reply)) {
                        return;
                    }

                    loadFriendList(reply, true);
                } catch (Exception e) {
                    screens[31].items[0].text = new StringBuffer().append(strings[113]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                    screens[31].rightSoftKeyAction = 0;
                    changeState(31);
                    return;
                }

                changeState(40);
            }

            if (url.indexOf("google") != -1 || url.indexOf("openstreetmap") != -1) {
                // Both counters move on every tile reply, including empty ones, so the next
                // request uses another server.
                ++tileServer;
                ++galileoCounter;
                if (downloadLength != 0) {
                    int tileX = 0;
                    int tileY = 0;
                    int zoom = 0;
                    if (url.indexOf("google") != -1) {
                        tileX = Integer.parseInt(url.substring(url.indexOf("x=") + 2, url.indexOf("&y=")));
                        tileY = Integer.parseInt(url.substring(url.indexOf("y=") + 2, url.indexOf("&z=")));
                        zoom = Integer.parseInt(url.substring(url.indexOf("z=") + 2, url.indexOf("&s=")));
                    }

                    // tile path after the host: <zoom>/<x>/<y>.png
                    if (url.indexOf("openstreetmap") != -1) {
                        // zoomStart points just after "org/", and each later slash starts the next
                        // number.
                        int zoomStart = url.indexOf("org") + 4;
                        int xStart = url.indexOf('/', zoomStart + 1) + 1;
                        zoom = Integer.parseInt(url.substring(url.indexOf("org") + 4, url.indexOf('/', zoomStart + 1)));
                        tileX = Integer.parseInt(url.substring(url.indexOf('/', zoomStart + 1) + 1, url.indexOf('/', xStart + 1)));
                        tileY = Integer.parseInt(url.substring(url.indexOf('/', xStart + 1) + 1, url.indexOf(".png")));
                    }

                    int slot;
                    // If no slot matches this tile's x, y and zoom, the reply still goes into the
                    // slot chosen by findReusableTileSlot.
                    if ((slot = findTile(tileX, tileY, zoom)) == -1) {
                        slot = findReusableTileSlot();
                    }

                    try {
                        // Decoding may fail, in which case the slot keeps its earlier state and
                        // image and nothing is cached.
                        tileImages[slot] = Image.createImage(downloadBuffer, 0, downloadLength);
                        tileInfo[slot * 8 + 0] = tileX;
                        tileInfo[slot * 8 + 1] = tileY;
                        tileInfo[slot * 8 + 2] = zoom;
                        tileInfo[slot * 8 + 7] = 5;
                        System.gc();
                        // Ends the tile bubble in paintStatus, which shows only while this value
                        // is 0.
                        transferProgress = 400000;
                        lastTileSize = downloadLength;

                        try {
                            // Saves the tile into the next entry of the 32-entry ring, passing
                            // that entry's record id to MainCanvas.saveRecord and keeping the id
                            // it returns, and then saves the whole index as record 2.
                            int nextTile = (lastStoredTile + 1) % 32;
                            int recordId = storedTiles[nextTile * 4 + 0];
                            int newRecordId = MainCanvas.saveRecord("vstrecher.rms", recordId, downloadBuffer, downloadLength);
                            storedTiles[nextTile * 4 + 0] = newRecordId;
                            storedTiles[nextTile * 4 + 1] = tileX;
                            storedTiles[nextTile * 4 + 2] = tileY;
                            storedTiles[nextTile * 4 + 3] = zoom;
                            lastStoredTile = nextTile;
                            MainCanvas.saveRecord("vstrecher.rms", 2, MainCanvas.intsToBytes(storedTiles));
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }
                }
            }

            if (url.indexOf("/friends?") != -1) {
                // The loading flag is cleared even when the reply is empty or fails, so
                // animateView does not queue another request until asked.
                friendsLoading = false;
                if (downloadLength != 0) {
                    try {
                        String reply = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                        if (handleErrorResponse(reply)) {
                            return;
                        }

                        updateUsersFromJson(reply);
                        if (currentScreenId == 42) {
                            // On screen 42 the friend to open is the selected item of the screen
                            // in history slot 2. If centerOnFriend does not find it, the error
                            // screen's back target becomes 1027.
                            String login = screens[screenHistory[2]].items[screens[screenHistory[2]].selectedIndex].login;
                            if (centerOnFriend(login)) {
                                changeState(16);
                            } else {
                                screens[31].items[0].text = strings[136];
                                screens[31].rightSoftKeyAction = 1027;
                                changeState(31);
                            }
                        }
                    } catch (Exception e) {
                        screens[31].items[0].text = new StringBuffer().append(strings[113]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].rightSoftKeyAction = 0;
                        changeState(31);
                        return;
                    }
                } else if (currentScreenId == 35) {
                    screens[31].items[0].text = new StringBuffer().append(strings[113]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append("SERVER RETURNS NOTHING :)").toString();
                    changeState(31);
                }

                // friendsLoaded lets the show-on-map commands centre on a friend directly instead
                // of fetching positions first.
                friendsRequested = false;
                friendsLoaded = true;
            }

            if (url.indexOf("avatars") != -1) {
                if (downloadLength != 0) {
                    try {
                        // The login is the text between "avatars/" and the first "_" in the whole
                        // URL. The size is between that "_" and the first "x" after it.
                        // "…/avatars/bob_60x60.png" gives login "bob" and size "60", provided no
                        // "_" comes earlier in the URL.
                        String login = url.substring(url.indexOf("avatars/") + 8, url.indexOf("_"));
                        // Looks up the user by that text among the logins; index stays -1 when no
                        // login matches.
                        int index = -1;

                        for (int n = 0; n < friendCount; ++n) {
                            if (login.equals(friendLogins[n])) {
                                index = n;
                                break;
                            }
                        }

                        String size = url.substring(url.indexOf("_") + 1, url.indexOf("x", url.indexOf("_")));
                        // "60" is the map size; any other size is stored as the list image.
                        if ("60".equals(size)) {
                            largeAvatars[index] = Image.createImage(downloadBuffer, 0, downloadLength);
                        } else {
                            smallAvatars[index] = Image.createImage(downloadBuffer, 0, downloadLength);
                        }

                        try {
                            // Avatars go into the next entry of the 32-entry ring, named by the
                            // extracted text and size, the same form that the avatar getters
                            // search for.
                            int nextAvatar = (lastStoredAvatar + 1) % MAX_AVATARS;
                            if (lastStoredAvatar < 0) {
                                lastStoredAvatar = -lastStoredAvatar;
                            }

                            int recordId = avatarRecordIds[nextAvatar];
                            int newRecordId = MainCanvas.saveRecord("vstrecher.rms", recordId, downloadBuffer, downloadLength);
                            avatarRecordIds[nextAvatar] = newRecordId;
                            avatarNames[nextAvatar] = new StringBuffer().append(login).append(size).toString();
                            lastStoredAvatar = nextAvatar;
                            MainCanvas.saveRecord("vstrecher.rms", 3, makeStoredAvatarsArray());
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                        screens[31].items[0].text = new StringBuffer().append(strings[114]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].rightSoftKeyAction = 0;
                        changeState(31);
                        return;
                    }
                }

                // The early return in the catch above skips this line, so after an avatar error
                // avatarsPending stays true.
                avatarsPending = false;
            }

            // Places replies fill screen 24 on whatever screen is current.
            if (url.indexOf("places?") != -1 && downloadLength != 0) {
                try {
                    String reply = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                    if (handleErrorResponse(reply)) {
                        return;
                    }

                    loadPlaces(reply);
                } catch (Exception e) {
                    screens[31].items[0].text = new StringBuffer().append(strings[115]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                    screens[31].rightSoftKeyAction = 0;
                    changeState(31);
                    return;
                }
            }

            // Here the body is decoded even when downloadLength is 0.
            if (url.indexOf("register?") != -1 && currentScreenId == 54) {
                try {
                    String reply = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                    if (handleErrorResponse(reply)) {
                        // After a registration error, back returns to registration form 52 instead
                        // of the login form.
                        screens[31].rightSoftKeyAction = 52;
                        return;
                    }

                    changeState(55);
                } catch (Exception e) {
                    screens[31].items[0].text = new StringBuffer().append(strings[108]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                    screens[31].rightSoftKeyAction = 52;
                    changeState(31);
                    return;
                }
            }

            if (url.indexOf("addFriend?") != -1) {
                try {
                    String reply = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                    if (handleErrorResponse(reply)) {
                        // After an error response, back from screen 31 returns three screens, past
                        // the loading screen and the menu.
                        screens[31].rightSoftKeyAction = 1027;
                        return;
                    }

                    changeState(58);
                } catch (Exception e) {
                    screens[31].items[0].text = new StringBuffer().append(strings[124]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                    screens[31].rightSoftKeyAction = 1027;
                    changeState(31);
                    return;
                }
            }

            if (url.indexOf("removeFriend?") != -1) {
                try {
                    String reply = new String(downloadBuffer, 0, downloadLength, "UTF-8");
                    if (handleErrorResponse(reply)) {
                        screens[31].rightSoftKeyAction = 1025;
                        return;
                    }
                } catch (Exception e) {
                    screens[31].items[0].text = new StringBuffer().append(strings[125]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                    screens[31].rightSoftKeyAction = 1025;
                    changeState(31);
                    return;
                }
            }

            // The feedback hotkey in onKeyPressed sends this request.
            if (url.indexOf("sendFeedback?") != -1) {
                showMessage("Feedback sent.");
            }
        } catch (Exception e) {
            // Any exception not caught in a check ends here, and back leads to the login form.
            screens[31].items[0].text = new StringBuffer().append(strings[116]).append("§").toString();
            screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
            screens[31].rightSoftKeyAction = 4;
            changeState(31);
        } finally {
            // This block runs on every exit, including the early returns after
            // handleErrorResponse. It clears the progress value, marks the request finished,
            // empties the fetcher url, refreshes the current screen and asks for a repaint.
            transferProgress = -1;
            // startRequest needs this before it will send the next queued request.
            replyHandled = true;
            HttpFetcher.url = "";
            refreshScreen(currentScreenId, true);
            markDirty();
        }

    }

    /**
     * Records the canvas and the screen geometry, and sets a default own position and zoom 9 that
     * loadSettings can later replace.
     */
    public Game(MainCanvas vstrecherCanvas)
    {
        canvas = vstrecherCanvas;

        instance = this;

        // viewBottom is the full canvas height; the soft-key bar is drawn inside it.
        screenWidth = MainCanvas.getScreenWidth();
        viewBottom = MainCanvas.getScreenHeight();

        centerOffsetX = screenWidth >> 1;
        centerOffsetY = viewBottom >> 1;

        userPosX = 38252;
        userPosY = 19185;
        zoomLevel = 9;
    }

    /**
     * While loading, runs one step per call and then increments loadingStep. Steps 5 to 7 are
     * skipped by loadStrings, and 8 and 19 do nothing here. Reaching 20 switches runPhase to 1
     * after one repaint. Once running, each call updates the screen, starts the next queued
     * request and sends the periodic location; errors and running out of memory end on screen 31
     * with the login form as the back target.
     */
    public final void tick(int ticks) throws IOException {
        switch (runPhase)
        {
            //loading - init
            case 0:

                switch(loadingStep)
                {
                    case 0:
                    case 1:
                    case 2:
                        initTables(loadingStep);
                        break;

                    case 3:
                        // The offsets must be read before loadStrings runs at step 4.
                        loadStringOffsets("/t_ru");

                        String propStr;
                        // The location API counts as present only if the property is non-empty and
                        // not "null" and the location class can be loaded.
                        locationAPISupported = (propStr = System.getProperty("microedition.location.version")) != null
                                && propStr.length() > 0 && !propStr.equals("null");
                        try {
                            Class.forName("javax.microedition.location.Location");
                        }
                        catch (Exception e) {
                            locationAPISupported = false;
                        }

                        break;

                    case 4:
                        loadStrings("/t_ru");
                        break;

                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        // Steps 9 to 13 load the images in five parts.
                        loadImages(loadingStep - 9);
                        break;

                    case 14:
                        MainCanvas.loadGame();
                        break;

                    case 15:
                        // Screens need the strings, images and saved settings loaded by the steps
                        // before.
                        initMenuScreens();
                        break;

                    case 16:
                        initView();
                        break;

                    case 17:
                        // The user tables must exist before any reply or the map uses them.
                        allocateFriends(128);
                        break;

                    case 18:
                        initState();

                        // Picks the first screen; the request queue set up just before must exist
                        // for the login request.
                        checkRememberLogin();

                        break;

                    default:
                        break;
                }

                loadingStep++;

                //ready
                if (loadingStep == loadingStepCount)
                {
                    repaintCanvas();

                    MainCanvas.sleepMillis(50L);
                    runPhase = 1;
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

                    screens[31].items[0].text = strings[105];
                    screens[31].rightSoftKeyAction = 4;
                    changeState(31);
                    return;

                } catch(Exception e1) {
                    screens[31].items[0].text = strings[121] + "\u00A7";
                    screens[31].items[0].text += (e1+"").toUpperCase();

                    screens[31].rightSoftKeyAction = 4;
                    changeState(31);
                    break;
                }

            default:
                break;
        }
    }

    /**
     * While loading, draws a progress bar. Its fill is (barWidth - 3) times loadingStep plus
     * MainCanvas.loadProgress over 20, capped at full; on a 240-wide screen at step 10 that is 217
     * * 10 / 20 = 108 pixels. Once running, each frame goes to drawFrame.
     */
    public final void draw(Graphics graphics)
    {
        switch(runPhase)
        {
            case 0:
                graphics.setColor(0x44A8FF);

                graphics.fillRect(0, 0, screenWidth, viewBottom);

                int barWidth = screenWidth - 20;
                int barX = screenWidth - barWidth >> 1;
                int barY = viewBottom - 20 >> 1;
                int filledWidth;

                filledWidth = (barWidth - 3) * (loadingStep + MainCanvas.loadProgress) / ((loadingStepCount + 1) - 1);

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

    /**
     * Tracks the debug key sequence and then handles debug hotkeys, which need key 10 held or the
     * sequence just entered. Each hotkey clears the unlock. Other keys go to handleMenuKey; any
     * exception ends on screen 31.
     */
    public final void onKeyPressed(int key) throws IOException
    {
        try {
            // A wrong key restarts the sequence from its first key.
            if(key == debugKeySequence[keySequenceIndex]) {
                keySequenceIndex++;
            } else {
                keySequenceIndex = 0;
            }

            if(keySequenceIndex == debugKeySequence.length) {
                keySequenceIndex = 0;
                debugKeysUnlocked = !debugKeysUnlocked;
            }

            // Hotkey 11 toggles MainCanvas.updateChecked, which makes moveView change MainCanvas
            // values instead of scrolling.
            if((MainCanvas.keysDown[10] || debugKeysUnlocked) && key == 11) {

                MainCanvas.updateChecked = !MainCanvas.updateChecked;

                markDirty();

                debugKeysUnlocked = false;

                return;
            }

            if((MainCanvas.keysDown[10] || debugKeysUnlocked) && key == 12) {

                // Hotkey 12 switches the tile URL form; tiles already loaded stay in their slots.
                mapSource = (mapSource + 1) % 2;

                showMessage(new StringBuffer().append("new tile type - ").append(mapSource).toString());

                debugKeysUnlocked = false;

                return;
            }

            if((MainCanvas.keysDown[10] || debugKeysUnlocked) && key == 13) {

                // Hotkey 13 toggles stopRequests, which makes startRequest discard queued URLs.
                stopRequests = !stopRequests;

                showMessage(new StringBuffer().append("stopRequests = ").append(stopRequests).toString());

                debugKeysUnlocked = false;

                return;
            }

            if((MainCanvas.keysDown[10] || debugKeysUnlocked) && key == 14) {

                changeState(16);

                updateSoftKeys();
                markDirty();

                debugKeysUnlocked = false;

                return;
            }

            if((MainCanvas.keysDown[10] || debugKeysUnlocked) && (key == 15 || key == 16)) {

                debugKeysUnlocked = false;

                return;
            }

            if((MainCanvas.keysDown[10] || debugKeysUnlocked) && key == 17) {

                String userAgent = System.getProperty("microedition.platform");

                // Hotkey 17 queues a feedback request with the login, the platform property and
                // every line of MainCanvas.traceLog.
                String msg = (new StringBuffer().append("Feedback from user ").append(login).append(":\n")).toString();

                msg += "trace log:\n";

                for(int j = 0; j < MainCanvas.traceLog.length; j++) {

                    msg += (new StringBuffer()).append(MainCanvas.traceLog[j]).append("\n").toString();
                }

                enqueueRequest((new StringBuffer()).append("http://feedback.example/mobile/sendFeedback?login=").append(MainCanvas.urlEncode(login)).append("&password=").append(MainCanvas.urlEncode(password)).append("&user_agent=").append(MainCanvas.urlEncode(userAgent)).append("&text=").append(MainCanvas.urlEncode(msg)).toString(), false);

                showMessage("Sending feedback...");

                debugKeysUnlocked = false;

                return;
            }

            if((MainCanvas.keysDown[10] || debugKeysUnlocked) && key == 18) {

                // Hotkey 18 toggles the periodic location update.
                cellIdEnabled = !cellIdEnabled;

                showMessage(new StringBuffer().append("enable Cell-ID = ").append(cellIdEnabled).toString());

                debugKeysUnlocked = false;

                return;
            }

            handleMenuKey(key);
            return;
        } catch(Exception e1) {
            screens[31].items[0].text = "ERROR IN KEYPRESSED" + "\u00A7";
            screens[31].items[0].text += (e1+"").toUpperCase();

            screens[31].rightSoftKeyAction = 4;
            changeState(31);
            return;
        }
    }

    /**
     * Releasing any key resets the pan acceleration, so the next pan starts slow.
     */
    public static void onKeyReleased(int key) throws IOException {
        panSpeed = 0;
    }

    /**
     * Handles held direction keys. While MainCanvas.updateChecked is set, some keys change
     * MainCanvas.defaultMode or MainCanvas.INVALID_VALUE by 10; otherwise the key scrolls the
     * screen or pans the map.
     */
    public static void moveView(int key) throws IOException
    {
        if(MainCanvas.updateChecked)
        {
            if(key == 14 || key == 3)
            {
                MainCanvas.defaultMode += 10;
                return;
            }

            if(key == 16 || key == 4)
            {
                MainCanvas.defaultMode -= 10;
                return;
            }

            if(key == 12 || key == 1)
            {
                MainCanvas.INVALID_VALUE += 10;
                return;
            }

            if(key == 18 || key == 2)
            {
                MainCanvas.INVALID_VALUE -= 10;
                return;
            }
        }

        handleScroll(key);
    }

    private void repaintCanvas()
    {
        canvas.repaint();
    }

    public static void refresh() throws IOException {
        markDirty();
    }

    /**
     * Writes login, password, own position, zoom, rememberLogin, lastCellId and useLocationAPI in
     * that order; loadSettings reads the same order, so the two must change together. Null
     * credentials are stored as empty strings.
     */
    public static boolean saveSettings(DataOutputStream out)
    {
        try
        {
            if(login == null)
                login = "";

            if(password == null)
                password = "";

            out.writeUTF(login);
            out.writeUTF(password);

            out.writeInt(userPosX);
            out.writeInt(userPosY);
            out.writeInt(zoomLevel);
            out.writeBoolean( rememberLogin );

            out.writeInt( lastCellId );
            out.writeBoolean( useLocationAPI );

        }
        catch(Exception e)
        {

            return false;
        }

        return true;
    }

    /**
     * Reads the settings written by saveSettings, starting from defaults so a short or failed read
     * keeps whatever was read before the failure. It returns false on a failed read or on a zero
     * position, which also resets the position, zoom and flags to defaults.
     */
    public static boolean loadSettings(DataInputStream in)
    {
        login = "";
        password = "";
        userName = "";

        userPosX = 38252;
        userPosY = 19185;

        zoomLevel = 9;

        useLocationAPI = true;

        boolean success = true;

        try
        {
            login = in.readUTF();
            password = in.readUTF();

            userPosX = in.readInt();
            userPosY = in.readInt();
            zoomLevel = in.readInt();
            rememberLogin = in.readBoolean();

            lastCellId = in.readInt();
            useLocationAPI = in.readBoolean();
        }
        catch(Exception e)
        {
            success = false;
        }

        // A position of 0, 0 counts as no saved data.
        if (userPosX == 0 && userPosY == 0)
        {
            userPosX = 38252;
            userPosY = 19185;

            zoomLevel = 9;
            rememberLogin = false;
            lastCellId = -1;
            useLocationAPI = true;

            success = false;
        }

        // Zoom is capped at 17, the highest level zoomIn allows.
        if (zoomLevel > 17) zoomLevel = 17;

        // Credentials are forgotten unless the user asked to keep them.
        if(!rememberLogin)
        {
            login = "";
            password = "";
        }

        return success;
    }

    /**
     * Short messages are shown by MainCanvas.
     */
    private static void showMessage(String msg)
    {
        MainCanvas.showMessage(msg);
    }
}
