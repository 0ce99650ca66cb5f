import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
    public static byte[][] tileData;
    public static byte[][] avatarData;
    public static byte[] fontHeights = {9, 10};
    public static byte[] fontYOffsets = {-4, -4};
    public static byte[] lineSpacings = {3, 5};
    public static int extraState;
    public static String[] texts;
    public static Image[] images;
    public static MenuScreen[] screens;
    public static int[] screenStack;
    public static int currentScreenId = -1;
    public static MenuScreen currentScreen = null;
    public static Widget selectedItem;
    public static boolean busy;
    public static int bottomBarHeight;
    public static int listTop;
    public static int listLeft;
    public static int listRight;
    public static int headerHeight;
    public static int footerTop;
    private static int cursorX;
    private static int cursorY;
    private static int scrollBarWidth = 0;
    private static boolean followFocus = false;
    public static int keyState;
    public static int commentDepth;
    public static int openMessageId;
    public static Image[] tileImages;
    // Eight ints per cached tile: x, y, zoom, ..., screen x (5), screen y (6), state (7).
    public static int[] tileInfo;
    // Nine (dx, dy) pairs: the tile itself and its neighbours.
    public static final int[] neighborOffsets = {0, 0, -1, 0, 1, 0, 0, -1, 0, 1, 1, 1, -1, 1, 1, -1, -1, -1};
    private static int galileoCounter = 0;
    private static int tileServer = 0;
    private static int[] neighborTileX;
    private static int[] neighborTileY;
    // Four ints per stored tile: record id, x, y, zoom.
    public static int[] storedTiles;
    public static int lastStoredTile = -1;
    public static int mapSource = 0;
    public static int pendingTile = -1;
    public static int tileTimeout = 30000;
    public static MapWorker mapWorker;
    public static int mapState;
    public static int mapX;
    public static int mapY;
    public static int zoom;
    public static int tileSize;
    public static Game instance;
    public static int screenWidth;
    public static int screenHeight;
    public static int mapCenterX;
    public static int mapCenterY;
    public static String login;
    public static String password;

    private static String commentsUrl(int messageId) {
        return new StringBuffer().append("http://service.example/mobile/comments?login=").append(MainCanvas.urlEncode(login))
                .append("&password=").append(MainCanvas.urlEncode(password)).append("&message_id=").append(messageId).toString();
    }

    private static void openComments() {
        if (currentScreenId != 20 && currentScreenId != 44) {
            if (61 + commentDepth + 1 >= screens.length) {
                return;
            }
            commentDepth++;
            if (selectedItem == currentScreen.items[0]) {
                return;
            }
        } else {
            commentDepth = 0;
        }
        if (selectedItem.commentCount != 0) {
            requestUrl(commentsUrl(selectedItem.itemId), false);
            createCommentsScreen();
            return;
        }
        createCommentsScreen();
        currentScreen.itemCount = 1;
        addCommentInput();
    }

    private static void createCommentsScreen() {
        // Each comment level gets its own screen slot starting at 61.
        int screenId = 61 + commentDepth;
        screens[screenId] = new MenuScreen(screenId);
        MenuScreen screen = screens[screenId];
        screen.selected = 0;
        screen.titleId = 11;
        screen.leftKey = 47;
        screen.rightKey = 22;
        screen.styleId = 49;
        screen.flags = 1025;
        screen.itemCount = 3;
        screen.items = new Widget[128];
        screen.items[0] = selectedItem;
        screen.items[1] = new Widget(screenId);
        screen.items[1].type = 3;
        screen.items[1].selectable = false;
        screen.items[2] = new Widget(screenId);
        screen.items[2].type = 4;
        screen.items[2].iconIndex = 68;
        screen.items[2].selectable = false;
        screen.scrollOffset = 0;
        screens[22].targetScreen = screenId;
        screens[45].targetScreen = screenId;
        openMessageId = selectedItem.itemId;
        showScreen(screenId);
    }

    private static void addCommentInput() {
        currentScreen.items[currentScreen.itemCount] = new Widget(currentScreenId);
        Widget separator = currentScreen.items[currentScreen.itemCount];
        separator.type = 3;
        separator.selectable = false;
        currentScreen.itemCount++;
        currentScreen.items[currentScreen.itemCount] = new Widget(currentScreenId);
        Widget input = currentScreen.items[currentScreen.itemCount];
        input.type = 2;
        input.maxLength = 83;
        input.text = "";
        input.editable = true;
        currentScreen.itemCount++;
        currentScreen.items[currentScreen.itemCount] = new Widget(currentScreenId);
        Widget button = currentScreen.items[currentScreen.itemCount];
        button.type = 6;
        button.iconIndex = 45;
        button.labelIndex = 37;
        button.selectable = false;
        currentScreen.itemCount++;
    }

    private static void drawMessage(Graphics graphics, Widget item, boolean redraw) {
        MenuScreen layout = currentScreen;
        if (currentScreen.isPopup) {
            layout = screens[screenStack[1]];
        }
        if (item.focused != item.wasFocused) {
            item.dirty = true;
        }
        boolean draw = item.dirty && redraw;
        setFont(1);
        int avatarX = cursorX + 5;
        int top = cursorY - layout.scrollOffset;
        int height = fontHeights[1] + lineSpacings[1] + 3 + item.lineCount * fontHeights[0]
                + (item.lineCount - 1) * lineSpacings[0] + 10;
        if (!"".equals(item.placeText) || item.commentCount != 0) {
            height += lineSpacings[0] + 3 + fontHeights[0];
        }
        int padding;
        if ((padding = 40 - height) > 0) {
            height += padding;
        }
        if (item.focused) {
            if (draw) {
                graphics.setClip(0, top, screenWidth - scrollBarWidth, height);
                graphics.setColor(619751);
                graphics.fillRect(0, top, screenWidth - scrollBarWidth, height);
            }
            while (followFocus && cursorY - layout.scrollOffset < listTop) {
                layout.scrollOffset--;
            }
            while (followFocus && cursorY - layout.scrollOffset + height > screenHeight - bottomBarHeight) {
                layout.scrollOffset++;
            }
        } else if (draw) {
            graphics.setClip(0, top, screenWidth - scrollBarWidth, height);
            graphics.setColor(4497151);
            graphics.fillRect(0, top, screenWidth - scrollBarWidth, height);
        }
        if (cursorY - layout.scrollOffset + height < listTop) {
            cursorY += height + 1;
            return;
        }
        if (cursorY - layout.scrollOffset > screenHeight - bottomBarHeight) {
            cursorY += height + 1;
            return;
        }
        cursorY += 5;
        int avatarY = cursorY - layout.scrollOffset;
        if (draw) {
            graphics.setClip(avatarX - 1, avatarY - 1, 32, 32);
            if (item.avatarId != -1) {
                graphics.drawImage(avatarImage(item.avatarId), avatarX, avatarY, 0);
                graphics.setColor(16777215);
                graphics.drawRect(avatarX - 1, avatarY - 1, 31, 31);
            }
        }
        cursorX += 34;
        if (draw) {
            setTextStyle(0, 3);
            int dateWidth = textWidth(item.date);
            int dateX = screenWidth - scrollBarWidth - 5 - dateWidth;
            int dateY = cursorY - layout.scrollOffset + fontHeights[1] - fontHeights[0];
            drawText(graphics, item.date, dateX, dateY);
            setFont(1);
            int loginWidth = dateX - cursorX - 5 - 1;
            String name = fitText(item.login, loginWidth);
            int nameX = cursorX + 5;
            int nameY = cursorY - layout.scrollOffset;
            setTextStyle(1, 20);
            drawText(graphics, name, nameX, nameY);
        }
        cursorY += fontHeights[1] + lineSpacings[1] + 3;
        int textX = cursorX + 5;
        int textY = cursorY - layout.scrollOffset;
        if (draw) {
            setTextStyle(0, 24);
            drawText(graphics, item.text, textX, textY);
            // The reply prefix is drawn again over the start of the text in another colour.
            setTextStyle(0, 3);
            drawText(graphics, item.replyTo, textX, textY);
        }
        cursorY += item.lineCount * fontHeights[0] + (item.lineCount - 1) * lineSpacings[0];
        if (padding > 0) {
            cursorY += padding;
        }
        if (!"".equals(item.placeText) || item.commentCount != 0) {
            cursorY += lineSpacings[0] + 3;
            if (draw) {
                setTextStyle(0, 3);
                int placeX = cursorX + 5;
                int placeY = cursorY - layout.scrollOffset;
                drawText(graphics, item.placeText, placeX, placeY);
                if (item.commentCount != 0) {
                    String comments;
                    int commentsWidth = textWidth(comments = new StringBuffer().append(texts[93]).append(item.commentCount).toString());
                    drawText(graphics, comments, screenWidth - scrollBarWidth - 5 - commentsWidth, cursorY - layout.scrollOffset);
                }
            }
            cursorY += fontHeights[0];
        }
        cursorY += 5;
        cursorX -= 34;
        if (draw && item.separator) {
            int lineY = cursorY - layout.scrollOffset;
            graphics.setClip(0, lineY, screenWidth - scrollBarWidth, 1);
            graphics.setColor(10670079);
            graphics.fillRect(0, lineY, screenWidth - scrollBarWidth, 1);
        }
        cursorY++;
    }

    private static void parseMessages(String json, MenuScreen screen) throws Exception {
        JsonMap response = new JsonMap(json);
        Widget[] items = screen.items;
        "feed".equals(response.getString("type"));
        JsonList messages;
        int count = (messages = response.getList("messages")).size();
        // Comment screens keep the parent message in the first slot.
        int offset = 0;
        if (screen != screens[20] && screen != screens[44]) {
            offset = 1;
        }
        if (count > items.length - offset) {
            count = items.length - offset;
        }
        for (int index = 0; index < count; index++) {
            JsonMap message = messages.getMap(index);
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
            int maxWidth = screenWidth - 5 - 10 - 30 - 4;
            setFont(0);
            item.text = wrapText(item.text, maxWidth);
            item.lineCount = countLines(item.text);
            item.date = message.getString("date");
            item.commentCount = message.optInt("num_comments", 0);
            String userLogin = message.getString("login");
            item.avatarId = setUserAvatar(userLogin, message.getString("avatar_url"));
            item.login = userLogin;
            setFont(0);
            int commentsWidth = textWidth(new StringBuffer().append(texts[93]).append(item.commentCount).toString());
            int reserved = item.commentCount == 0 ? 0 : commentsWidth;
            item.placeText = fitText(message.optString("place_name", ""), maxWidth - reserved);
        }
        screen.itemCount = count + offset;
        if (screen.itemCount == 0) {
            items[0] = new Widget(screen.id);
            items[0].type = 4;
            items[0].selectable = false;
            setFont(1);
            int maxWidth = screenWidth - 24;
            String emptyText = wrapText(texts[167], maxWidth);
            items[0].text = emptyText;
            items[0].lineCount = countLines(emptyText);
            screen.itemCount++;
        }
    }

    private static void drawTextItem(Graphics graphics, Widget item, boolean redraw) {
        MenuScreen layout = currentScreen;
        if (currentScreen.isPopup) {
            layout = screens[screenStack[1]];
        }
        if (item.focused != item.wasFocused) {
            item.dirty = true;
        }
        boolean draw = redraw;
        setTextStyle(0, 24);
        int textX = cursorX + 5;
        int top = cursorY - layout.scrollOffset;
        int height = item.lineCount * fontHeights[0] + (item.lineCount - 1) * lineSpacings[0] + 10;
        if (item.focused && currentScreenId != 49) {
            if (draw) {
                graphics.setClip(0, top, screenWidth - scrollBarWidth, height);
                graphics.setColor(619751);
                graphics.fillRect(0, top, screenWidth - scrollBarWidth, height);
            }
            while (followFocus && cursorY - layout.scrollOffset < listTop) {
                layout.scrollOffset--;
            }
            while (followFocus && cursorY - layout.scrollOffset + height > screenHeight - bottomBarHeight) {
                layout.scrollOffset++;
            }
        }
        if (cursorY - layout.scrollOffset + height < listTop) {
            cursorY += height + 1;
            return;
        }
        if (cursorY - layout.scrollOffset > screenHeight - bottomBarHeight) {
            cursorY += height + 1;
            return;
        }
        cursorY += 5;
        int textY = cursorY - layout.scrollOffset;
        if (draw) {
            drawText(graphics, item.text, textX, textY);
        }
        cursorY += item.lineCount * fontHeights[0] + (item.lineCount - 1) * lineSpacings[0];
        cursorY += 5;
        if (draw) {
            int lineY = cursorY - layout.scrollOffset;
            graphics.setClip(0, lineY, screenWidth - scrollBarWidth, 1);
            graphics.setColor(10670079);
            graphics.fillRect(0, lineY, screenWidth - scrollBarWidth, 1);
        }
        cursorY++;
    }

    private static void createOfferScreen() {
        MenuScreen screen;
        (screen = screens[49]).selected = 0;
        screen.titleId = 140;
        screen.leftKey = -1;
        screen.rightKey = -1;
        screen.styleId = 49;
        screen.flags = 1025;
        screen.itemCount = 4;
        screen.items = new Widget[screen.itemCount];
        screen.items[0] = selectedItem;
        screen.items[1] = new Widget(screen.id);
        screen.items[1].type = 14;
        screen.items[1].visible = false;
        screen.items[2] = new Widget(screen.id);
        screen.items[2].type = 3;
        screen.items[2].selectable = false;
        screen.items[2].visible = true;
        screen.items[3] = new Widget(screen.id);
        screen.items[3].type = 4;
        screen.items[3].iconIndex = 68;
        screen.items[3].selectable = false;
        screen.items[3].visible = true;
        screen.scrollOffset = 0;
    }

    private static void openOffer() {
        createOfferScreen();
        String url = new StringBuffer().append("http://service.example/mobile/offer?login=").append(MainCanvas.urlEncode(login))
                .append("&password=").append(MainCanvas.urlEncode(password)).append("&id=").append(selectedItem.itemId).toString();
        showScreen(49);
        requestUrl(url, false);
    }

    private static void parseOffers(String json) throws Exception {
        JsonList offers = new JsonList(json);
        MenuScreen screen;
        Widget[] items = (screen = screens[46]).items;
        int count = offers.size();
        for (int index = 0; index < count; index++) {
            JsonMap offer = offers.getMap(index);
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

    private static void parseOfferDescription(String json) throws Exception {
        JsonMap offer = new JsonMap(json);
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
        if (neighborTileX == null) {
            neighborTileX = new int[neighborOffsets.length >> 1];
        }
        if (neighborTileY == null) {
            neighborTileY = new int[neighborOffsets.length >> 1];
        }
        loadTileIndex();
        mapWorker = new MapWorker();
        tileSize = 256;
    }

    private static void updateTilePosition(int slot) {
        int tileX = tileInfo[slot * 8 + 0];
        int tileY = tileInfo[slot * 8 + 1];
        int offsetX = mapX - tileX * tileSize;
        int offsetY = mapY - tileY * tileSize;
        tileInfo[slot * 8 + 5] = mapCenterX - offsetX;
        tileInfo[slot * 8 + 6] = mapCenterY - offsetY;
    }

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

    private static int findReusableTileSlot() {
        for (int slot = 0; slot < 4; slot++) {
            int state;
            if ((state = tileInfo[slot * 8 + 7]) != 3 && state != 4 && tileImages[slot] == null && state == 0) {
                new StringBuffer().append("null tile #").append(slot).toString();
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
                if (zoom - tileZoom >= 0) {
                    usefulness = 20 - (zoom - tileZoom);
                } else {
                    usefulness = 20 - tileZoom;
                }
                if (usefulness < minUsefulness) {
                    minUsefulness = usefulness;
                    candidate = slot;
                }
            }
        }
        if (minUsefulness != 20) {
            new StringBuffer().append("most useless with zoom = ").append(tileInfo[candidate * 8 + 2]).append(" and uselessZ = ")
                    .append(minUsefulness).toString();
            return candidate;
        }
        int minArea = 100000;
        for (int slot = 0; slot < 4; slot++) {
            int state;
            if ((state = tileInfo[slot * 8 + 7]) != 3 && state != 4) {
                int tileX = tileInfo[slot * 8 + 0];
                int tileY = tileInfo[slot * 8 + 1];
                if (tileInfo[slot * 8 + 2] != zoom) {
                    return slot;
                }
                int area;
                if ((area = visibleTileArea(tileX, tileY)) < minArea) {
                    minArea = area;
                }
            }
        }
        new StringBuffer().append("most useless - with minArea = ").append(minArea).toString();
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
                if (centerX - mapX <= 32767 && centerX - mapX >= -32767 && centerY - mapY <= 32767 && centerY - mapY >= -32767) {
                    distance = (centerX - mapX) * (centerX - mapX) + (centerY - mapY) * (centerY - mapY);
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
        return (int) (System.currentTimeMillis() / 100L % 4L);
    }

    private static void loadTileIndex() {
        synchronized (MainCanvas.rmsLock) {
            byte[] data = MainCanvas.readRecord("vstrecher.rms", 2);
            storedTiles = MainCanvas.bytesToInts(data);
            if (storedTiles != null && storedTiles.length == 128) {
                for (int entry = 0; entry < 32; entry++) {
                    if (storedTiles[entry * 4 + 0] != -1) {
                        lastStoredTile = entry;
                    }
                }
                if (lastStoredTile == 31) {
                    lastStoredTile = (int) System.currentTimeMillis() / 100 % 32;
                    if (lastStoredTile < 0) {
                        lastStoredTile = -lastStoredTile;
                    }
                }
                new StringBuffer().append("*** lastStoredTile = ").append(lastStoredTile).toString();
            } else {
                storedTiles = new int[128];
                for (int entry = 0; entry < 32; entry++) {
                    storedTiles[entry * 4 + 0] = -1;
                    storedTiles[entry * 4 + 1] = -1;
                    storedTiles[entry * 4 + 2] = -1;
                    storedTiles[entry * 4 + 3] = -1;
                }
                MainCanvas.writeRecord("vstrecher.rms", 2, MainCanvas.intsToBytes(storedTiles));
                lastStoredTile = -1;
            }
        }
        int maxRecord;
        if ((maxRecord = maxStoredRecord()) + 1 > MainCanvas.nextRecordId) {
            MainCanvas.nextRecordId = maxRecord + 1;
        }
    }

    private static int loadTileFromStore(int x, int y, int z) {
        for (int entry = 0; entry < 32; entry++) {
            int recordId;
            if ((recordId = storedTiles[entry * 4 + 0]) != -1) {
                int storedX = storedTiles[entry * 4 + 1];
                int storedY = storedTiles[entry * 4 + 2];
                int storedZoom = storedTiles[entry * 4 + 3];
                if (x == storedX && y == storedY && z == storedZoom) {
                    synchronized (MainCanvas.rmsLock) {
                        try {
                            byte[] data = MainCanvas.readRecord("vstrecher.rms", recordId);
                            try {
                                int slot = findReusableTileSlot();
                                tileImages[slot] = Image.createImage(data, 0, data.length);
                                tileInfo[slot * 8 + 0] = storedX;
                                tileInfo[slot * 8 + 1] = storedY;
                                tileInfo[slot * 8 + 2] = storedZoom;
                                tileInfo[slot * 8 + 7] = 5;
                                tilesUpdated();
                                new StringBuffer().append("SUCCESS!!! Tile found in RMS in record #").append(recordId)
                                        .append(", new id = ").append(slot).toString();
                                return slot;
                            } catch (Exception imageError) {
                                new StringBuffer().append("Error: invalid image in RMS! ").append(imageError).toString();
                            }
                        } catch (Exception readError) {
                            new StringBuffer().append("ERROR: could not read from record #").append(recordId).append(": ")
                                    .append(readError).toString();
                        }
                    }
                }
            }
        }
        return -1;
    }

    private static int maxStoredRecord() {
        if (storedTiles == null) {
            return MainCanvas.nextRecordId;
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

    private static int visibleTileArea(int tileX, int tileY) {
        int offsetX = mapX - tileX * tileSize;
        int offsetY = mapY - tileY * tileSize;
        int left = mapCenterX - offsetX;
        int top = mapCenterY - offsetY;
        if (left <= screenWidth && top <= screenHeight && left + tileSize >= 0 && top + tileSize >= 0) {
            int visibleWidth = left > 0 ? screenWidth - left : tileSize + left;
            int visibleHeight = top > 0 ? screenHeight - top : tileSize + top;
            if (visibleWidth > screenWidth) {
                visibleWidth = screenWidth;
            }
            if (visibleHeight > screenHeight) {
                visibleHeight = screenHeight;
            }
            if (visibleWidth > tileSize) {
                visibleWidth = tileSize;
            }
            if (visibleHeight > tileSize) {
                visibleHeight = tileSize;
            }
            if (visibleHeight <= (screenHeight - 256) / 2) {
                return 0;
            }
            return visibleWidth * visibleHeight;
        }
        return 0;
    }

    private static int findTile(int x, int y, int z) {
        for (int slot = 0; slot < 4; slot++) {
            if (tileInfo[slot * 8 + 0] == x && tileInfo[slot * 8 + 1] == y && tileInfo[slot * 8 + 2] == z) {
                return slot;
            }
        }
        return -1;
    }
}
