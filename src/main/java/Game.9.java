import javax.microedition.lcdui.Image;

public final class Game {
    public static byte[][] rawData;
    public static byte[][] rawBuffers;
    public static byte[] markerBytes = new byte[]{-4, -4};
    public static String[] texts;
    public static Image[] images;
    public static MenuScreen[] screens;
    public static int[] screenHistory;
    public static int currentScreen = -1;
    public static MenuScreen commentsScreen = null;
    public static Widget selectedItem;
    public static boolean refreshNeeded;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int lastKey;
    public static int tickCount;
    public static boolean firstRun = true;
    public static int listIndex;
    public static int listSize;
    private static int textMargin = 0;
    public static int menuTop;
    public static String responseText;
    public static int blinkPhase;
    public static Image[] tileImages;
    public static int[] tileInfo;
    private static int tileCounter = 0;
    private static int tileReplies = 0;
    public static int[] storedTiles;
    public static int lastStoredTile = -1;
    public static int transferProgress = -1;
    public static int lastTileSize = 30000;
    public static long lastUpdateTime;
    public static String[] friendLogins;
    public static Image[] smallAvatars;
    public static Image[] largeAvatars;
    public static int friendCount;
    public static boolean friendsLoading;
    public static boolean friendsLoaded = false;
    public static boolean friendsRequested = false;
    public static boolean avatarLoading = false;
    public static int[] avatarRecordIds;
    public static String[] avatarKeys;
    public static int lastStoredAvatar = -1;
    public static int currentPlaceId;
    public static int lastPositionX;
    public static int lastPositionY;
    public static boolean cellIdFound = false;
    public static byte[] responseData;
    public static boolean requestFinished;
    public static int responseLength;
    public static Game instance;
    public static int screenWidth;
    public static String userLogin;
    public static String userName;
    public static String avatarUrl;
    public static boolean loggedIn;
    public static int positionX;
    public static int positionY;
    public static int placeId = -1;
    public static String placeName;

