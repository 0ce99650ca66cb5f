/*
 * Runs a full-screen MIDP canvas whose game thread loops until finished: each pass it updates
 * frame timing, drains queued key events and ticks the Game, then sleeps 30 ms. Key callbacks on
 * the UI thread map device key codes to small internal codes and push them into a 16-slot ring
 * buffer. The game thread turns those codes into press, release and repeat calls on Game. paint
 * draws a loading bar until Game exists, then the game plus a short-lived message box, and a
 * painting/inUpdate handshake under paintLock keeps drawing and ticking apart. Pausing works
 * through flags: hideNotify and showNotify set requests that the loop consumes at the start of a
 * pass. Settings persist as a version int followed by Game's data, and each record lives in its
 * own record store named by prefix plus id; static helpers also URL-encode text, pack ints as
 * bytes and check e-mail addresses and phone numbers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends Canvas implements Runnable
{

    // MIDlet
    public static VstrecherMIDlet midlet;
    /**
     * Set by the constructor; getScreenWidth, getScreenHeight and mapKeyCode read through it, so
     * they need the canvas to exist first.
     */
    public static MainCanvas instance;

    /**
     * Set in the constructor and again in sizeChanged; paint and the progress bar use these for
     * full-screen fills and clip resets.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Stays null while loading; updateGame creates it on its second pass, and input, drawing and
     * ticking all check it for null.
     */
    public static Game game = null;

    /**
     * Counts passes of the game loop that got through input and update without an exception.
     */
    public static int frameCount = 0;
    /**
     * Set by pause() and cleared by resume(); while it is true, every loop pass sends a location
     * update and sleeps an extra 30 ms.
     */
    static public boolean pauseRequested = false;
    /**
     * True while paused; key callbacks drop events, and the loop idles until a resume or hide
     * request arrives.
     */
    private static boolean pausing = false;
    /**
     * One-shot requests consumed by handlePause and handleResume at the start of a loop pass.
     */
    private static boolean hiding = false;
    private static boolean resuming = false;
    /**
     * The run loop exits once this becomes true.
     */
    static boolean finished = false;

    /**
     * Milliseconds: currentTime is the truncated system clock, frameDelta the clamped gap since
     * the last pass, and totalTime the sum of those gaps that is passed to Game.tick.
     */
    public static int totalTime, frameDelta, lastFrameTime, currentTime;

    /**
     * Held by saveGame and loadGame so one save or load runs at a time; loadGame calls saveGame
     * while holding it, which works because Java monitors are re-entrant.
     */
    public static Object saveLock = new Object();
    public static Object loadLock = new Object();

    /**
     * When set, the next paint fills the whole screen with one colour before anything else and
     * then resets the flag.
     */
    public static boolean clearScreen = false;

    /**
     * painting is true while paint draws, and inUpdate is true while Game.tick runs; both are set
     * under paintLock so a paint and a tick never overlap.
     */
    public static boolean painting = false;
    public static boolean inUpdate = false;
    private static final Object paintLock = new Object();

    /**
     * Ring buffer of pending key events: queueHead is the slot of the oldest event, queueCount how
     * many are waiting, and events that arrive while all 16 slots are full are dropped.
     */
    private final static int QUEUE_SIZE = 16;
    public static int[] keyQueue = new int[QUEUE_SIZE];
    public static int queueHead, queueCount;
    /**
     * Indexed by internal key code and sized MAX_KEYS (24), so every code from mapKeyCode (0 to
     * 21) fits.
     */
    public static boolean[] keysDown;

    /**
     * repeatKey re-sends a held key only while repeatEnabled is true, measuring from lastInputTime
     * (the last press other than next/prev) and lastRepeatTime.
     */
    public static boolean repeatEnabled;
    public static long lastInputTime, lastRepeatTime;

    // ---------------------------------------------

    public static String[] traceLog = null;

    public static int defaultMode = 3;

    // records
    public static int nextRecordIndex = 4;

    // updating
    public static boolean updateChecked;
    /**
     * Version string compared by isUpdateAvailable; null means no update is offered.
     */
    public static String latestVersion;

    // ---------------------------------------------

    public static int INVALID_VALUE = -99999;

    /**
     * While game is null, the first loop pass raises this from 0 to 1 and the second creates Game;
     * the loading bar draws it out of 21.
     */
    public static int loadProgress = 0;

    // ---------------------------------------------

    public static void sleepMillis(long millis)
    {
        // An interrupt is swallowed, so the sleep may end early without telling the caller.
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
        }
    }

    /**
     * Truncating the clock to int still gives correct differences, because int subtraction wraps
     * the same way. The gap is capped at 200 ms, so a stall such as a 5000 ms pause advances
     * totalTime by only 200.
     */
    private static void updateTiming()
    {
        currentTime = (int)System.currentTimeMillis();
        frameDelta = currentTime - lastFrameTime;
        lastFrameTime = currentTime;
        if (frameDelta > 200) // do NOT allow more than 200 frameDelta here!
            frameDelta = 200;
        totalTime += frameDelta;
    }

    // ---------------------

    private static void drawMessage(Graphics g)
    {
        // The box shows for 1700 ms after showMessage; messageStartTime of 0 means no message has
        // been shown yet. Timing uses currentTime from the last loop pass, not the clock at paint
        // time.
        if ((currentTime - messageStartTime < 1700) && (messageStartTime != 0))
        {
            final int OFFSET = 10;
            final int INFLATE_X = 4, INFLATE_Y = 4;

            Game.setFontState(0, 0x15);

            // count lines
            int lines = Game.countLines(message);
            int messageWidth = Game.stringWidth(message) + INFLATE_X * 2;
            // Text height plus padding: for 2 lines this is 8 + 2*lineHeight + lineSpacing - 1, so
            // the gap between lines is counted once per pair of lines.
            int messageHeight = INFLATE_Y * 2 + lines * Game.lineHeights[0] + (lines - 1) * Game.lineSpacings[0] - 1;

            // Clip to the box while drawing it, then widen the clip to the full screen again so
            // later drawing is not cut off.
            g.setClip(OFFSET, OFFSET, messageWidth, messageHeight);

            // background
            g.setColor(0xFFFFFF);
            g.fillRect(OFFSET, OFFSET, messageWidth, messageHeight);

            // border
            g.setColor(0x3079C6);
            g.drawRect(OFFSET, OFFSET, messageWidth - 1, messageHeight - 1);

            // now draw text
            Game.drawString(g, message, OFFSET + INFLATE_X, OFFSET + INFLATE_Y);

            g.setClip(0, 0, screenWidth, screenHeight);

            messageVisible = true;
        }
        else
        {
            // When the box expires, the screen is marked dirty once so the area it covered is
            // redrawn.
            if (messageVisible)
                Game.markDirty(); // refresh dirty screen rect

            messageVisible = false;
        }
    }

    public static boolean messageVisible;
    public static String message = "";
    public static int messageStartTime;

    /**
     * Wraps the text to the screen width minus 24 using font 0 and starts the 1700 ms display
     * window that drawMessage checks.
     */
    public static void showMessage(String s)
    {
        Game.setFont(0);
        message = Game.wrapText(s, Game.screenWidth - 24);
        messageStartTime = (int)System.currentTimeMillis();

        Game.markDirty(); // refresh dirty screen rect
    }

    /**
     * Opens the store named prefix plus id, for example "vstrecher.rms" with id 1 gives
     * "vstrecher.rms1", without creating it. It returns null when the store is missing or the read
     * fails, and the store is closed in every case.
     */
    public static synchronized byte[] loadRecord(String recordStoreFileName, int recordId)
    {
        // each record lives in its own record store, as record 1
        RecordStore rs = null;
        byte[] raw = null;
        String tmpRecordName = recordStoreFileName + recordId; // "record.rms0", "record.rms1", ...

        try
        {
            rs = RecordStore.openRecordStore(tmpRecordName, false);

            raw = rs.getRecord(1);
        }
        catch(RecordStoreException e)
        {
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch(RecordStoreException e)
            {
            }
        }

        return raw;
    }

    // save a record
    // recordId = 1..n for valid record ID's
    // recordId = -1 for new record
    // returns actual record id, or -1 when the write failed
    public static synchronized int saveRecord(String recordStoreFileName, int iRecord, byte[] data, int dataLen)
    {
        // With -1, the id is taken from nextRecordIndex, which then grows by one. The old store of
        // that name is deleted first, so the new store holds just this data as record 1.
        RecordStore rs = null;

        if (iRecord == -1)
        {
            iRecord = nextRecordIndex;
            ++nextRecordIndex;
        }

        String tmpRecordName = recordStoreFileName + iRecord;

        try
        {
            RecordStore.deleteRecordStore(tmpRecordName);
        }
        catch (Exception e)
        {
            // we don't care - just make sure it doesn't exist
        }

        try
        {
            rs = RecordStore.openRecordStore(tmpRecordName, true); // create record if not exists
            try
            {
                // A freshly created store has no record 1, so setRecord throws
                // InvalidRecordIDException and addRecord then creates the data as record 1.
                rs.setRecord(1, data, 0, dataLen);
            }
            catch(InvalidRecordIDException e)
            {
                rs.addRecord(data, 0, dataLen);
            }
        }
        catch (RecordStoreException e)
        {
            // Any failure returns -1; an id already taken from nextRecordIndex is not handed back.
            iRecord = -1;
        }
        catch (Exception e)
        {
            iRecord = -1;
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
            }
        }

        return iRecord;
    }

    /**
     * Writes the whole array, so data must not be null.
     */
    public static int saveRecord(String recordStoreFileName, int iRecord, byte[] data)
    {
        return saveRecord(recordStoreFileName, iRecord, data, data.length);
    }

    /**
     * Accepts null and swallows close errors so it can be used in finally blocks.
     */
    public final static void closeStream(InputStream in)
    {
        try
        {
            if (in != null)
                in.close();
        }
        catch (Exception e)
        {
        }
    }

    private static void closeStream(OutputStream out)
    {
        try
        {
            if (out != null)
                out.close();
        }
        catch (Exception e)
        {
        }
    }

    // ---------------------------------------------------------------------

    public static int toLowerChar(int c)
    {
        // convert uppercase Latin and Russian chars to lowercase
        if (c >= 'A' && c <= 'Z')
        {
            // ASCII upper and lower case letters are 0x20 apart: 'A' (0x41) becomes 'a' (0x61).
            c += 0x20;
        }
        else if (c >= 0x410 && c <= 0x42F)
        {
            // Cyrillic capitals U+0410 to U+042F map to U+0430 to U+044F; other characters, U+0401
            // among them, are returned unchanged.
            c += 0x20;
        }
        return c;
    }

    /**
     * Encodes the text as UTF-8 through writeUTF and percent-escapes each byte other than letters,
     * digits and . - * _ with lowercase hex, writing a space as '+'. Null gives an empty string.
     */
    public static String urlEncode(String message)
    {
        if (message == null) {return "";}

        StringBuffer ret = new StringBuffer();

        try
        {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bo);

            // WriteUTF will also write 2 byte length value to head of stream
            dos.writeUTF(message);

            ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());

            // read out the length that WriteUTF put in
            bi.read(); // msb
            // Skip the 2-byte length prefix written by writeUTF, so only the encoded characters
            // are read.
            bi.read(); // lsb

            int c = bi.read();
            while (c >= 0)
            {
                if ((c >= 'a' && c <= 'z') ||
                        (c >= 'A' && c <= 'Z') ||
                        (c >= '0' && c <= '9') ||
                        (c == '.') ||
                        (c == '-') ||
                        (c == '*') ||
                        (c == '_'))
                {
                    ret.append((char) c);
                }
                else if (c == ' ')
                {
                    ret.append ('+');
                }
                else
                {
                    if (c < 0x80)
                    {
                        // this character will encode as 1 byte
                        ret.append ('%');
                        // toHexString gives no leading zero, so values below 0x10 are padded: a
                        // newline (0x0A) becomes "%0a", while '/' (0x2F) becomes "%2f".
                        if (c < 0x10) {ret.append('0');}
                        ret.append(Integer.toHexString(c));
                    }
                    else if (c < 0xe0)
                    {
                        // this UNICODE character will encode as 2 bytes
                        ret.append ('%');
                        if (c < 0x10) {ret.append('0');}
                        ret.append(Integer.toHexString(c));
                        // A lead byte of 0xC0 to 0xDF is followed by one continuation byte: 'й'
                        // (U+0439) is D0 B9 and gives "%d0%b9".
                        c = bi.read();
                        ret.append ('%');
                        if (c < 0x10) {ret.append('0');}
                        ret.append(Integer.toHexString(c));
                    }
                    else if (c < 0xf0)
                    {
                        // this UNICODE character will encode as 3 bytes
                        ret.append ('%');
                        if (c < 0x10) {ret.append('0');}
                        ret.append(Integer.toHexString(c));
                        // A lead byte of 0xE0 to 0xEF is followed by two continuation bytes: '€'
                        // (U+20AC) is E2 82 AC and gives "%e2%82%ac".
                        c = bi.read();
                        ret.append ('%');
                        if (c < 0x10) {ret.append('0');}
                        ret.append(Integer.toHexString(c));
                        c = bi.read();
                        ret.append ('%');
                        if (c < 0x10) {ret.append('0');}
                        ret.append(Integer.toHexString(c));
                    }
                }
                c = bi.read();
            }
        }
        catch (IOException e)
        {
            // writeUTF throws an IOException when the encoded text exceeds 65535 bytes; the caller
            // then gets null.
            return null;
        }

        return ret.toString();
    }

    /**
     * Packs each int as 4 big-endian bytes, so 0x01020304 becomes 01 02 03 04, and null input
     * returns null.
     */
    public static byte[] intsToBytes(int[] ints)
    {
        if (ints == null)
            return null;

        int i, c = ints.length;

        byte[] bytes = new byte[c << 2];

        for (i = 0; i < c; i++)
        {
            bytes[i*4 + 0] = (byte)(ints[i] >>> 24);
            bytes[i*4 + 1] = (byte)(ints[i] >>> 16);
            bytes[i*4 + 2] = (byte)(ints[i] >>> 8);
            bytes[i*4 + 3] = (byte)(ints[i]);
        }

        return bytes;
    }

    /**
     * Reverses intsToBytes; leftover bytes beyond a multiple of 4 are ignored, so 10 bytes give 2
     * ints.
     */
    public static int[] bytesToInts(byte[] bytes)
    {
        if (bytes == null)
            return null;

        int i, c = bytes.length;

        int[] ints = new int[c >> 2];

        for (i = 0; i < (c >> 2); i++)
        {
            // The low three bytes are masked so a byte such as 0xFF adds 255, not -1. The top byte
            // needs no mask because shifting by 24 drops the sign-extended bits.
            ints[i] = (bytes[i*4 + 0] << 24) + ((bytes[i*4 + 1]&0xff) << 16) + ((bytes[i*4 + 2]&0xff) << 8) + (bytes[i*4 + 3]&0xff);
        }

        return ints;
    }

    public static boolean isEmail(String address)
    {
        if (address == null) return false;

        int atCount = 0;
        boolean hasAt = false;
        int dotsAfterAt = 0;

        for (int i = 0; i < address.length(); i++)
        {
            char c = address.charAt(i);
            if (
                    (c >= '0' && c <= '9') ||
                            (c >= 'A' && c <= 'Z') ||
                            (c >= 'a' && c <= 'z') ||
                            (c == '.') ||
                            (c == '@') ||
                            // rarely used chars
                            (c == '!') ||
                            (c == '#') ||
                            (c == '$') ||
                            (c == '%') ||
                            (c == '&') ||
                            (c == '\'') ||
                            (c == '+') ||
                            (c == '*') ||
                            (c == '+')  ||
                            (c == '-') ||
                            (c == '?') ||
                            (c == '^') ||
                            (c == '_') ||
                            (c == '`') ||
                            (c == '{') ||
                            (c == '|') ||
                            (c == '}') ||
                            (c == '~')
                    )
            {
                // Empty statement: the character is allowed and the loop goes on to count it.
                ;
            }
            else
            {
                return false;
            }

            // Dots count only once an '@' has been seen, so dots in the local part do not meet the
            // rule.
            if ((c == '.') && hasAt)
                dotsAfterAt++;

            if (c == '@')
            {
                atCount++;
                hasAt = true;
            }
        }

        boolean b = ((atCount == 1) && (dotsAfterAt > 0));

        return b;
    }

    public static boolean isPhoneNumber(String phone)
    {
        if (phone == null) return false;

        int digits = 0;
        int invalidCount = 0;
        int pluses = 0;

        for (int i = 0; i < phone.length(); i++)
        {
            char c = phone.charAt(i);
            if (c >= '0' && c <= '9') // actual digits
            {
                digits++;
            }
            else if (c == ' ' || c == '-' || c == '(' || c == ')')
            {
                ; // ignore
            }
            else
            {
                // Any character other than digits, space, '-', '(', ')' and '+' raises
                // invalidCount here. The letter checks below only add to counts already raised for
                // the same characters.
                if (c == '+')
                    pluses++;
                else
                    invalidCount++;
            }

            if (c >= 'A' && c <= 'Z' && c != 'P')
                invalidCount++;

            if (c >= 'a' && c <= 'z' && c != 'p')
                invalidCount++;

            if (c >= '\u0410' && c <= '\u0451')
                invalidCount++;
        }

        if (invalidCount != 0)
            return false;

        // "9161234567" passes as 10 digits with no plus, "8 (916) 123-45-67" as 11 digits led by
        // 8, and "+7 916 123 45 67" as more than 10 digits with one plus. "79161234567" fails: 11
        // digits with no plus and not led by 8.
        if (digits == 10 && pluses == 0)
            return true; // standard 10 digits number so Russian number without leading +7 or 8
        else if ((phone.length() > 0) && phone.charAt(0) == '8' && digits == 11 && pluses == 0)
            return true; // standard 11 digits Russian number with leading digit 8
        else
            if ((digits > 10) && (pluses == 1))
                return true; // international number (more than 10 digits) - e.g. +1 111-222-3333
            else
                return false;
    }

    // normalize phone numbers: keep only digits and bring Russian numbers to the 7XXXXXXXXXX form
    public static String normalizePhone(String phone)
    {
        // Null stays null and input that fails isPhoneNumber is returned unchanged; otherwise only
        // digits and '+' are kept before the prefix rules below.
        if (phone == null) return null;

        if (isPhoneNumber(phone))
        {
            String result = "";

            for (int i = 0; i < phone.length(); i++)
            {
                char c = phone.charAt(i);
                if ((c >= '0' && c <= '9') || c == '+')
                    result += c;
            }
            // "8 916 123-45-67" becomes "79161234567"; "+79161234567" drops the plus; "9161234567"
            // gains a leading 7; and "+1 111-222-3333" (12 characters after filtering) becomes
            // "11112223333". Other shapes, such as "4951234567", are returned as filtered.
            if (result.startsWith("7") && result.length() == 11)
                return result;
            else if (result.startsWith("+") && result.length() == 12)
                return result.substring(1);
            else if (result.startsWith("8") && result.length() == 11)
                return "7" + result.substring(1);
            else if (result.startsWith("9") && result.length() == 10)
                return "7" + result;
            else
                return result;
        }
        else
            return phone;
    }

    // ---------------------------------------------------------------------

    public MainCanvas(VstrecherMIDlet midlet, Display display)
    {
        // instance must be set before the size is read, because getScreenWidth goes through it.
        MainCanvas.midlet = midlet;

        instance = this;
        // Switch to full screen before measuring so the stored size covers the whole display.
        super.setFullScreenMode(true);

        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();

        keysDown = new boolean[MAX_KEYS];
    }

    /**
     * Requests a first paint, which shows the loading bar, and then starts run() on a new thread.
     */
    public final void startGameThread()
    {
        repaint();
        new Thread(this).start();
    }

    /**
     * Only raises requests; the game thread acts on them at the start of its next pass.
     */
    public static void resume()
    {
        resuming = true;
        pauseRequested = false;
    }

    public static void pause()
    {
        hiding = true;
        pauseRequested = true;
    }

    /**
     * Called by the platform when the canvas leaves the screen.
     */
    public final void hideNotify()
    {
        pause();
    }

    public final void showNotify()
    {
        // Full-screen mode is set again when the canvas returns to the screen.
        super.setFullScreenMode(true);
        resume();
    }

    // pause method
    private static void handlePause() throws IOException
    {
        // Clears queued events and held keys so no key stays pressed across the pause.
        clearInput();
        hiding = false;

        if (!pausing)
        {
            pausing = true;
        }
    }

    // resume method
    private static void handleResume() throws IOException
    {
        // Game.refresh runs only when the loop had actually entered the paused state.
        clearInput();
        resuming = false;

        if (pausing)
        {
            pausing = false;
            Game.refresh();
        }
    }

    /**
     * Each pass handles the pause and resume requests first, then timing, input and the Game
     * update, in that order, so input sees the current frame's time.
     */
    public final void run()
    {
        while(!finished)
        {
            if (pauseRequested)
            {
                Game.sendLocationUpdate();
                MainCanvas.sleepMillis(30);
            }

            // Paused with no pending request: sleep and skip the pass without updating or
            // painting.
            if (pausing && !resuming && !hiding)
            {
                MainCanvas.sleepMillis(30);
                continue;
            }

            // A canvas that is no longer shown pauses itself even if hideNotify did not arrive.
            if (!pausing && !isShown())
                pause();

            try
            {
                if (hiding)
                {
                    handlePause();
                    // continue skips the update and the sleep at the end of the pass; the next
                    // pass finds pausing set and idles.
                    continue;
                }
                if (resuming)
                {
                    // A resume falls through, so the same pass goes on to update the game.
                    handleResume();
                }

                updateTiming();
                processInput();
                updateGame();

                ++frameCount;
            }
            catch(Exception e)
            {
                // Exceptions are logged and the loop keeps running.
                VstrecherMIDlet.log("exception in main loop (1): " + e);
            }

            MainCanvas.sleepMillis(30);
            Thread.yield();
        }
    }

    // -----------------------------------------------------------------

    public final void paint(Graphics g)
    {
        // This fill runs before the lock check, so it happens even on a paint that then skips
        // drawing.
        if (clearScreen)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xC88096);
            g.fillRect(0, 0, screenWidth, screenHeight);

            clearScreen = false;
        }

        // Drawing is skipped while the game thread is updating so a half-updated state is never
        // painted; the paint flag blocks re-entry, and an update waits for a paint under way.
        synchronized (paintLock)
        {
            if (inUpdate)
                return;

            if (painting)
                return;

            painting = true;
        }

        try
        {
            // Drawing errors are swallowed so the painting flag is still reset below.
            drawGame(g);
        }
        catch (Exception e)
        {
        }

        // The message box is drawn last so it lies over the game image.
        drawMessage(g);

        synchronized (paintLock)
        {
            painting = false;
            // Wakes updateGame if it is waiting for this paint to finish.
            paintLock.notify();
        }
    }

    public final void sizeChanged(int w, int h)
    {
        screenWidth = w;
        screenHeight = h;
        // Stores the new size and repaints so fills and clips use it.
        repaint();
    }

    public static int getScreenWidth()
    {
        return instance.getWidth();
    }

    public static int getScreenHeight()
    {
        return instance.getHeight();
    }

    // -----------------------------------------------------------------

    private final static int MAX_KEYS = 24;

    public final void keyPressed(int keyCode)
    {
        // Key events are dropped while paused.
        if (!pausing)
        {
            int key = mapKeyCode(keyCode);
            enqueueKey(key);
        }
    }

    public final void keyReleased(int keyCode)
    {
        if (!pausing)
        {
            int key = mapKeyCode(keyCode);
            // Bit 31 marks a release; internal codes are small positive numbers, so the mark never
            // clashes with a code.
            enqueueKey(key | (1 << 31));
        }
    }

    private static void enqueueKey(int key)
    {
        synchronized (keyQueue)
        {
            if (queueCount < QUEUE_SIZE)
            {
                // Writes behind the oldest event, wrapping around: with queueHead 14 and
                // queueCount 3, the new event goes to slot 1.
                keyQueue[(queueHead + queueCount) % QUEUE_SIZE] = key;
                queueCount++;
            }
        }
    }

    /**
     * Empties the ring buffer under its lock and marks every key as released.
     */
    public static void clearInput()
    {
        synchronized (keyQueue)
        {
            queueHead = queueCount = 0;
        }
        for (int i = 0; i < keysDown.length; i++)
        {
            keysDown[i] = false;
        }
    }

    /**
     * Drains the queue on the game thread. A code of 0, from an empty queue or an unmapped key,
     * ends the drain, so events behind an unmapped press wait for the next pass.
     */
    private static void processInput() throws IOException
    {
        while (true)
        {
            // get the next key
            int key = 0;
            synchronized (keyQueue)
            {
                if (queueCount > 0)
                {
                    key = keyQueue[queueHead];
                    queueCount--;
                    queueHead++;
                    if (queueHead == QUEUE_SIZE)
                    {
                        queueHead = 0;
                    }
                }
            }
            // if there are no keys left then repeat any that are still down and exit
            if (key == 0)
            {
                // After the queue is empty, each key still down is repeated once per pass.
                for (int i = 0; i < keysDown.length; i++)
                {
                    if (keysDown[i])
                    {
                        repeatKey(i);
                    }
                }
                break;
            }
            // process the key into a key down event or key up event
            if ((key & (1 << 31)) == 0)
            {
                handleKeyDown(key);
            }
            else
            {
                handleKeyUp(key & 0x7fffffff);
            }
        }
    }

    private static void handleKeyDown(int key)  throws IOException
    {
        key = key & 0x7fffffff;
        keysDown[key] = true;
        // Only keys other than next and prev reset the repeat timing and disable repeat.
        if (key != KEY_NEXT && key != KEY_PREV)
        {
            repeatEnabled = false;
            lastInputTime = System.currentTimeMillis();
            lastRepeatTime = lastInputTime;
        }

        if (game != null)
        {
            game.onKeyPressed(key);
        }

        // Next and Prev keys are not held down, so they never repeat
        if (key == KEY_NEXT || key == KEY_PREV)
        {
            // Next and prev are cleared straight after the press, so repeatKey never sees them
            // held.
            keysDown[key] = false;
        }
    }

    private static void handleKeyUp(int key) throws IOException
    {
        key = key & 0x7fffffff;
        // The release bit has already been removed by the caller, so this mask leaves the code as
        // it is.
        keysDown[key] = false;
        if (game != null)
        {
            Game.onKeyReleased(key);
        }
    }

    /**
     * Game.moveView runs for each held key on every pass. With repeat enabled, a key pressed at
     * t=0 is sent again only after 500 ms since the last press and more than 140 ms since the last
     * repeat, checked at the 30 ms pace of the loop.
     */
    private static void repeatKey(int key) throws IOException
    {
        if (game != null)
        {
            Game.moveView(key);
        }

        // when enabled, a held key repeats after 500 ms, then every 140 ms
        long now;
        if (repeatEnabled && ((now = System.currentTimeMillis()) - lastInputTime > 500) && (now - lastRepeatTime > 140))
        {
            if (game != null)
            {
                game.onKeyPressed(key);
            }
            lastRepeatTime = now;
        }
    }

    private static int mapKeyCode(int keyCode)
    {
        // try the standard game actions first

        try
        {
            // Game actions are tried first; getGameAction throws for an invalid code, which is
            // caught so the raw-code table below still applies. On devices that give number keys a
            // game action, those keys come back here as directions.
            switch (instance.getGameAction(keyCode))
            {
                case UP:
                    return KEY_UP;
                case LEFT:
                    return KEY_LEFT;
                case RIGHT:
                    return KEY_RIGHT;
                case DOWN:
                    return KEY_DOWN;
                case FIRE:
                    return KEY_FIRE;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }

        // fall back to device specific key codes

        int key = 0;

        // Raw key codes with no game action are mapped directly; a code not in this table maps to
        // 0, which the input code treats as no key.
        switch (keyCode)
        {
            case Canvas.KEY_NUM0:
                key = KEY_NUM0;
                break;
            case Canvas.KEY_NUM1:
                key = KEY_NUM1;
                break;
            case Canvas.KEY_NUM2:
                key = KEY_NUM2;
                break;
            case Canvas.KEY_NUM3:
                key = KEY_NUM3;
                break;
            case Canvas.KEY_NUM4:
                key = KEY_NUM4;
                break;
            case Canvas.KEY_NUM5:
                key = KEY_NUM5;
                break;
            case Canvas.KEY_NUM6:
                key = KEY_NUM6;
                break;
            case Canvas.KEY_NUM7:
                key = KEY_NUM7;
                break;
            case Canvas.KEY_NUM8:
                key = KEY_NUM8;
                break;
            case Canvas.KEY_NUM9:
                key = KEY_NUM9;
                break;
            case Canvas.KEY_STAR:
                key = KEY_STAR;
                break;
            case Canvas.KEY_POUND:
                key = KEY_POUND;
                break;
            case -1:
            case 1:
                key = KEY_UP;
                break;
            case -6:
            case 6:
                key = KEY_DOWN;
                break;
            case -2:
            case 2:
                key = KEY_LEFT;
                break;
            case -5:
            case 5:
                key = KEY_RIGHT;
                break;
            case -999239:
            case -20:
            case 20:
                key = KEY_FIRE;
                break;
            case -10:
            case -21:
            case 21:
            case -999241:
                key = KEY_PREV;
                break;
            case -22:
            case -11:
            case -7:
            case 22:
                key = KEY_NEXT;
                break;
            case -999243:
               // These codes map to 8 and 9, which lie between KEY_PREV (7) and KEY_NUM0 (10) in
               // the internal code range.
               key = 8;
               break;
            case -999242:
               key = 9;
               break;
        }

        return key;
    }

    /**
     * Internal codes: directions and fire are 1 to 5, next and prev 6 and 7, digits 10 to 19, star
     * 20 and pound 21, all below MAX_KEYS so they can index keysDown.
     */
    private final static int KEY_NUM0 = 10;
    private final static int KEY_NUM1 = 11;
    private final static int KEY_NUM2 = 12;
    private final static int KEY_NUM3 = 13;
    private final static int KEY_NUM4 = 14;
    private final static int KEY_NUM5 = 15;
    private final static int KEY_NUM6 = 16;
    private final static int KEY_NUM7 = 17;
    private final static int KEY_NUM8 = 18;
    private final static int KEY_NUM9 = 19;

    private final static int KEY_STAR = 20;
    private final static int KEY_POUND = 21;
    private final static int KEY_UP = 1;
    private final static int KEY_DOWN = 2;
    private final static int KEY_LEFT = 3;
    private final static int KEY_RIGHT = 4;
    private final static int KEY_FIRE = 5;
    private final static int KEY_NEXT = 6;
    private final static int KEY_PREV = 7;

    // -----------------------------------------------------------------

    // exit app nicely
    public static void exitApp()
    {
        // Lets the MIDlet clean up, tells the platform it is done, and then clears the static
        // instance.
        VstrecherMIDlet.instance.destroyApp(true);
        VstrecherMIDlet.instance.notifyDestroyed();
        VstrecherMIDlet.instance = null;
    }

    private void updateGame() throws IOException, InterruptedException
    {
        if (game != null)
        {
            // Waits for any paint under way, then sets inUpdate so paints skip drawing until the
            // tick ends.
            synchronized (paintLock)
            {
                while (painting)
                    paintLock.wait();
                inUpdate = true;
            }
            game.tick(totalTime);
            inUpdate = false;
        }
        else
        {
            // Loading takes two passes: the first raises loadProgress from 0 to 1, and the second
            // creates Game.
            if (loadProgress == 1)
            {
                game = new Game(this);
            }
            else
            {
                ++loadProgress;
            }
        }

        // A repaint is requested only when no paint is running.
        if (!painting)
            repaint();
    }

    private static void drawProgress(Graphics g, int progress, int total)
    {
        final int HEIGHT = 20;
        final int OFFSET = 10;

        g.setColor(0x449EFF); // light blue
        g.fillRect(0, 0, screenWidth, screenHeight);

        int barWidth = screenWidth - OFFSET * 2;
        int barX = (screenWidth - barWidth) >> 1;
        // For a 240-wide screen the bar is 220 wide at x 10, centred vertically; at progress 1 of
        // 21 the fill is 217 * 1 / 21 = 10 px wide, and total must not be zero.
        int barY = (screenHeight - HEIGHT) >> 1;

        g.setColor(0xFFFFFF);
        g.drawRect(barX, barY, barWidth, HEIGHT);
        g.setColor(0xFFFFFF);
        g.fillRect(barX + 2, barY + 2, (barWidth - 3) * progress / total, HEIGHT - 3);
    }

    /**
     * Until Game exists, a loading bar is drawn with loadProgress out of 21.
     */
    private static void drawGame(Graphics g)
    {
        if (game != null)
        {
            // draw game
            game.draw(g);
        }
        else
        {
            // draw loading progress bar
            drawProgress(g, loadProgress, 21);
        }
    }

    private static String getAppVersion()
    {
        // Reads the MIDlet-Version attribute from the application descriptor or manifest.
        return midlet.getAppProperty("MIDlet-Version");
    }

    // true if latestVersion is newer than the running MIDlet version
    public static boolean isUpdateAvailable()
    {
        if (latestVersion == null)
            return false;

        String currentVersion = getAppVersion();
        // Each version part is read as a single character at a fixed offset, so this only works
        // for "X.Y.Z" or "X.Y" (revision 0) with one digit each; "1.10.2" would read a minor of 1
        // and a revision of 0.
        int currentMajor = Integer.parseInt(currentVersion.substring(0, 1));
        int currentMinor = Integer.parseInt(currentVersion.substring(2, 3));
        int currentRevision = currentVersion.length() < 5 ? 0 : Integer.parseInt(currentVersion.substring(4, 5));
        int latestMajor = Integer.parseInt(latestVersion.substring(0, 1));
        int latestMinor = Integer.parseInt(latestVersion.substring(2, 3));
        int latestRevision = latestVersion.length() < 5 ? 0 : Integer.parseInt(latestVersion.substring(4, 5));

        // Compares major, then minor, then revision: with current "1.2.3", latest "1.3" gives
        // true, while latest "1.2" reads as revision 0 and gives false.
        if (latestMajor > currentMajor)
            return true;
        else
            if (latestMajor < currentMajor)
                return false;
            else if (latestMinor > currentMinor)
                return true;
            else if (latestMinor < currentMinor)
                return false;
            else if (latestRevision > currentRevision)
                return true;
            else
                return false;
    }

    /**
     * Writes format version 2 followed by Game's settings into one buffer and stores it as record
     * store "vstrecher.rms1"; success needs saveRecord to return 1.
     */
    public static boolean saveGame()
    {
        synchronized (saveLock)
        {
            boolean success = false;
            DataOutputStream out = null;
            try
            {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                out = new DataOutputStream(bo);
                out.writeInt(2); // save format version
                Game.saveSettings(out);

                // Always written to id 1; saveRecord returns -1 when the write failed.
                int r = MainCanvas.saveRecord("vstrecher.rms", 1, bo.toByteArray());

                success = (r == 1);
            }
            catch (Exception e)
            {
                success = false;
            }
            finally
            {
                // toByteArray has already copied the bytes, so closing the stream here cannot
                // affect the saved data.
                MainCanvas.closeStream(out);
            }

            return success;
        }
    }

    /**
     * Reads store "vstrecher.rms1" and passes the stream to Game.loadSettings only when its
     * leading int is 2.
     */
    public static boolean loadGame()
    {
        synchronized (saveLock)
        {
            boolean success = false;
            DataInputStream in = null;

            try
            {
                byte[] raw = MainCanvas.loadRecord("vstrecher.rms", 1);
                if (raw != null)
                {
                    ByteArrayInputStream bi = new ByteArrayInputStream(raw);
                    in = new DataInputStream(bi);
                    int gameVersion = in.readInt(); // needed to prevent loading incompatible game
                    if (gameVersion != 2)
                    {
                        // delete records
                        // The bad-version save is removed along with the other stores; a store
                        // that does not exist is skipped.
                        for (int i =0 ;i < 32; i++)
                        {
                            try
                            {
                                String tmpRecordName = "vstrecher.rms" + i;
                                // Removes stores "vstrecher.rms0" through "vstrecher.rms31",
                                // including the save just read.
                                RecordStore.deleteRecordStore(tmpRecordName);
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        success = false;
                    }
                    else
                    {
                        success = Game.loadSettings(in);
                    }
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                MainCanvas.closeStream(in);
            }

            // On any failure (no save, wrong version, read error or loadSettings returning false)
            // the current settings are saved, so a later load finds a valid record, and that
            // save's result is returned.
            if (!success)
            {
                success = saveGame();
            }

            return success;
        }
    }
}
