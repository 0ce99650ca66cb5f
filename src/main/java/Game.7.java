import javax.microedition.lcdui.Image;

public final class Game {
	public static byte[][] resourceData;
	public static byte[][] extraData;
	public static String[] strings;
	public static Image[] images;
	public static Screen[] screens;
	public static int currentScreen = -1;
	public static boolean running;
	public static int keyState;
	public static int selection;
	public static int scrollOffset;
	public static int tick;
	public static int menuIndex;
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = true;
	public static boolean lightEnabled = true;
	public static boolean autoUpdate = true;
	public static int cursorX;
	public static int cursorY;
	private static int scrollBarWidth = 0;
	public static String statusText;
	public static Image[] icons;
	// Pairs of (dx, dy) offsets: centre, then the eight neighbours.
	public static final int[] directionOffsets = {0, 0, -1, 0, 1, 0, 0, -1, 0, 1, 1, 1, -1, 1, 1, -1, -1, -1};
	public static int[] pointBuffer;
	public static int playerX;
	public static int playerY;
	public static int viewX;
	public static int viewY;
	public static int centerY;
	public static int bonus;
	public static long lastUpdateTime;
	public static int requestCount;
	public static Connection connection;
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
	public static int friendsTotal;
	public static boolean aboutVisible = false;
	public static boolean cellIdChanged = true;
	public static int lastCellId = -2;
	public static Game instance;
	public static int screenWidth;
	public static int centerOffsetX;
	public static int centerOffsetY;
	public static String login;
	public static String password;
	public static int errorCode;
	public static int errorCount;

	public static int lastAvatarSlot = -1;

	private static final int MAX_AVATARS = 32;
    public static int[] avatarRecordIds;
    public static String[] avatarNames;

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
				// There are no stored avatars => lastAvatarSlot = -1
				MainCanvas.saveRecord("vstrecher.rms", 3,
						makeStoredAvatarsArray());