    // Handles a finished HTTP request; the URL tells which kind of reply it is.
    public static void handleResponse(String url) {
        // Each URL check below is a separate if, not an else-if, so a reply is handled by every
        // block whose substring it contains. An early return still runs the finally block at the
        // end.
        try {
            // The login reply is acted on only while screen 35 is current, so a late reply on
            // another screen does nothing here.
            if (url.indexOf("/login?") != -1 && currentScreen == 35) {
                // An empty body on login means the request failed. A non-zero responseCode is
                // shown after texts[109]; otherwise texts[106] is appended. Either way back
                // returns to screen 4.
                if (responseLength == 0) {
                    screens[31].items[0].text = new StringBuffer().append(texts[107]).append("§").toString();
                    if (HttpFetcher.responseCode != 0) {
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(texts[109]).append(HttpFetcher.responseCode).toString();
                    } else {
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(texts[106]).toString();
                    }

                    screens[31].backScreen = 4;
                    showScreen(31);
                    return;
                }

                try {
                    String reply = new String(responseData, 0, responseLength, "UTF-8");
                    if (isServerError(reply)) {
                        return;
                    }

                    JsonObject json = new JsonObject(reply);
                    applyFlags(128);
                    JsonObject user = json.getObject("user");
                    userLogin = user.getString("login");
                    userName = user.getString("name");
                    screens[0].items[0].text = new StringBuffer().append(texts[82]).append(", ").append(userLogin).append("!").toString();
                    // Greeting width is the screen width less 14, less the width of images[16],
                    // less 10. With 240 and a 32-pixel image that is 184.
                    int width = screenWidth - 14 - images[16].getWidth() - 10;
                    // selectFont(1) comes right before each wrapText call here. Keep the pair
                    // together when changing either.
                    selectFont(1);
                    screens[0].items[0].text = wrapText(screens[0].items[0].text, width);
                    // lineCount must be recounted whenever the text is wrapped again.
                    screens[0].items[0].lineCount = countLines(screens[0].items[0].text);
                    screens[0].items[5].text = texts[25];
                    avatarUrl = user.getString("avatar_url");
                    positionX = user.getInt("position_x");
                    positionY = user.getInt("position_y");
                    cellIdFound = json.optBoolean("cellid_found", false);
                    String status = user.getString("status");
                    String statusTime = user.getString("status_update_time");
                    placeId = user.getInt("place_id");
                    placeName = user.getString("place_name");
                    updateUser(userLogin, userName, positionX, positionY, status, statusTime);
                    updateAvatar(userLogin, avatarUrl);
                    MainCanvas.latestVersion = json.getString("latest_version");
                    screens[36].items[3].text = new StringBuffer().append(texts[96]).append(MainCanvas.latestVersion).toString();
                    screens[38].items[1].text = MainCanvas.latestVersion;
                    selectFont(1);
                    // This width is the screen width less textMargin and 24. With 240 and a margin
                    // of 0 it is 216.
                    width = screenWidth - textMargin - 24;
                    screens[38].items[2].text = wrapText(json.optString("whats_new", ""), width);
                    screens[38].items[2].lineCount = countLines(screens[38].items[2].text);
                    screens[1].items[1].text = placeName;
                    currentPlaceId = placeId;
                    // loggedIn is set only after every field above has been read. An exception
                    // earlier goes to the catch and leaves it as it was.
                    loggedIn = true;
                    showScreen(51);
                } catch (Exception e) {
                    screens[31].items[0].text = new StringBuffer().append(texts[107]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                    screens[31].backScreen = 4;
                    showScreen(31);
                    return;
                }
            }

            // Status replies update the position on any screen, and the move from screen 2 to 3
            // happens even with an empty body.
            if (url.indexOf("/status?") != -1) {
                if (responseLength != 0) {
                    try {
                        String reply = new String(responseData, 0, responseLength, "UTF-8");
                        if (isServerError(reply)) {
                            return;
                        }

                        JsonObject json = new JsonObject(reply);
                        positionX = json.getInt("position_x");
                        positionY = json.getInt("position_y");
                        cellIdFound = json.optBoolean("cellid_found", false);
                        // Here the last position is stored on every successful reply. In the
                        // /updateLocation? block it is stored only when screen 2 was current.
                        lastPositionX = positionX;
                        lastPositionY = positionY;
                        updateUser(userLogin, null, positionX, positionY, null, null);
                    } catch (Exception e) {
                        screens[31].items[0].text = new StringBuffer().append(texts[110]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].backScreen = 0;
                        showScreen(31);
                        return;
                    }
                }

                if (currentScreen == 2) {
                    showScreen(3);
                }
            }

            if (url.indexOf("/updateLocation?") != -1) {
                if (responseLength != 0) {
                    try {
                        String reply = new String(responseData, 0, responseLength, "UTF-8");
                        if (isServerError(reply)) {
                            return;
                        }

                        JsonObject json = new JsonObject(reply);
                        positionX = json.getInt("position_x");
                        positionY = json.getInt("position_y");
                        cellIdFound = json.optBoolean("cellid_found", false);
                        updateUser(userLogin, null, positionX, positionY, null, null);
                        new StringBuffer().append("cellIdFound = ").append(cellIdFound).append(" pos - (").append(positionX).append(", ").append(positionY).append(")").toString();
                    } catch (Exception e) {
                        screens[31].items[0].text = new StringBuffer().append(texts[110]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].backScreen = 0;
                        showScreen(31);
                        return;
                    }
                }

                if (currentScreen == 2) {
                    showScreen(3);
                    // The last position is saved only on this screen switch, so replies on other
                    // screens leave it behind positionX and positionY.
                    lastPositionX = positionX;
                    lastPositionY = positionY;
                }
            }

            // Only a server error or a decoding failure stops the return to screen 0. The body is
            // otherwise not read.
            if (url.indexOf("/addPlace?") != -1) {
                if (responseLength != 0) {
                    try {
                        String reply = new String(responseData, 0, responseLength, "UTF-8");
                        if (isServerError(reply)) {
                            return;
                        }
                    } catch (Exception e) {
                        screens[31].items[0].text = new StringBuffer().append(texts[111]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].backScreen = 1;
                        showScreen(31);
                        return;
                    }
                }

                showScreen(0);
            }

            // The feed is parsed into screens[20] while screen 21 is current, and screen 20 is
            // shown on success.
            if (url.indexOf("/feed?") != -1 && currentScreen == 21) {
                if (responseLength != 0) {
                    try {
                        responseText = new String(responseData, 0, responseLength, "UTF-8");
                        if (isServerError(responseText)) {
                            return;
                        }

                        parseFeed(responseText, screens[20]);
                    } catch (Exception e) {
                        new StringBuffer().append("Error: receiving feed: ").append(e).toString();
                        screens[31].items[0].text = new StringBuffer().append(texts[112]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].backScreen = 0;
                        showScreen(31);
                        return;
                    }

                    showScreen(20);
                } else {
                    // An empty feed shows texts[112] alone, without the "§" detail.
                    screens[31].items[0].text = texts[112];
                    screens[31].backScreen = 0;
                    showScreen(31);
                }
            }

            // The public feed fills screens[44] while screen 43 is current.
            if (url.indexOf("/publicFeed?") != -1 && currentScreen == 43) {
                if (responseLength != 0) {
                    try {
                        responseText = new String(responseData, 0, responseLength, "UTF-8");
                        if (isServerError(responseText)) {
                            return;
                        }

                        parseFeed(responseText, screens[44]);
                    } catch (Exception e) {
                        new StringBuffer().append("Error: receiving feed: ").append(e).toString();
                        screens[31].items[0].text = new StringBuffer().append(texts[112]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].backScreen = 0;
                        showScreen(31);
                        return;
                    }

                    showScreen(44);
                } else {
                    screens[31].items[0].text = texts[112];
                    screens[31].backScreen = 0;
                    showScreen(31);
                }
            }

            // Comments are accepted on any screen numbered 61 or higher. They are parsed into
            // commentsScreen, and the view is refreshed afterwards.
            if (url.indexOf("/comments?") != -1 && currentScreen >= 61) {
                if (responseLength != 0) {
                    try {
                        responseText = new String(responseData, 0, responseLength, "UTF-8");
                        if (isServerError(responseText)) {
                            return;
                        }

                        parseFeed(responseText, commentsScreen);
                        updateCommentsView();
                    } catch (Exception e) {
                        new StringBuffer().append("Error: receiving feed: ").append(e).toString();
                        screens[31].items[0].text = new StringBuffer().append(texts[112]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].backScreen = 0;
                        showScreen(31);
                        return;
                    }
                }
            }

            if (url.indexOf("/addComment?") != -1 && currentScreen == 37) {
                refreshNeeded = true;
                goBack();
                // Both goBack calls must come before the history is read. The commentCount
                // increment uses screenHistory[0] as it stands after the two pops, and bumps the
                // selected item of that screen.
                goBack();
                screens[screenHistory[0]].items[screens[screenHistory[0]].selectedIndex].commentCount++;
                // The list for the item is requested again with requestUrlFor(selectedItem.id), so
                // the new comment shows after reload.
                String request = requestUrlFor(selectedItem.id);
                sendRequest(request, false);
                reloadScreen();
            }

            // The offer list is parsed while screen 47 is current and shown on screen 46.
            if (url.indexOf("/offers") != -1 && currentScreen == 47) {
                if (responseLength != 0) {
                    try {
                        responseText = new String(responseData, 0, responseLength, "UTF-8");
                        if (isServerError(responseText)) {
                            return;
                        }

                        parseOffers(responseText);
                    } catch (Exception e) {
                        new StringBuffer().append("Error: receiving special offers: ").append(e).toString();
                        screens[31].items[0].text = new StringBuffer().append(texts[117]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].backScreen = 0;
                        showScreen(31);
                        return;
                    }

                    showScreen(46);
                } else {
                    screens[31].items[0].text = texts[117];
                    screens[31].backScreen = 0;
                    showScreen(31);
                }
            }

            // A single offer is parsed and shown on screen 49, the same screen that must be
            // current.
            if (url.indexOf("/offer?") != -1 && currentScreen == 49) {
                if (responseLength != 0) {
                    try {
                        responseText = new String(responseData, 0, responseLength, "UTF-8");
                        if (isServerError(responseText)) {
                            return;
                        }

                        parseOffer(responseText);
                    } catch (Exception e) {
                        new StringBuffer().append("Error: receiving special offer: ").append(e).toString();
                        screens[31].items[0].text = new StringBuffer().append(texts[117]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].backScreen = 0;
                        showScreen(31);
                        return;
                    }

                    showScreen(49);
                } else {
                    screens[31].items[0].text = texts[117];
                    screens[31].backScreen = 0;
                    showScreen(31);
                }
            }

            // This block needs a non-empty body. An empty friendsList reply leaves the screen and
            // the item 6 target as they were.
            if (url.indexOf("/friendsList?") != -1 && currentScreen == 40 && responseLength != 0) {
                try {
                    String reply = new String(responseData, 0, responseLength, "UTF-8");
                    if (isServerError(reply)) {
                        return;
                    }

                    parseFriendList(reply, false);
                } catch (Exception e) {
                    new StringBuffer().append("Error: receiving friendsList: ").append(e).toString();
                    screens[31].items[0].text = new StringBuffer().append(texts[113]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                    screens[31].backScreen = 0;
                    showScreen(31);
                    return;
                }

                // After a friend list arrives, item 6 of screen 0 leads to screen 39.
                screens[0].items[6].targetScreen = 39;
                refreshNeeded = true;
                // When history slot 2 holds 35, the login flow goes on to screen 38 if an update
                // is available and to screen 0 otherwise. Any other path shows the friend list,
                // screen 39.
                if (screenHistory[2] == 35) {
                    if (MainCanvas.isUpdateAvailable()) {
                        showScreen(38);
                    } else {
                        showScreen(0);
                    }
                } else {
                    showScreen(39);
                }
            }

            if (url.indexOf("/friendRequest?") != -1 && currentScreen == 51 && responseLength != 0) {
                try {
                    String reply = new String(responseData, 0, responseLength, "UTF-8");
                    if (isServerError(reply)) {
                        return;
                    }

                    parseFriendList(reply, true);
                } catch (Exception e) {
                    new StringBuffer().append("Error: receiving friendRequests: ").append(e).toString();
                    screens[31].items[0].text = new StringBuffer().append(texts[113]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                    screens[31].backScreen = 0;
                    showScreen(31);
                    return;
                }

                // Screen 40 is the screen the /friendsList? block above requires to be current.
                showScreen(40);
            }

            if (url.indexOf("google") != -1 || url.indexOf("openstreetmap") != -1) {
                // Both counters go up for every tile reply, including empty ones.
                ++tileReplies;
                ++tileCounter;
                if (responseLength != 0) {
                    int tileX = 0;
                    int tileY = 0;
                    int zoom = 0;
                    if (url.indexOf("google") != -1) {
                        // The Google tile URL must carry x=, &y=, &z= and &s= in that order. For
                        // "...x=5&y=7&z=3&s=..." the parse gives tileX 5, tileY 7, zoom 3.
                        tileX = Integer.parseInt(url.substring(url.indexOf("x=") + 2, url.indexOf("&y=")));
                        tileY = Integer.parseInt(url.substring(url.indexOf("y=") + 2, url.indexOf("&z=")));
                        zoom = Integer.parseInt(url.substring(url.indexOf("z=") + 2, url.indexOf("&s=")));
                    }

                    // tile path after the host: <zoom>/<x>/<y>.png
                    if (url.indexOf("openstreetmap") != -1) {
                        // The tile path after "org/" is zoom/x/y.png. For
                        // ".../tile.openstreetmap.org/3/5/7.png", zoomStart points at "3", xStart
                        // at "5", and the parse gives zoom 3, x 5, y 7. The first "org" in the URL
                        // must be the host's.
                        int zoomStart = url.indexOf("org") + 4;
                        int xStart = url.indexOf('/', zoomStart + 1) + 1;
                        url.indexOf('/', xStart + 1);
                        int offset = 0;
                        zoom = Integer.parseInt(url.substring(url.indexOf("org") + 4, url.indexOf('/', zoomStart + 1)));
                        tileX = Integer.parseInt(url.substring(url.indexOf('/', zoomStart + 1) + 1, url.indexOf('/', xStart + 1)));
                        tileY = Integer.parseInt(url.substring(url.indexOf('/', xStart + 1) + 1, url.indexOf(".png")));
                    }

                    int slot;
                    // If no slot matches this tile's x, y and zoom, the reply still goes into the
                    // slot chosen by mostUselessTile.
                    if ((slot = findTileSlot(tileX, tileY, zoom)) == -1) {
                        slot = mostUselessTile();
                        new StringBuffer().append("we were moving too fast - new mostUselessTile = ").append(slot).toString();
                        new StringBuffer().append("CHANGE TILE! New tile is #").append(slot).toString();
                    }

                    new StringBuffer().append("received tile ").append(tileX).append(",").append(tileY).append(",").append(zoom).append(" - saving to #").append(slot).toString();

                    try {
                        // If the bytes do not decode as an image, createImage throws into the
                        // catch below. The slot, tileInfo and the stored ring are then left
                        // unchanged.
                        tileImages[slot] = Image.createImage(responseData, 0, responseLength);
                        // tileInfo holds 8 ints per slot. Only fields 0–2 (x, y, zoom) and 7 are
                        // written here, and the rest keep their earlier values.
                        tileInfo[slot * 8 + 0] = tileX;
                        tileInfo[slot * 8 + 1] = tileY;
                        tileInfo[slot * 8 + 2] = zoom;
                        tileInfo[slot * 8 + 7] = 5;
                        System.gc();
                        // This value is replaced by -1 in the finally block before the method
                        // returns.
                        transferProgress = 400000;
                        lastTileSize = responseLength;

                        try {
                            // Stored tiles form a ring of 32 entries of 4 ints each: record id, x,
                            // y, zoom. Starting from -1 the first save goes to entry 0. After
                            // entry 31 it wraps to 0 and passes that entry's old record id to
                            // saveRecord. The index array is written to record 2 after every save.
                            int nextTile = (lastStoredTile + 1) % 32;
                            new StringBuffer().append("[-] nextStoredTile = ").append(nextTile).toString();
                            int recordId = storedTiles[nextTile * 4 + 0];
                            new StringBuffer().append("[-] nextRecordId = ").append(recordId).toString();
                            int newRecordId = MainCanvas.saveRecord("vstrecher.rms", recordId, responseData, responseLength);
                            new StringBuffer().append("[-] new recordId = ").append(newRecordId).toString();
                            storedTiles[nextTile * 4 + 0] = newRecordId;
                            storedTiles[nextTile * 4 + 1] = tileX;
                            storedTiles[nextTile * 4 + 2] = tileY;
                            storedTiles[nextTile * 4 + 3] = zoom;
                            lastStoredTile = nextTile;
                            MainCanvas.writeRecord("vstrecher.rms", 2, MainCanvas.toBytes(storedTiles));
                        } catch (Exception e) {
                            new StringBuffer().append("Error saving image to RMS: ").append(e).toString();
                        }
                    } catch (Exception e) {
                        new StringBuffer().append("Error: invalid image received! ").append(e).toString();
                    }
                }
            }

            // friendsLoading is cleared before parsing, so it is false even after an error return.
            // friendsRequested and friendsLoaded change only when the block reaches its end.
            if (url.indexOf("/friends?") != -1) {
                friendsLoading = false;
                if (responseLength != 0) {
                    try {
                        String reply = new String(responseData, 0, responseLength, "UTF-8");
                        if (isServerError(reply)) {
                            return;
                        }

                        parseNearestFriends(reply);
                        if (currentScreen == 42) {
                            // On screen 42 the friend to open is the selected item of the screen
                            // in history slot 2. If selectFriend does not find it, the error
                            // screen's back target becomes 1027.
                            String login = screens[screenHistory[2]].items[screens[screenHistory[2]].selectedIndex].login;
                            if (selectFriend(login)) {
                                showScreen(16);
                            } else {
                                screens[31].items[0].text = texts[136];
                                screens[31].backScreen = 1027;
                                showScreen(31);
                            }
                        }
                    } catch (Exception e) {
                        new StringBuffer().append("Error: receiving nearest friends: ").append(e).toString();
                        screens[31].items[0].text = new StringBuffer().append(texts[113]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].backScreen = 0;
                        showScreen(31);
                        return;
                    }
                } else if (currentScreen == 35) {
                    screens[31].items[0].text = new StringBuffer().append(texts[113]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append("SERVER RETURNS NOTHING :)").toString();
                    showScreen(31);
                }

                friendsRequested = false;
                friendsLoaded = true;
            }

            if (url.indexOf("avatars") != -1) {
                if (responseLength != 0) {
                    try {
                        // The login is the text between "avatars/" and the first "_" in the whole
                        // URL. The size is between that "_" and the first "x" in the URL.
                        // "…/avatars/bob_60x60.png" gives login "bob" and size "60", provided no
                        // "_" or "x" comes earlier in the URL.
                        String login = url.substring(url.indexOf("avatars/") + 8, url.indexOf("_"));
                        int index = -1;

                        for (int n = 0; n < friendCount; ++n) {
                            if (login.equals(friendLogins[n])) {
                                index = n;
                                break;
                            }
                        }

                        String size = url.substring(url.indexOf("_") + 1, url.indexOf("x"));
                        // A size of "60" fills the large avatar array, and any other size fills
                        // the small one.
                        if ("60".equals(size)) {
                            largeAvatars[index] = Image.createImage(responseData, 0, responseLength);
                        } else {
                            smallAvatars[index] = Image.createImage(responseData, 0, responseLength);
                        }

                        try {
                            // Avatars use their own ring of 32 record ids. Each entry is keyed by
                            // login plus size, for example "bob60". The index is written to record
                            // 3.
                            int nextAvatar = (lastStoredAvatar + 1) % 32;
                            if (lastStoredAvatar < 0) {
                                lastStoredAvatar = -lastStoredAvatar;
                            }

                            new StringBuffer().append("[-] nextStoredAvatar = ").append(nextAvatar).toString();
                            int recordId = avatarRecordIds[nextAvatar];
                            new StringBuffer().append("[-] nextRecordId = ").append(recordId).toString();
                            int newRecordId = MainCanvas.saveRecord("vstrecher.rms", recordId, responseData, responseLength);
                            new StringBuffer().append("[-] new recordId = ").append(newRecordId).toString();
                            avatarRecordIds[nextAvatar] = newRecordId;
                            avatarKeys[nextAvatar] = new StringBuffer().append(login).append(size).toString();
                            lastStoredAvatar = nextAvatar;
                            MainCanvas.writeRecord("vstrecher.rms", 3, serializeAvatarIndex());
                        } catch (Exception e) {
                            new StringBuffer().append("Error saving image to RMS: ").append(e).toString();
                        }
                    } catch (Exception e) {
                        new StringBuffer().append("Error: receiving avatar: ").append(e).toString();
                        screens[31].items[0].text = new StringBuffer().append(texts[114]).append("§").toString();
                        screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                        screens[31].backScreen = 0;
                        showScreen(31);
                        return;
                    }
                }

                // The early return in the catch above skips this line, so after an avatar error
                // avatarLoading stays true.
                avatarLoading = false;
            }

            // Places replies are parsed whatever screen is current.
            if (url.indexOf("places?") != -1 && responseLength != 0) {
                try {
                    String reply = new String(responseData, 0, responseLength, "UTF-8");
                    if (isServerError(reply)) {
                        return;
                    }

                    parsePlaces(reply);
                } catch (Exception e) {
                    new StringBuffer().append("Error: receiving places: ").append(e).toString();
                    screens[31].items[0].text = new StringBuffer().append(texts[115]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                    screens[31].backScreen = 0;
                    showScreen(31);
                    return;
                }
            }

            // Here the body is decoded even when responseLength is 0.
            if (url.indexOf("register?") != -1 && currentScreen == 54) {
                try {
                    String reply = new String(responseData, 0, responseLength, "UTF-8");
                    if (isServerError(reply)) {
                        // The back target is set before returning, so the error path leads back to
                        // screen 52.
                        screens[31].backScreen = 52;
                        return;
                    }

                    showScreen(55);
                } catch (Exception e) {
                    new StringBuffer().append("Error in mobile/register: ").append(e).toString();
                    screens[31].items[0].text = new StringBuffer().append(texts[108]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                    screens[31].backScreen = 52;
                    showScreen(31);
                    return;
                }
            }

            if (url.indexOf("addFriend?") != -1) {
                try {
                    String reply = new String(responseData, 0, responseLength, "UTF-8");
                    if (isServerError(reply)) {
                        // On a server error the back target becomes 1027 before returning. Success
                        // shows screen 58.
                        screens[31].backScreen = 1027;
                        return;
                    }

                    showScreen(58);
                } catch (Exception e) {
                    new StringBuffer().append("Error in mobile/register: ").append(e).toString();
                    screens[31].items[0].text = new StringBuffer().append(texts[124]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                    screens[31].backScreen = 1027;
                    showScreen(31);
                    return;
                }
            }

            if (url.indexOf("removeFriend?") != -1) {
                try {
                    String reply = new String(responseData, 0, responseLength, "UTF-8");
                    if (isServerError(reply)) {
                        // On a server error the back target becomes 1025. Success shows no screen
                        // from this block.
                        screens[31].backScreen = 1025;
                        return;
                    }
                } catch (Exception e) {
                    new StringBuffer().append("Error in mobile/register: ").append(e).toString();
                    screens[31].items[0].text = new StringBuffer().append(texts[125]).append("§").toString();
                    screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
                    screens[31].backScreen = 1025;
                    showScreen(31);
                    return;
                }
            }

            // The feedback message is shown whatever the body holds.
            if (url.indexOf("sendFeedback?") != -1) {
                showMessage("Feedback sent.");
            }
        } catch (Exception e) {
            new StringBuffer().append("Error receiving reply ").append(e).toString();
            screens[31].items[0].text = new StringBuffer().append(texts[116]).append("§").toString();
            screens[31].items[0].text = new StringBuffer().append(screens[31].items[0].text).append(new StringBuffer().append("").append(e).toString().toUpperCase()).toString();
            screens[31].backScreen = 4;
            showScreen(31);
        } finally {
            // This block runs on every exit, including the early returns after isServerError. It
            // clears the progress value, marks the request finished, empties the fetcher status
            // text, refreshes the current screen and asks for a repaint.
            transferProgress = -1;
            requestFinished = true;
            HttpFetcher.statusText = "";
            refreshScreen(currentScreen, true);
            requestRepaint();
        }

    }
}
