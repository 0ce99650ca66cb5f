import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

	public static byte[][] byteTables;
	public static byte[][] extraByteTables;

	// per-font line height, character table and line spacing
	public static byte[] strings_len = { 9, 10 };
	public static byte[] strings_chars = { -4, -4 };
	public static byte[] strings_widths = { 3, 5 };
	public static int strings_face;
	public static String[] strings;

	public static Image[] images;

	public static MenuScreen[] screens;

	public static int[] screens_index;

	public static MenuScreen currentScreen = null;

	public static Widget currentItem;
	public static boolean forceChange;
	public static boolean busyFlag;

	public static int bottomBarHeight;
	public static int topLimit;
	public static int bottomBarWidth;

	public static int contentWidth;
	public static int barTopOffset;

	public static boolean followSelf = true;
	public static int scrollX;

	public static int frameCounter;

	private static int cursorX;
	private static int cursorY;
	private static int scrollBarWidth = 0;
	private static boolean autoScroll = false;

	public static int contentWidth2;

	public static String currentTitle;

	public static int columnCount;

	public static int errorCount2;

	// tiles
	public static Image[] tileImages;
	// 8 ints per tile: x, y, zoom, ..., screen x, screen y, state
	public static int[] tileStates;

	// x, y pairs of the tiles around the view
	public static final int neighborOffsets[] =
	{
		0, 0, -1, 0, 1, 0,
		0, -1, 0, 1, 1, 1,
		-1, 1, 1, -1, -1, -1
	};

	private static int[] rowBuffer;
	private static int[] colBuffer;

	public static int lastStoredTile = -1;
	public static int lastRequestResult = -1;
	public static int pendingTimeout = 30000;

	public static ZoomEffect mainCanvas;

	public static int playerX;
	public static int frameCount;

	public static int viewX;
	public static int viewY;
	public static int zoomLevel;

	public static int bonus;
	public static int centerY;

	public static int maxItems = 3;
	public static int bestScore;

	public static long lastMoveTime;
	public static boolean fullscreen;

	public static int tileSize;

	public static boolean connected = false;
	public static FriendsOverlay friendsOverlay;

	public static boolean loading;
	public static boolean prevMoveTimeoutFlag;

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
	public static int avatarCount;

	public static boolean friendsLoading;

	public static int lastKey = -1;

	public static boolean friendsLoaded = false;

	public static boolean downPressed = false;
	public static boolean avatarsPending = false;

	public static int currentPlaceId;
	public static int lastTapX;
	public static int highScore;
	public static String address;

	public static boolean cellIdFound = false;
	public static boolean cellIdNeedsUpdate = false;
	public static boolean pauseVisible = false;

	public static Game instance;

	public static int screenWidth;
	public static int screenHeight;

	public static int centerOffsetX;
	public static int centerOffsetY;

	public static String login;
	public static String password;
	public static int errorCode;
	public static int errorCount;
	public static int downloadedBytes = 0;

	/**
	 * Requests the tiles around the view, the most visible ones first.
	 */
	private static void loadVisibleTiles()
	{
		synchronized (MainCanvas.loadLock)
		{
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
				colBuffer[k] = tileVisibleArea(tx, ty);

				rowBuffer[k] = k;
			}

			// sort by visible area, largest first
			for (p = 1; p < n; p++)
			{
				int key = colBuffer[p];
				int dt = rowBuffer[p];

				int j;

				for (j = p - 1; j >= 0 && colBuffer[j] < key; j--)
				{
					colBuffer[j + 1] = colBuffer[j];
					rowBuffer[j + 1] = rowBuffer[j];
				}

				colBuffer[j + 1] = key;
				rowBuffer[j + 1] = dt;
			}

			// drop queued tile requests
			removeMatching("google");
			removeMatching("openstreetmap");

			boolean miniQueue = true;

			for (int k = 0; k < n; k++)
			{
				if (colBuffer[k] == 0 || k >= 4)
				{
					continue;
				}

				int idx = rowBuffer[k];
				int tx = tileX0 + neighborOffsets[idx * 2 + 0];
				int ty = tileY0 + neighborOffsets[idx * 2 + 1];

				if (!isValidTile(tx, ty, zoom0))
				{
					continue;
				}

				int tileIndex = findTileSlot(tx, ty, zoom0);
				if (tileIndex == -1)
				{
					int storeIndex = loadTileFromStore(tx, ty, zoom0);
					if (storeIndex == -1)
					{
						// if not found in store, take a free slot and queue loading
						int slot = findFreeTileSlot();
						tileStates[slot * 8 + 0] = tx;
						tileStates[slot * 8 + 1] = ty;
						tileStates[slot * 8 + 2] = zoom0;
						tileStates[slot * 8 + 7] = 1;

						if (miniQueue)
						{
							enqueueRequest(buildTileUrl(tx, ty, zoom0), k == 0);
							miniQueue = false;
						}

						markDirty();
					}
				}
				else
				{
					int state = tileStates[tileIndex * 8 + 7];
					if (state == 1 || state == 2)
					{
						if (miniQueue)
						{
							enqueueRequest(buildTileUrl(tx, ty, zoom0), false);
							miniQueue = false;
						}
					}
				}
			}
		}
	}

	private static void setTileLoading(String url)
	{
		if (url.indexOf("google") != -1 || url.indexOf("openstreetmap") != -1)
		{
			int tx_to = 0;
			int ty_to = 0;
			int tz_to = 0;

			if (url.indexOf("google") != -1)
			{
				tx_to = Integer.parseInt(url.substring(url.indexOf("x=") + 2, url.indexOf("&y=")));
				ty_to = Integer.parseInt(url.substring(url.indexOf("y=") + 2, url.indexOf("&z=")));
				tz_to = Integer.parseInt(url.substring(url.indexOf("z=") + 2, url.indexOf("&s=")));
			}

			if (url.indexOf("openstreetmap") != -1)
			{
				int n = url.indexOf("org") + 4;
				int n2 = url.indexOf('/', n + 1) + 1;
				int n3 = url.indexOf('/', n2 + 1);

				tz_to = Integer.parseInt(url.substring(url.indexOf("org") + 4, url.indexOf('/', n + 1)));
				tx_to = Integer.parseInt(url.substring(url.indexOf('/', n + 1) + 1, url.indexOf('/', n2 + 1)));
				ty_to = Integer.parseInt(url.substring(url.indexOf('/', n2 + 1) + 1, url.indexOf(".png")));
			}

			lastRequestResult = 0;

			// find the matching tile
			int tileIndex = findTileSlot(tx_to, ty_to, tz_to);
			if (tileIndex != -1)
			{
				if ((tileStates[tileIndex * 8 + 7] != 2)
						&& tileStates[tileIndex * 8 + 7] != 5)
				{
					tileStates[tileIndex * 8 + 7] = 3;
				}
				else
				{
					String ss = (new StringBuffer()).append("NOT set state of #").append(tileIndex).append(" to TILE_STATE_LOADING - tile is zoomed").toString();
				}

				if (tileStates[tileIndex * 8 + 7] == 2)
				{
					tileStates[tileIndex * 8 + 7] = 4;
				}
			}
			else
			{
				String ss = (new StringBuffer()).append("hm... NOT set state of #").append(tileIndex).append(" to TILE_STATE_LOADING - tile not found").toString();
			}
		}
	}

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

	public static void resetTiles()
	{
		for (int i = 0; i < 4; i++)
		{
			tileImages[i] = null;
			tileStates[i * 8 + 7] = 0;
			tileStates[i * 8 + 0] = -1;
			tileStates[i * 8 + 1] = -1;
			tileStates[i * 8 + 2] = -1;
		}

		markDirty();
		System.gc();
	}

	private static void initView()
	{
		playerX = centerOffsetX;
		frameCount = centerOffsetY;

		initTileCache();
		centerOnSelf();
		friendsOverlay = new FriendsOverlay();
	}

	private static void onPointerIdle()
	{
		String ss = (new StringBuffer()).append("pointLocationMode = ").append(connected).toString();

		if (connected)
		{
			centerOnSelf();
			screens[16].items[0].text = null;
		}

		if (!cellIdFound && !cellIdNeedsUpdate)
		{
			lastMoveTime = System.currentTimeMillis();
			fullscreen = true;
		}
	}

	private static void exitPointLocationMode()
	{
		String ss = (new StringBuffer()).append("pointLocationMode = ").append(connected).toString();

		clearQueue();

		if (connected)
		{
			connected = false;
			screens[16].leftSoftKey = 47;
			screens[16].rightSoftKey = 18;
			screens[16].items[0].text = null;
			screens[16].items[1].text = null;
		}

		MainCanvas.saveGame();
	}

	private static void centerOnSelf()
	{
		viewX = scaleDown(errorCode);
		viewY = scaleDown(errorCount);
		bonus = viewX;
		centerY = viewY;
		playerX = centerOffsetX;
		frameCount = centerOffsetY;
	}

	private static boolean centerOnFriend(String user)
	{
		String ss = (new StringBuffer()).append("friendsLogin = ").append(errorTexts).toString();
		ss = (new StringBuffer()).append("friendsPosX = ").append(friendXs).toString();
		int i = indexOfUser(user);
		ss = (new StringBuffer()).append("friendIndex = ").append(i).toString();
		int mapX = friendXs[i];
		int mapY = friendYs[i];
		ss = (new StringBuffer()).append("x = ").append(mapX).append(", y = ").append(mapY).toString();

		if (mapX <= 0 || mapY <= 0)
			return false;

		viewX = scaleDown(mapX);
		viewY = scaleDown(mapY);
		bonus = viewX;
		centerY = viewY;
		playerX = centerOffsetX;
		frameCount = centerOffsetY;
		markDirty();

		return true;
	}

	public static void animateView()
	{
		if (friendsLoading)
		{
			requestFriendsList();
		}

		loadVisibleTiles();

		if (!connected)
		{
			lastKey = findNearestUserToSelf();
			if (lastKey != -1)
			{
				screens[16].items[0].text = friendPhotos[lastKey];
				screens[16].items[0].name = errorTexts[lastKey];
				screens[16].items[0].url = friendUrls[lastKey];
				screens[16].items[0].value = friendIds[lastKey];
				screens[16].items[0].imageIndex = lastKey;
			}
			else
			{
				screens[16].items[0].text = null;
			}
		}

		// move camera
		int dx = (bonus - viewX) / maxItems;
		int dy = (centerY - viewY) / maxItems;

		if (dx > 150 || dy > 150 
		||	dx < -150 || dy < -150)
		{
			viewX = bonus;
			viewY = centerY;
		}
		else
		{
			if (dx == 0 && bonus > viewX)
				dx = 1;
			if (dx == 0 && bonus < viewX)
				dx = -1;
			if (dy == 0 && centerY > viewY)
				dy = 1;
			if (dy == 0 && centerY < viewY)
				dy = -1;

			viewX += dx;
			viewY += dy;
		}

		if (!(viewX != bonus || viewY != centerY))
		{
			// the view has reached its target, nothing to redraw
		}
		else
		{
			markDirty();
		}

		// check timeout
		loading = (System.currentTimeMillis() - lastMoveTime) > 700L;

		if (prevMoveTimeoutFlag != loading)
		{
			markDirty();
		}
		prevMoveTimeoutFlag = loading;
	}

	/**
	 * Draws the map tiles.
	 * @param g
	 */
	public static void paintMap(Graphics g)
	{
		mainCanvas.draw(g);

		for (int i = 0; i < 4; i++)
		{
			int z = tileStates[i * 8 + 2];
			int s = tileStates[i * 8 + 7];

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
						updateTileBounds(i);

						g.setClip(-100, -100, screenWidth + 200, screenHeight + 200);
						g.drawImage(tileImages[i], tileStates[8 * i + 5], tileStates[8 * i + 6], 0);
					}

					break;

				case 6:

					updateTileBounds(i);

					g.setClip(-100, -100, screenWidth + 200, screenHeight + 200);

					g.setColor(0xffffff);
					g.fillRect(tileStates[8 * i + 5], tileStates[8 * i + 6], tileSize, tileSize);

					g.setColor(0x000000);
					g.drawRect(tileStates[8 * i + 5], tileStates[8 * i + 6], tileSize, tileSize);

					break;

				default:
					break;
			}
		}
	}

	private static void paintCenterMarker(Graphics g)
	{
		int w = images[4].getWidth();
		int h = images[4].getHeight();

		int x = playerX - (w >> 1);
		int y = frameCount - (h >> 1);

		g.setClip(x, y, w, h);
		g.drawImage(images[4], x, y, 0);
	}

	private static void paintStatus(Graphics g)
	{
		if ((System.currentTimeMillis() - lastMoveTime) < 700L)
		{
			paintBubble(g, (new StringBuffer()).append("").append(zoomLevel).toString(), false);
		}

		if (downPressed)
		{
			paintBubble(g, (new StringBuffer()).append(strings[133]).append(downloadedBytes / 1024).append(strings[135]).toString(), true);
		}
		else if (lastRequestResult == 0)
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
		else if  (fullscreen && !cellIdFound && !cellIdNeedsUpdate && (System.currentTimeMillis () - lastMoveTime) < 700L)
		{
			paintBubble(g, strings[170], true);
		}

		if ((System.currentTimeMillis() - lastMoveTime) > 700L)
		{
			fullscreen = false;
		}
	}

	private static void paintBubble(Graphics g, String str, boolean downloading)
	{
		setFontState(0, 21);

		int w = stringWidth(str) + 8;
		int h = strings_len[0] + 8 - 1;

		int x = (downloading ? (screenWidth - w - 1) : 1);
		int y = 33;

		g.setClip(x, y, w, h);

		g.setColor(0xffffff);
		g.fillRect(x, y, w, h);

		g.setColor(0x3079c6);
		g.drawRect(x, y, w - 1, h - 1);

		drawString(g, str, x + 4, y + 4);
	}

	private static void paintBottomBar(Graphics g)
	{
		int x = 1;
		int y = screenHeight - bottomBarHeight - 29;

		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(images[31], x, y, 0);
	}

	private static void zoomIn()
	{
		if (zoomLevel >= 17)
		{
			return;
		}

		mainCanvas.startZoomIn();

		zoomLevel++;

		viewX <<= 1;
		viewY <<= 1;
		bonus <<= 1;
		centerY <<= 1;

		mainCanvas.viewX = viewX;
		mainCanvas.viewY = viewY;

		lastMoveTime = System.currentTimeMillis();

		clearQueue();
	}

	private static void zoomOut()
	{
		if (zoomLevel <= 0)
		{
			return;
		}

		mainCanvas.startZoomOut();

		zoomLevel--;

		viewX >>= 1;
		viewY >>= 1;
		bonus >>= 1;
		centerY >>= 1;

		mainCanvas.viewX = viewX;
		mainCanvas.viewY = viewY;

		lastMoveTime = System.currentTimeMillis();

		clearQueue();
	}

	private static int scaleUp(int mapCoord)
	{
		for (int i = zoomLevel; i < 20; i++)
		{
			mapCoord <<= 1;
		}

		return mapCoord;
	}

	private static int scaleDown(int geoCoord)
	{
		for (int i = zoomLevel; i < 20; i++)
		{
			geoCoord >>= 1;
		}

		return geoCoord;
	}

	private static void panView(int dir)
	{
		if (bestScore < 125)
		{
			bestScore += 7;
		}

		if (bestScore < 250)
		{
			bestScore += 15;
		}
		else
		{
			bestScore = 250;
		}

		int steps = bestScore * MainCanvas.frameDelta / 1000;
		if (steps < 1)
		{
			steps = 1;
		}

		switch (dir)
		{
			case 1:
				viewY -= steps;
				centerY -= steps;
				markDirty();
				break;

			case 2:
				viewY += steps;
				centerY += steps;
				markDirty();
				break;

			case 3:
				viewX -= steps;
				bonus -= steps;
				markDirty();
				break;

			case 4:
				viewX += steps;
				bonus += steps;
				markDirty();
				break;

			default:
				break;
		}

		if (playerX != centerOffsetX || frameCount != centerOffsetY) {
			playerX = centerOffsetX;
			frameCount = centerOffsetY;
		}
	}

	private static boolean handleKey(int code)
	{
		switch (code)
		{
			// pointer location - accept
			case 5:
				if (connected)
				{
					errorCode = scaleUp(viewX);
					errorCount = scaleUp(viewY);
					addOrUpdateUser(login, null, errorCode, errorCount, null, null);
					currentPlaceId = -1;
					address = null;
					lastTapX = errorCode;
					highScore = errorCount;
					screens[3].items[3].redraw = true;
					screens[1].items[1].text = strings[92];
					screens[1].items[4].selected = true;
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
				playerX = centerOffsetX;
				frameCount = centerOffsetY;
				int prev = findNearestUserInDirection(false);
				if (prev == -1) {
					break;
				} else {
					bonus = scaleDown(friendXs[prev]);
					centerY = scaleDown(friendYs[prev]);
				}
				break;

			// next friend
			case 16:
				playerX = centerOffsetX;
				frameCount = centerOffsetY;
				int next = findNearestUserInDirection(true);
				if (next == -1) {
					break;
				} else {
					bonus = scaleDown(friendXs[next]);
					centerY = scaleDown(friendYs[next]);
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
		removeMatching("/friends?");
		enqueueRequest(buildFriendsUrl(), true);
	}

	private static void detectFriendsPage(String url)
	{
		downPressed = url.indexOf("mobile/friends") != -1;
	}

	private static void detectAvatarPage(String url)
	{
		avatarsPending = url.indexOf("avatars") != -1;
	}

	// draws one friend entry of the list

	private static void paintFriendEntry(Graphics g, Widget view, boolean anim)
	{
		MenuScreen s = currentScreen;

		if (currentScreen.redirect)
		{
			s = screens[screens_index[1]];
		}

		if (view.expanded != view.previouslyExpanded)
		{
			view.changed = true;
		}

		boolean clear = view.changed && anim;

		setFont(1);

		int x = cursorX + 5;
		int y = cursorY - s.scrollY;

		int height = strings_len[1] + strings_widths[1] + 5 + view.value * strings_len[0] + (view.value - 1) * strings_widths[0] + 10;
		int offset = 40 - height;

		if (offset > 0)
		{
			height += offset;
		}

		// highlight current cell
		if (!view.expanded)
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

			while (autoScroll && cursorY - s.scrollY < topLimit)
			{
				s.scrollY--;
			}

			while (autoScroll && cursorY - s.scrollY + height > screenHeight - bottomBarHeight)
			{
				s.scrollY++;
			}
		}

		// check visibility
		if ((cursorY - s.scrollY + height < topLimit) || (cursorY - s.scrollY > screenHeight - bottomBarHeight))
		{
			// update y position
			cursorY += height + 1;
			return;
		}

		// avatar
		cursorY += 5;
		y = cursorY - s.scrollY;

		if (clear)
		{
			g.setClip(x - 1, y - 1, 32, 32);

			if (view.imageIndex != -1)
			{
				g.drawImage(getSmallAvatar(view.imageIndex), x, y, 0);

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
			drawString(g, truncateText(view.name, width), x, y);

			y += strings_len[strings_face] + (30 - strings_len[strings_face] - strings_len[0]) / 2;

			setFontState(0, 24);

			drawString(g, view.text, x + 1, y + 2);
		}

		cursorY += 32 + 3;
		cursorX -= 32 + 2;

		// simple divider
		if (clear && view.divider)
		{
			int fh = cursorY - s.scrollY;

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
		int dx = images[34].getWidth() / 4;
		int dy = images[34].getHeight();
		int spacing = dx / 6;

		for (int i = 0; i < avatarCount + 1; i++)
		{
			int n = i;

			if (lastKey == i)
			{
				continue;
			}

			if (i == avatarCount)
			{
				n = lastKey;
			}

			if (n == -1 || friendXs[n] <= 0 || friendYs[n] <= 0)
			{
				continue;
			}

			int xx = (scaleDown(friendXs[n]) - viewX - (dx >> 1)) + centerOffsetX;
			int yy = (scaleDown(friendYs[n]) - viewY - (dy >> 1)) + centerOffsetY;

			int x1 = scaleDown(friendXs[n]) - viewX - (dx >> 1) + dx/2 + centerOffsetX;
			int y1 = scaleDown(friendYs[n]) - viewY - (dy >> 1) - dy/2 + centerOffsetY;

			// check visibility
			if (xx + dx/2 < 0 || yy + dy/2 < topLimit || xx - dx/2 > screenWidth || yy - dy/2 > screenHeight - bottomBarHeight)
			{
				continue;
			}

			// move the label when it overlaps another friend's label
			for (int j = lastKey == n ? 0 : i + 1; j < (lastKey == n ? i : avatarCount); j++)
			{
				if (lastKey == j)
				{
					continue;
				}

				int xx2 = (scaleDown(friendXs[j]) - viewX - (dx >> 1)) + centerOffsetX + dx/2;
				int yy2 = (scaleDown(friendYs[j]) - viewY - (dy >> 1)) + centerOffsetY - dy/2;

				if (xx2 - x1 < spacing && xx2 - x1 > -spacing && yy2 - y1 < spacing && yy2 - y1 > -spacing)
				{
					x1 = xx2;
					y1 = yy2 - strings_len[0] - 6 + 1;
				}
			}

			// draw the friend label
			setFontState(0, 21);

			int width = stringWidth(errorTexts[n]) + 9;

			gra.setClip(x1 - 3, y1 - 3, width, strings_len[0] + 6 - 1);

			gra.setColor(0xc5ff00);
			gra.fillRect(x1 - 3, y1 - 3, width, strings_len[0] + 6 - 1);

			drawString(gra, errorTexts[n], x1, y1);

			// draw the person icon
			int frame = 0;

			if (n == myFriendIndex)
			{
				frame = 2;
			}

			if (n == lastKey)			{
				frame++;
			}

			gra.setClip(xx, yy, dx, dy);
			gra.drawImage(images[34], xx - frame * dx, yy, 0);
		}
	}

	private static void allocateFriends(int count)
	{
		friendXs = new int[count];
		friendYs = new int[count];
		errorTexts = new String[count];
		friendStatuses = new String[count];
		friendPhotos = new String[count];
		friendIds = new int[count];
		friendUrls = new String[count];
		avatarKeys = new String[count];
		smallAvatars = new Image[count];
		largeAvatars = new Image[count];
		avatarReady = new boolean[count];

		avatarCount = 0;
		friendsLoading = true;
		friendsLoaded = false;

		screens[39].scrollX = 0;

		loadStoredAvatars();

		System.gc();
	}
}