				lastAvatarSlot = -1;
			} else {
				readStoredAvatarsArray(arr);
				for (int i = 0; i < MAX_AVATARS; i++) {
					if (avatarRecordIds[i] != -1) {
						lastAvatarSlot = i;
					}
				}
				// All slots are taken: start overwriting from a pseudo-random slot.
				if (lastAvatarSlot == MAX_AVATARS - 1) {
					lastAvatarSlot = ( ( (int) System.currentTimeMillis() ) / 100 ) % MAX_AVATARS;
					if (lastAvatarSlot < 0)
						lastAvatarSlot = -lastAvatarSlot;
				}
			}
			("lastStoredAvatar = " + lastAvatarSlot).toString();
		}
		int a = findHighestSlot() + 1;
		if (a > MainCanvas.nextRecordIndex) {
			MainCanvas.nextRecordIndex = a;
		}
	}

	private static int findHighestSlot() {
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

				rec[i * 43 + 42] = (byte) avatarRecordIds[i];
			}
		} catch (Exception e) {
			("Exception in makeStoredAvatarsArray: " + e).toString();
		}
		System.gc();
		return rec;
	}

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
					avatarNames[i] = new String(temp, 0, 42, "UTF-8");
				}

				avatarRecordIds[i] = record[i * 43 + 42];
			}
		} catch (Exception e) {
			("Exception in readStoredAvatarsArray: " + e).toString();
		}
		System.gc();
	}

	private static final int USER_SEARCH_DISTANCE = 13 * 13;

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
				a1 = playerX - centerOffsetX;
				a2 = playerY - centerOffsetY;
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
	 * (centerY, bonus). Если никого нет, возвращает ближайшего юзера либо -1.
	 *
	 * @param leftOrRight false - ищет юзера ближе этого расстояния,
	 *                    true - дальше этого расстояния.
	 */
	private static int findNearestUserInDirection(boolean leftOrRight) {
		int dir;

		if (!leftOrRight) {
			dir = 1;
		} else {
			dir = 0;
		}

		final int selfX = scaleDown( errorCode );
		final int selfY = scaleDown( errorCount );

		int selfDist;

		if (((centerY - selfX) > 32767)
				|| ((centerY - selfX) < -32767)
				|| ((bonus - selfY) > 32767)
				|| ((bonus - selfY) < -32767)) {
			// Имеем ошибку переполнения.
			selfDist = Integer.MAX_VALUE;
		} else {
			// Вычисляем квадрат расстояния до точки (centerY,bonus).
			selfDist = (centerY - selfX)
					* (centerY - selfX) + (bonus - selfY)
					* (bonus - selfY);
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

	private static void requestLocationUpdate(int x, int y) {
		addOrUpdateUser( login, null, x, y, null, null );
		enqueueRequest("http://meetup.example/mobile/updateLocation?login=" + MainCanvas.urlEncode(login) +
				"&password=" + MainCanvas.urlEncode(password) +
				"&position_x=" + errorCode + "&position_y=" + errorCount +
				"&scale=" + 20, true);
	}

	private static int indexOfUser(String login) {
		for (int i = 0; i < friendCount; i++) {
			if (errorTexts[i] != null
					&& errorTexts[i].toLowerCase().equals(login.toLowerCase())) {
				return i;
			}
		}

		return -1;
	}

	private static int addOrUpdateUser(String login, String name,
			int x, int y, String defname, String status) {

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
		defname = wrapText(defname, widthh);

		errorTexts[pos] = login;
		if (name != null) {
			friendStatuses[pos] = name;
		}
		if (x != -1) {
			friendXs[pos] = x;
		}
		if (y != -1) {
			friendYs[pos] = y;
		}
		if (defname != null) {
			friendPhotos[pos] = defname;
		}
		if (defname != null) {
			friendIds[pos] = countLines(defname);
		}
		if (status != null) {
			friendUrls[pos] = status;
		}

		// Find the own user and take the own position from it.
		myFriendIndex = -1;
		for (int i = 0; i < friendCount; i++) {
			if (errorTexts[i] != null
					&& errorTexts[i].toLowerCase().equals(Game.login.toLowerCase())) {
				if (friendXs[i] != -1) {
					errorCode = friendXs[i];
				}
				if (friendYs[i] != -1) {
					errorCount = friendYs[i];
				}
				myFriendIndex = i;
			}
		}

		return pos;
	}

	private static String buildAvatarUrl(int pos, int size) {
		return "http://meetup.example/uploads/avatars/" + avatarKeys[pos] + "_" +
				size + "x" + size + ".png";
	}

	private static int setUserAvatar(String login, String avatar) {
		int pos = indexOfUser(login);

		if (pos == -1) {
			// Username not found. Add a new user.
			pos = friendCount++;
			errorTexts[pos] = login;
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
								("ERROR: could not read avatar from record #"
										+ k + ": " + e).toString();
							}
						}
					}
				}
				("requesting large avatar for user " + errorTexts[pos]).toString();
				enqueueRequest(buildAvatarUrl(pos, 60), false);
			}
		}

		return largeAvatars[pos];
	}

	/*
	 * Returns image for lists.
	 */
	private static Image getSmallAvatar(int pos) {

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
								("ERROR: could not read avatar from record #"
										+ k + ": " + e).toString();
							}
						}
					}
				}
				("requesting small avatar for user " + errorTexts[pos]).toString();
				enqueueRequest(buildAvatarUrl(pos, 30), false);
			}
		}

		return smallAvatars[pos];
	}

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
		for (int i = 0; i < friendCount; i++) {
			if (smallAvatars[i] == images[9]) {
				smallAvatars[i] = null;
			}
			if (largeAvatars[i] == images[25]) {
				largeAvatars[i] = null;
			}
		}
	}

	private static void loadFriendList(String friends, boolean clearFriendsList)
			throws Exception {
		JsonArray friendsJsonArray = new JsonArray(friends);

		// Screen 39 holds the friends list.
		final Widget[] friendWidgets = screens[39].widgets;
		int j = 0;
		if (!clearFriendsList) {
			j = screens[39].widgetCount;
		}
		Widget widget;

		JsonObject friendJsonObj;
		String login;
		String name;
		String avatar;
		String s;

		int size = friendsJsonArray.length();
		for (int i = 0; i < size; i++) {
			friendJsonObj = friendsJsonArray.get( i );
			login = friendJsonObj.getString( "login" );
			name = friendJsonObj.getString( "name" );
			avatar = friendJsonObj.getString( "avatar_url" );

			addOrUpdateUser( login, name, -1, -1, null, null );
			final int userIndex = setUserAvatar( login, avatar );
			avatarReady[userIndex] = true;

			final int widthh = screenWidth - 5 - 10 - 30 - 4;
			widget = friendWidgets[j++] = new Widget(39);
			widget.type = 12;
			widget.login = login;
			setFont(0);
			s = truncateText( name, widthh );
			widget.text = s;
			widget.avatarIndex = userIndex;

			if (clearFriendsList) {
				friendWidgets[j - 1].visible = false;
				widget = friendWidgets[j++] = new Widget(39);
				widget.type = 15;
				widget.imageId = 144;
				widget.visible = true;
				widget = friendWidgets[j++] = new Widget(39);
				widget.type = 16;
				widget.imageId = 145;
				widget.visible = true;

				friendsTotal = size;
				screens[0].widgets[5].text =
						strings[25] + " ("
								+ friendsTotal + ")";
			}
		}

		screens[39].widgetCount = j;
		if (!clearFriendsList
				&& screens[39].widgetCount == 0) {
			// Empty list: show a single informational label.
			widget = friendWidgets[0] = new Widget(39);
			widget.type = 4;
			widget.selectable = false;
			setFont( 1 );
			int widthh = screenWidth - 24;
			s = wrapText( strings[168], widthh );
			widget.text = s;
			widget.textWidth = countLines(s);
			screens[39].widgetCount++;
		}
	}

	private static void updateUsersFromJson(String jsonString) throws Exception {
		JsonArray friendsList = new JsonArray(jsonString);
		JsonObject friend;
		String login;
		String name;
		String avatarKey;

		int size = friendsList.length();
		for (int i = 0; i < size; i++) {
			friend = friendsList.get( i );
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

	private static void loadPlaces(String jsonList) throws Exception {
		JsonArray friendList = new JsonArray(jsonList);
		("places = " + friendList).toString();
		JsonObject friendJsonObj;
		int placeId;
		String s;

		// Screen 24 holds the places list; its first 4 widgets are fixed.
		final Widget widgetList[] = screens[24].widgets;
		int j = 4;
		Widget widget;

		int size = friendList.length();
		for (int i = 0; i < size; i++) {
			friendJsonObj = friendList.get( i );
			placeId = friendJsonObj.getInt( "place_id" );
			s = friendJsonObj.getString( "place_name" );
			friendJsonObj.getString( "place_description" );
			friendJsonObj.getString( "address" );
			friendJsonObj.getInt( "place_x" );
			friendJsonObj.getInt( "place_y" );

			widget = widgetList[i + j] = new Widget(24);
			widget.type = 0;
			widget.text = s;
			widget.placeId = placeId;
			widget.state = 1;

		}
		screens[24].widgetCount = j + size;
	}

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
		if (cellid == -1)
			return -1;
		int a = cellid / 10;
		return a;
	}

	private static String getCellId() {
		String a;
		int cellIdember = -1;

		cellIdember = parseHex( System.getProperty( "com.sonyericsson.net.cellid" ) );
		if (cellIdember == -1)
			cellIdember = parseIntSafe( System.getProperty( "com.nokia.mid.cellid" ) );
		if (cellIdember == -1) {
			a = System.getProperty( "Cell-ID" );
			cellIdember = parseIntSafe( a );
		}
		if (cellIdember == -1) {
			a = System.getProperty( "CellID" );
			cellIdember = parseIntSafe( a );
		}
		if (cellIdember == -1) {
			a = System.getProperty( "phone.cid" );
			cellIdember = parseIntSafe( a );
		}
		if (cellIdember == -1) {
			a = System.getProperty( "CELLID" );
			cellIdember = parseIntSafe( a );
		}

		if (lastCellId != cellIdember) {
			cellIdChanged = true;
		} else {
			cellIdChanged = false;
		}

		lastCellId = cellIdember;

		// Samples of one tower are not always equal, so the last digit is dropped.
		cellIdember = toCellGroup( cellIdember );
		return "" + cellIdember;
	}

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
					if (mnc != null) {
						mnc = mnc.substring( 3, 5 );
					}
					if (mnc == null) {
						mnc = System.getProperty( "phone.mnc" );
						if (mnc != null) {
							mnc = mnc.substring( 3, 5 );
						}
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
		String cellid = getCellId();
		String lac = getLac();
		String mcc = getMcc();
		String mnc = getMnc();

		("Cell-ID: " + cellid).toString();
		("LAC: " + lac).toString();
		("MNC: " + mnc).toString();
		("MCC: " + mcc).toString();

		String result = "";
		if (!"-1".equals(cellid)) {
			result += "&cellid=" + MainCanvas.urlEncode(cellid);
			aboutVisible = true;
		} else
			aboutVisible = false;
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
}
