import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    // Per-font glyph metrics: 7 bytes per glyph
    public static byte[][] tileData;
    // Per-font map from character index to glyph number (-1 when missing)
    public static byte[][] avatarData;
    /**
     * These per-font tables are indexed by currentFont: 0 for the small font, 1 for the medium
     * font.
     */
    public static byte[] lineHeights = { 9, 10 };
    public static byte[] altKeyCodes = { -4, -4 };
    public static byte[] cellPadding = { 3, 5 };
    public static byte[] spaceWidth = { 4, 6 };

    public static int currentFont;
    public static int currentImage;

    public static short[] sizes;
    public static String[] strings;

    public static final String[] imagePaths = {"/0.png", "/1.png", "/2.png", "/3.png", "/4.png", "/5.png", "/6.png", "/7.png", "/8.png", "/9.png", "/10.png", "/11.png", "/12.png", "/13.png", "/14.png", "/15.png", "/16.png", "/17.png", "/18.png", "/19.png", "/20.png", "/21.png", "/22.png", "/23.png", "/24.png", "/25.png", "/26.png", "/27.png", "/28.png", "/29.png", "/30.png", "/31.png", "/32.png", "/33.png", "/34.png", "/35.png", "/36.png", "/37.png"};
    public static Image[] images;

    public static MenuScreen[] screens;
    public static int[] screenIndices;
    public static int currentScreenId = -1;

    public static MenuScreen currentScreen = null;

    public static Widget currentItem;

    public static boolean forceChange;

    public static boolean busyFlag;

    // top and bottom borders of the bottom bar
    public static int bottomBarHeight;
    public static int topLimit;

    // bottom bar width, background board width
    public static int bottomBarWidth;
    public static int contentWidth;

    public static int barInset;
    public static int barTopOffset;

    public static boolean bottomBarDirty = true;
    public static boolean backgroundDirty = true;
    public static boolean enabled = true;
    public static boolean layoutDirty = true;
    public static boolean listDirty = true;
    public static boolean followSelf = true;
    public static boolean dirty = false;

    public static int scrollX;
    public static int frameCounter;

    private static int clipLeft;
    private static int cursorY;
    private static int scrollBarWidth = 0;
    private static int clipIndex = -1;

    private static boolean autoScroll = false;

    public static int mode;
    public static int subMode;

    public static String currentTitle;

    public static int currentPlaceId;
    public static int lastTapX;

    public static String commentText;

    public static Image[] tileImages;

    public static int[] tileStates;

    // (dx, dy) pairs: centre and the eight neighbours
    public static final int[] neighborOffsets = {0, 0, -1, 0, 1, 0, 0, -1, 0, 1, 1, 1, -1, 1, 1, -1, -1, -1};

    private static int dragX = 0;
    private static int dragY = 0;

    private static int[] rowBuffer;
    private static int[] colBuffer;

    public static int[] avatarRecordIds;

    public static int currentStatus = -1;
    public static int requestCount = 0;
    public static int lastRequestResult = -1;
    public static int pendingTimeout = 30000;

    public static ZoomEffect mainCanvas;

    public static int playerX;
    public static int frameCount;
    public static int viewX;
    public static int viewY;
    public static int zoomLevel;
    public static int centerY;
    public static int playerY;

    public static int maxItems = 3;
    public static int bestScore;

    public static long lastMoveTime;

    public static boolean loading;

    public static int avatarLoadState;
    public static boolean connected = false;

    public static SessionManager session;

    public static boolean prevMoveTimeoutFlag;
    public static boolean requestPending;

    public static int[] friendXs;
    public static int[] friendYs;
    public static String[] errorTexts;
    public static String[] friendStatuses;
    public static String[] friendPhotos;
    public static int[] friendIds;
    public static String[] friendUrls;
    public static String[] avatarKeys;
    public static Image[] smallAvatars;
    public static Image[] largeAvatars;
    public static boolean[] avatarReady;

    public static int myFriendIndex;
    public static int friendCount;
    public static int friendOffset;
    public static boolean friendsLoaded;

    public static int lastKey = -1;

    public static boolean profileLoading = false;
    public static boolean commentsLoading = false;
    public static boolean avatarsPending = false;

    public static int[] avatarSlots;
    public static String[] avatarNames;
    public static int lastAvatarSlot = -1;

    public static int buildingIndex;
    public static int highScore;
    public static int scoreLimit;

    public static String address;

    public static boolean hudVisible = true;
    public static boolean countdownVisible;
    public static long countdownStart;
    public static boolean soundEnabled = true;
    public static boolean outOfLives = false;
    public static boolean viewAdPending = false;
    public static boolean updateAvailable = false;
    public static boolean updateRequired = false;
    public static boolean exitRequested = false;
    public static boolean vibrationEnabled = true;
    public static int registrationState = -2;
    public static byte[] recordData;
    public static boolean locationSupported;
    public static boolean gpsActive;
    public static int coins;
    public static DataCache cache;
    public static String[] menuLabels;
    public static String[] menuValues;
    public static int[] menuIds;

    private MainCanvas canvas;
    public static Game instance;

    public int tickCount = 0;
    public int loadingStep;
    public int frameRate = 20;

    public static int screenWidth;
    public static int viewBottom;
    public static int screenCenterX;
    public static int screenCenterY;

    public static String login;
    public static String password;
    public static String userId;
    public static String sessionToken;
    public static boolean loggedIn;
    public static int selectedServer;
    public static int serverCount;
    public static int pendingScreen = -1;
    public static String statusMessage;
    public static boolean rememberLogin;
    public static boolean autoLogin;
    public static int retryCount = 0;
    public static boolean paused = false;

    private static Object lock;

    private int keySequenceIndex = 0;
    private int[] cheatSequence = {10, 18, 10, 19, 10};
    private boolean cheatUnlocked = false;

    static {
        new Random();
        lock = new Object();
    }

    /**
     * currentImage selects the glyph sheet in images that drawString copies from.
     */
    public static void setFontState(int font, int image) {
        currentFont = font;
        currentImage = image;
    }

    public static void setFont(int font) {
        currentFont = font;
    }

    private static void initTables(int step) {
        switch (step) {
            case 0:
                // Step 0 must run before steps 1 and 2, which fill these arrays per font.
                tileData = new byte[2][];
                avatarData = new byte[2][];
                return;
            case 1:
                loadFont(0, "/font_small");
                return;

            case 2:
                loadFont(1, "/font_medium");
                // The medium font becomes current once it is loaded.
                currentFont = 1;
                break;
            default:
                break;
        }
    }

    // Maps a character code to its slot in the font's lookup table
    private static int glyphIndex(int c) {

        // The lookup table has 274 slots: codes 0..191 map to themselves, 1025..1105 to 192..272,
        // and 8364 to 273. For example, 1040 maps to 207. Any other code falls back to the slot
        // for '?'.
        if (c <= 191) {
            return c;
        }

        if (c >= 1025 && c <= 1105) {
            return c - 833;
        }

        if (c == 8364) {
            return 273;
        }

        new StringBuffer().append("char not found - ").append(c).append(" (").append((char) c).append(")").toString();
        return '?'; // 63
    }

    private static void loadFont(int index, String path) {
        // Every slot starts at -1 (read as 255), so characters absent from the file draw as the
        // placeholder box.
        avatarData[index] = new byte[274];

        for (int i = 0; i < avatarData[index].length; i++) {
            avatarData[index][i] = -1;
        }

        DataInputStream is = null;
        InputStream is2 = null;
        try {
            is2 = new Object().getClass().getResourceAsStream(new StringBuffer().append(path).append(".bin").toString());
            if (is2 != null) {
                is = new DataInputStream(is2);
                int count = is.readUnsignedShort();
                tileData[index] = new byte[count * 7];

                for (int i = 0; i < count; i++) {
                    int step = is.readUnsignedShort(); // code
                    int k = glyphIndex(step);

                    tileData[index][i * 7 + 0] = (byte) is.read(); // source x
                    tileData[index][i * 7 + 1] = (byte) is.read(); // source y
                    tileData[index][i * 7 + 2] = (byte) is.read(); // width
                    tileData[index][i * 7 + 3] = (byte) is.read(); // height
                    tileData[index][i * 7 + 4] = (byte) is.read(); // x offset
                    tileData[index][i * 7 + 5] = (byte) is.read(); // y offset
                    tileData[index][i * 7 + 6] = (byte) is.read(); // advance

                    // Glyph numbers are stored as bytes and read back with 0xFF, so 255 means
                    // "missing" and only glyphs 0..254 can be found.
                    avatarData[index][k] = (byte) i;

                    // the same glyph also serves the converted character
                    k = glyphIndex(MainCanvas.toLowerChar(step));
                    avatarData[index][k] = (byte) i;
                }
                new StringBuffer().append("font loaded: ").append(path).toString();
            }
        } catch (Exception ex) {
            new StringBuffer().append("Error reading font ").append(path).append(", ").append(ex).toString();
        } finally {
            MainCanvas.closeStream(is);
            MainCanvas.closeStream(is2);
        }
    }

    private static void loadCharWidths(String path) {
        sizes = new short[172];
        DataInputStream dis = null;
        InputStream s = null;
        try {

            s = new Object().getClass().getResourceAsStream(path);
            if (s == null) {
                return;
            }
            dis = new DataInputStream(s);

            int firstFix = dis.readUnsignedShort();
            // A leading 0 is the only accepted format. For any other value, sizes stays all zeros.
            if (firstFix == 0) {
                for (int i = 0; i < 172; i++) {
                    sizes[i] = (short) dis.readUnsignedShort();
                }

            } else {
                new StringBuffer().append("Unsupported file format: ").append(path).toString();
            }
        } catch (Exception ex) {
            new StringBuffer().append("Error reading text header from file ").append(path).toString();
        } finally {
            MainCanvas.closeStream(dis);
            MainCanvas.closeStream(s);
            new StringBuffer().append("Done reading text header from file ").append(path).toString();
        }
    }

    private static char toFontChar(int c) {
        // Byte 253 becomes the line-break marker that the text routines split on.
        if (c == 253) {
            return '§';
        } else if (c > 160) {
            // Bytes 161..241 land on 1025..1105, the range glyphIndex covers. For example, 200
            // becomes 1064.
            return (char) (c + 880 - 16);
        }
        return (char) c;
    }

    private void loadStrings(String path) {
        strings = new String[172];
        InputStream s = null;
        try {
            s = new Object().getClass().getResourceAsStream(path);
            if (s != null) {

                // skip the offset header
                s.skip(346);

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
                    int ofs = sizes[i - 1];
                    // Entry i is where string i starts, so sizes[i] - sizes[i-1] is the length of
                    // the string before it. Entry 0 only marks a start, and strings[0] stays null.
                    int w = sizes[i] - sizes[i - 1];

                    strings[i] = new String(tmpBuf, ofs, w);

                    // With 171 strings this fires at 43, 86 and 129, advancing loadingStep and
                    // redrawing the progress screen three times.
                    if (i % 43 == 0)
                    {
                        loadingStep++;
                        new StringBuffer().append("loadingStep = ").append(loadingStep).toString();

                        // Cleared before drawing so the progress frame is not treated as already
                        // in progress.
                        MainCanvas.inUpdate = false;
                        drawLoadingProgress();
                        MainCanvas.sleepMillis(1L);
                    }
                }

                new StringBuffer().append("Done reading strings from file ").append(path).toString();

            } else {
                new StringBuffer().append("Error reading resource from file ").append(path).toString();
            }

        } catch (Exception ex) {
            new StringBuffer().append("Error reading strings from file ").append(path).append(": ").append(ex).toString();
        } finally {
            MainCanvas.closeStream(s);
        }
    }

    private static int getString(int id) {
        // String 0 has no text, so its width is 0.
        if (id == 0) {
            return 0;
        }

        return stringWidth(strings[id]);
    }

    // '§' and characters flagged with 0x4000 start a new line
    public static int stringWidth(String s) {

        // -1 means the width is unknown: no text, or no font loaded yet.
        if (s == null) {
            return -1;
        }

        if (tileData == null) {
            return -1;
        }

        if (tileData[currentFont] == null) {
            return -1;
        }

        int font = currentFont;
        int w = 0;
        int r = 0;

        int len = s.length();
        byte[] remap = avatarData[font];
        byte[] t = tileData[font];

        for (int c = 0; c < len; c++) {
            char ch = s.charAt(c);

            if (ch == ' ') {
                w += spaceWidth[font];
                continue;
            }

            if (ch == '§') {
                if (w > r) {
                    r = w;
                }

                w = 0;
                continue;
            }

            // A flagged character ends the line before it and is itself measured, after the flag
            // is cleared, as the first character of the next line.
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
                // Matches the 6-pixel step drawString uses for the missing-glyph box.
                w += 6;
            } else {
                // The last character counts its glyph width rather than its advance, so no
                // trailing spacing is included.
                if (c == len - 1) {
                    w += t[i * 7 + 2]; // width
                } else {
                    w += t[i * 7 + 6]; // advance
                }
            }
        }

        // With line breaks, the widest completed line is returned.
        if (r != 0) {
            return r;
        }

        return w;
    }

    private static String getWrappedString(int id, int w) {

        // Ids 0 and below have no text.
        if (id <= 0) {
            return "";
        }

        return wrapText(strings[id], w);
    }

    // Marks line breaks so that no line exceeds the given width
    public static String wrapText(String s, int w) {

        if (s == null) {
            return null;
        }

        if (tileData == null)
            return null;
        if (tileData[currentFont] == null)
            return null;

        try {

            int len = s.length();

            int c = 0;
            int d = 0;
            int f = currentFont;

            char[] t = s.toCharArray();
            byte[] remap = avatarData[f];
            byte[] b = tileData[f];

            for (d = 0; d < len; d++) {
                if (t[d] == '\r') {
                    continue;
                }

                if (t[d] == ' ' || d == 0 || t[d] == '\n' || t[d] == '§' || (t[d] & 0x4000) != 0) {
                    int m = 0;
                    int i2 = 0;

                    // measure the following word
                    for (i2 = d + 1; m <= w && i2 < len; i2++) {
                        if (t[i2] == ' ' || t[i2] == '\n' || t[i2] == '§') {
                            break;
                        }

                        if (t[i2] == '\r') {
                            continue;
                        }

                        int k = glyphIndex(t[i2]);
                        int i = 0xFF & remap[k];

                        m += b[i * 7 + 6];
                    }

                    // c is the width of the current line. The break happens before this word when
                    // the word plus one space would overflow.
                    if (c + m + spaceWidth[f] > w) {

                        // word longer than a line: break inside it
                        if (m > w) {
                            // i2 stopped one past the last measured character, so this flags the
                            // character just before it. That character then starts a new line.
                            t[i2 - 2] |= 0x4000;
                        }

                        if (t[d] == ' ') {
                            // The space turns into a break marker, and the check below resets the
                            // line width to 0.
                            t[d] = '§';
                        }

                    }

                    else if (t[d] == ' ') {
                            c += spaceWidth[f];
                    }
                }

                if (t[d] != '\n' && t[d] != '§' && t[d] != ' ' && (t[d] & 0x4000) == 0) {
                    int k = glyphIndex(t[d]);
                    int i = 0xFF & remap[k];

                    c += b[i * 7 + 6];
                }

                if (t[d] == '\n' || t[d] == '§') {
                    c = 0;
                } else if ((t[d] & 0x4000) != 0) {
                    c = 0;
                }
            }

            return new String(t);

        } catch (Exception ex) {
            new StringBuffer().append("wrapString exception: ").append(ex).toString();
            new StringBuffer().append("Error: Could not wrap string ").append(s).toString();
        }

        // On any exception the unwrapped input is returned.
        return s;
    }

    private static int drawCenteredLines(Graphics g, String str, int x, int y) {
        int i = 0;
        int len = str.length();
        String str2 = "";

        int curLine = 0;
        int curY = y;

        while (i < len) {
            char c = str.charAt(i);

            // The last character of the string also ends a line, so the final fragment is drawn.
            if (c == '§' || (c & 0x4000) != 0 || c == '\n' || i == len - 1) {
                if (i == len - 1) {
                    str2 = new StringBuffer().append(str2).append(c).toString();
                }

                if ((c & 0x4000) != 0) {
                    c = str.charAt(i);
                    c = (char) (c & 0xFFFFBFFF);

                    str2 = new StringBuffer().append(str2).append(c).toString();
                }

                curLine++;
                // x is the centre: each line is shifted left by half its own width.
                drawString(g, str2, x - stringWidth(str2) / 2, curY);
                str2 = "";

                curY += lineHeights[currentFont] + cellPadding[currentFont];
            } else {
                str2 = new StringBuffer().append(str2).append(c).toString();
            }

            i++;
        }

        return curLine;
    }

    private static void drawStringById(Graphics g, int id, int x, int y) {
        if (id <= 0) {
            return;
        }

        drawString(g, strings[id], x, y);
    }

    // text drawing

    public static int drawString(Graphics g, String s, int x, int y) {
        if (s == null) {
            return 0;
        }

        // Returns the number of lines, counting each break marker or flagged character.
        int lines = 1;
        int font = currentFont;
        int lx = x;
        int len = s.length();

        byte[] t = tileData[font];
        byte[] remap = avatarData[font];

        for (int c = 0; c < len; c++) {
            char ch = s.charAt(c);

            if (ch == '\r') {
                continue;
            }

            if (ch == ' ') {
                x += spaceWidth[font];
                continue;
            }

            if (ch == '§' || ch == '\n' || (ch & 0x4000) != 0) {
                x = lx;
                y += lineHeights[font] + cellPadding[font];
                lines++;

                if ((ch & 0x4000) == 0) {
                    continue;
                }

                ch = (char) (ch & 0xFFFFBFFF);
            }

            // Lines entirely above the top or below viewBottom are skipped. Line counting and
            // breaks still advance.
            if (y < -lineHeights[font] || y > viewBottom) {
                continue;
            }

            int k = glyphIndex(ch);
            int i = 0xFF & remap[k];
            int j = i * 7;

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
            // Each font's extra vertical shift is added to every glyph.
            int offsetY = t[j + 5] + altKeyCodes[font];
            byte advance = t[j + 6];

            // The clip limits drawing to this glyph's cell. The whole sheet is then drawn offset
            // so that cell lands at the pen position. The clip is left changed for the caller.
            g.setClip(x + offsetX, y + offsetY, width, height);
            g.drawImage(images[currentImage], x - srcX + offsetX, y - srcY + offsetY, 0);

            x += advance;
        }

        return lines;
    }

    public static int countLines(String s) {
        // No text still occupies one line.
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

    private static String truncateText(String str, int widthLimit) {
        if (str == null) {
            return null;
        }

        int strLen;
        // Text already narrower than the limit is returned without dots.
        if ((strLen = stringWidth(str)) < widthLimit) {
            return str;
        }

        int dotsLen = stringWidth("...");
        // Characters are dropped until the text plus "..." fits, but at least one character is
        // kept.
        for (int i = str.length(); strLen >= widthLimit - dotsLen && i > 1; strLen = stringWidth(str = str.substring(0, i))) {
            i--;
        }

        return new StringBuffer().append(str).append("...").toString();
    }

    // Loads one fifth of the images per step
    private static void loadImages(int step) {
        int imagesCount = imagePaths.length;
        int i;

        if (images == null) {
            images = new Image[imagesCount];
        }

        // Steps 0..4 split 38 paths as 0-7, 7-15, 15-22, 22-30 and 30-38, so five steps load all
        // of them once.
        int start = step * imagesCount / 5;
        int end = (step + 1) * imagesCount / 5;

        try {
            // An exception stops the remaining images of this step, and those entries stay null.
            for (i = start; i < end; i++) {

                // Index 30 is never loaded, so images[30] stays null.
                if (i == 30)
                    continue;

                images[i] = Image.createImage(imagePaths[i]);

                new StringBuffer().append("Loaded image #").append(i).append(": ").append(imagePaths[i])
                        .toString();
            }
        } catch (Exception ex) {
            new StringBuffer().append("Error loading image: ").append(ex).toString();
        }
    }

    private static void checkRememberLogin() {
        new StringBuffer().append("rememberLogin = ").append(rememberLogin).toString();
        // Both the saved password and login must be non-empty for the remembered path.
        if (rememberLogin && !"".equals(password) && !"".equals(login)) {
            changeState(35);
            return;
        }
        changeState(4);
    }

    private static void initLayout() {
        bottomBarWidth = 0 + screenWidth + 0;
        bottomBarHeight = 34;
        // images 17 and 33 must already be loaded, or this throws.
        barInset = images[17].getHeight();

        contentWidth = bottomBarWidth;
        topLimit = 36;
        barTopOffset = images[33].getHeight();
    }

    private static void drawItem(Graphics g, Widget item) {
        drawRow(g, item, true);
    }
}
