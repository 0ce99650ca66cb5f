import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game
{
	public static byte[][] rendering;
	public static byte[][] layout;

	// Font vars: line height and line spacing per font
	public static byte[] line_sp = { 9, 10 };
	public static byte[] col_sp = { 3, 5 };
	public static int font;

	public static Image[] images;
	public static MenuScreen[] screens;
	public static int currentScreenId = -1;
	public static MenuScreen currentScreen = null;
	public static boolean busyFlag;
	public static int bottomBarHeight;
	public static int topLimit;
	public static int contentWidth;
	public static int barTopOffset;
	public static boolean followSelf = true;
	public static boolean bottomBarDirty = true;
	public static boolean backgroundDirty = true;
	public static boolean enabled = true;
	public static boolean layoutDirty = true;

	private static int clipLeft;
	private static int cursorY;
	private static int scrollBarWidth = 0;
	// total content height of the current screen
	private static int clipIndex = -1;
	private static boolean autoScroll = false;

	public static int canvasWidth;
	public static int mode;
	public static boolean[] avatarReady;
	public static int myFriendIndex;
	public static int screenWidth;
	public static int screenHeight;
	private static Object lock;
	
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

		// A change of selection forces a repaint so the highlight is drawn or cleared.
		if (row.selected != row.wasSelected)
		{
			row.dirty = true;
		}		
		// Only a drawing pass with a dirty row paints; every pass still advances cursorY, so a
		// draw=false pass measures the layout without touching the screen.
		boolean isChanged = row.dirty && draw;
		
		boolean isSelected = row.selected;

		// Scroll offset comes from the row's own screen, not from currentScreen.
		MenuScreen ownerScreen = screens[row.screenIndex]; 
			
		switch (row.type)
		{
		case 9:
			drawFeedItem(g, row, draw);
			break;
			
		case 14:
			drawPlainItem(g, row, draw);
			break;
			
		case 12:
			paintFriendEntry(g, row, draw);
			break;
			
		case 4:
		{
			setFontState(1, 20);
			
			if (isChanged)
			{
				int x = clipLeft+12;
				int y = cursorY - ownerScreen.scrollY;
				if (row.text == null)
				{
					drawStringById(g, row.textId, x, y);
				}
				else
				{
					drawString(g, row.text, x, y);
				}
			}
			
				
			// Text block height is lines times line height plus the gaps between lines; 3 lines in
			// font 1 give 3*10+2*5 = 40, plus 10 below.
			cursorY += (row.lineCount*line_sp[font]+(row.lineCount-1)*col_sp[font]);
			cursorY	+=10;
		}
		break;

		case 1:
		{
			int h = 64;
			cursorY += 0;
			
			int x0 = clipLeft + 14;
			int y0 = cursorY - ownerScreen.scrollY;
			
			// image with frame
			int mw = 2;
			int mh = 2;
			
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
				y += (h-line_sp[font]*num)>>1;
				if (row.textId == -1)
				{
					drawString(g, row.text, x, y);	
				}
				else
				{
					drawStringById(g, row.textId, x, y);	
				}			
			}
			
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
				g.setClip(0, 0, screenWidth, screenHeight);
				
				int step = w;
				// Offset cycles 0..w-1 with time; starting at mode-w keeps the left edge covered,
				// so w = 40 and totalTime = 3000 put tiles at -20, 20, 60 and onward.
				mode = MainCanvas.totalTime/150%w;
				int y0 = 41 - ownerScreen.scrollY;
			
				for (int x=mode-w;x<screenWidth;x+=step)
				{			
					g.drawImage(images[2], x, y0, 0);		
				}
			}
			
			cursorY += h+35;
		}
		break;
	
		case 0:
		case 18:
		{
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
			
			int h3Orig = images[22].getHeight();
			// Shift binds looser than minus, so this is (h3Orig-15)>>1; a 25 px bar image gives 5,
			// then 6 after the increment.
			int wc = h3Orig-15>>1;
			wc++;
			int x0 = clipLeft + 14-wc;
			// Parsed as (20-h3Orig)>>1, which centres the bar on the 20 px text row and goes
			// negative when the bar image is taller than 20.
			int y0 = cursorY - ownerScreen.scrollY + (20 - h3Orig>>1);
			
					
			int xFade = x0;
			int yFade = y0;
							
			int wFade;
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
				// Scrolls one pixel at a time until the 20 px row plus its 7 px gap lies between
				// topLimit and the bottom bar; the two loops run in turn, so neither undoes the
				// other.
				while (autoScroll && cursorY - ownerScreen.scrollY < topLimit) 
				{
					ownerScreen.scrollY--;						
				}	
				while (autoScroll && cursorY - ownerScreen.scrollY+20+7 > screenHeight-bottomBarHeight) 
				{
					ownerScreen.scrollY++;						
				}	
			}
			else
			{				
				if (isChanged)
				{
					// clear the row area
					g.setClip(xFade, yFade, wFade+scrollBarWidth, hFade);
					g.setColor(4497151);
					g.fillRect(xFade, yFade, wFade+scrollBarWidth, hFade);
				}
			}
			
			row.x = xFade;
			row.y = yFade;
			row.height = hFade;		

			int x6 = clipLeft + (row.iconIndex == -1 ? 16 : 37);
			int y60 = cursorY-ownerScreen.scrollY+((20-line_sp[font])>>1) - 1;
			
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
				if (row.iconIndex == 29)
				{
					int wTemp = images[row.iconIndex].getWidth();
					int hTemp = images[row.iconIndex].getHeight();
					// The icon sheet is 12 frames across and 3 states down; iconFrame picks the
					// column.
					int wSingle = wTemp/12;
					int hSingle = hTemp/3;
					
					// icon sheet row: 0 normal, 1 selected, 2 disabled
					int type = 0;
					if (isSelected)
					{
						type = 1;
					}
					// Disabled wins over selected because it is checked last.
					if (!row.enabled)
					{
						type = 2;
					}
					
					x6 = clipLeft + 14;
					y60 = cursorY-ownerScreen.scrollY+((20-hSingle)>>1);
					g.setClip(x6, y60, wSingle, hSingle);
					// The image is shifted so that only the chosen cell falls inside the clip.
					g.drawImage(images[29], x6-row.iconFrame*wSingle, y60-type*hSingle, 0);
				}
			}
						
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
			
			int x0 = clipLeft;
			int y0 = cursorY - ownerScreen.scrollY;
			
			int x1 = x0+14;
			int y1 = y0;
			if (isChanged)
			{
				// The toggle sheet holds 4 equal frames, indexed 0..3 by selected + 2*checked.
				int wtemp = images[19].getWidth()>>2;
				g.setClip(x1, y1, wtemp, images[19].getHeight());
				g.drawImage(images[19], x1-num*wtemp, y1, 0);
				
				// draw string										
				int x10 = clipLeft + 32;
				int y10 = y1;			
				drawStringById(g, row.textId, x10, y10);
				row.x = x1;
				row.y = y1;
				stringWidthById(row.textId);
				row.height = 20;
			}
			
			cursorY += 27;
			
		}
		
		break;
		
		case 10:
		{		
			if(row.text !=null && row.text!=""&&isChanged)
			{					
				setFontState(1, 20);
				
				int x1 = 0;
				int y1 = 0;
	
				int w1 = screenWidth - x1;
				// One title line in font 1 plus lineCount body lines in font 0; 2 body lines give
				// 10+5+5+2*(9+3)+10 = 54.
				int h1 = line_sp[1]+col_sp[1]+5
							+ row.lineCount*(line_sp[0]+col_sp[0])+10;
				x1 += 0;
				y1 = screenHeight - bottomBarHeight - y1-h1;
				int imgBorder = 8;
				
				// The panel sits right above the bottom bar and is drawn 8 px taller, so it runs 8
				// px into the bar area.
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
				int h1 = line_sp[1]+col_sp[1]+5
							+ row.lineCount*(line_sp[0]+col_sp[0])+10;
				x1 += 0;
				y1 = screenHeight - bottomBarHeight - y1-h1;
				int imgBorder = 8;
				
				drawNinePatch(g, x1, y1, w1, h1+8, imgBorder, 4497151);
				
				int avatarSize = 32;

				y1 += 5;

				int x = x1 + 5;
				int y = y1;

				// draw avatar			
				g.setClip(x1+4, y1-1, avatarSize, avatarSize);
				if (row.avatarId!=-1)
				{
					Image im = getSmallAvatar(row.avatarId);
					g.drawImage(im, x1+5, y1, 0);
					g.setColor(0xffffff);
					g.drawRect(x1+4, y1-1, avatarSize-1, avatarSize-1);
				}

				// draw text
				setFontState(1, 20);
				x += avatarSize+2;					
				drawStringById(g, row.titleId,x,y);

				setFontState(0, 3);
				// draw time
				int wl = stringWidth(row.timeText);
				// font is now 0, so this lowers the time by 10-9 = 1 px to sit level with the
				// title; x right-aligns it 5 px from the edge.
				y += line_sp[1]-line_sp[font];
				x = x1+w1 - 5 - wl;
				drawString(g, row.timeText, x, y);	

				// draw content
				x = x1+5+avatarSize+2;					
				y += line_sp[1]+col_sp[1]+3;					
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
					
			int h3 = line_sp[font]+20;	
			int w3 = stringWidthById(row.textId)+30;
						
			if (isSelected)
			{
				while (autoScroll && cursorY - ownerScreen.scrollY < topLimit) 
				{
					ownerScreen.scrollY--;						
				}	
				while (autoScroll && cursorY - ownerScreen.scrollY+h3+7 > screenHeight-bottomBarHeight) 
				{
					ownerScreen.scrollY++;						
				}	
			}
			
			
			if (isChanged)
			{						
				int x0 = clipLeft + (screenWidth-scrollBarWidth-w3)>>1;
				int y0 = cursorY - ownerScreen.scrollY;
				
				// store fields
				row.x = x0;
				row.y = y0;
				row.height = h3;
				
				if (row.enabled)
				{
					int imgBorder = 18;
					if (isSelected)
					{
						// The border argument is an image index, so selection swaps the nine-patch
						// image.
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
			
			cursorY += h3+7;

		}
		break;
	
		case 15:
		case 16:
		{
			setFont(0);
			
			int h3 = (line_sp[font]+14);
			// Two buttons with 20 px margins either side and between them, so 20+w3+20+w3+20 fills
			// the width; a 240 px screen gives w3 = 90 and the right button at x = 130.
			int w3 = (screenWidth-60)/2;

			if (isSelected)
			{
				while (autoScroll && cursorY - ownerScreen.scrollY < topLimit) 
				{
					ownerScreen.scrollY--;						
				}	
				while (autoScroll && cursorY - ownerScreen.scrollY+h3+7 > screenHeight-bottomBarHeight) 
				{
					ownerScreen.scrollY++;						
				}	
			}
			
			if (isChanged)
			{
				int x0 = 20;
				int y0 = cursorY - ownerScreen.scrollY;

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
				if (row.hasSeparator)
				{
					int x0 = 0;
					int y0 = cursorY - ownerScreen.scrollY+h3+7-1;
					int w0 = screenWidth-scrollBarWidth;
					int h0 = 1;
					
					g.setClip(x0, y0, w0, h0);
					g.setColor(10670079);
					g.fillRect(x0, y0, w0, h0);
				}
			}

			// Type 15 leaves cursorY alone so the type 16 row after it is laid out on the same
			// line; only the right-hand button advances the cursor.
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
			int x0 = clipLeft+12;
			int y0 = cursorY - ownerScreen.scrollY;
			
			int w3;
			int h3;
			
			w3 = screenWidth-scrollBarWidth-2*10;
			h3 = row.lineCount*line_sp[font]+(row.lineCount-1)*col_sp[font]+10*2;
			
			// Total advance is label line, 4 px gap, the box and a 7 px gap below it.
			int hTemp = line_sp[font]+4+h3+7;
			if (isSelected)
			{
				while (autoScroll && cursorY - ownerScreen.scrollY < topLimit) 
				{
					ownerScreen.scrollY--;						
				}	
				while (autoScroll && cursorY - ownerScreen.scrollY+hTemp > screenHeight-bottomBarHeight) 
				{
					ownerScreen.scrollY++;						
				}	
			}	
			
			if (isChanged)
			{
				drawStringById(g, row.labelId, x0, y0);
			}
					
			if (isChanged)
			{
				y0 += line_sp[font];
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
				// The arrow's right margin equals its vertical inset, so it sits centred in a
				// square at the box's right end.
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
			
			int wtemp = screenWidth-scrollBarWidth-2*10-8;
			// Text is rewrapped to the box width less 8 on every pass, so lineCount and the box
			// height follow the current text.
			String newText = wrapText(row.text, wtemp);
			row.lineCount = countLines(newText);

			int x0 = clipLeft+12;
			int y0 = cursorY - ownerScreen.scrollY;
			int w3;
			int h3;
			
			w3 = screenWidth-scrollBarWidth-2*10;
			h3 = row.lineCount*line_sp[font]+(row.lineCount-1)*col_sp[font]+10*2;
			
			int hTemp = line_sp[font]+4+h3+7;
			if (isSelected)
			{
				while (autoScroll && cursorY - ownerScreen.scrollY < topLimit) 
				{
					ownerScreen.scrollY--;						
				}	
				while (autoScroll && cursorY - ownerScreen.scrollY+hTemp > screenHeight-bottomBarHeight) 
				{
					ownerScreen.scrollY++;						
				}	
			}	
			
			if (isChanged)
			{
				if (row.labelId != -1)
				{
					drawStringById(g, row.labelId, x0, y0);						
					
					y0 += line_sp[font];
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

					// Single-line text is centred in the box and masked for password rows; wrapped
					// text is centred line by line about the screen middle.
					if (row.lineCount == 1)
					{
						x0 = row.x;
						y0 += 10;						
						String tempName = row.text;
						// mask password fields
						if (row.password)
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

			if (row.labelId != -1)
			{
				// Matches the label offset applied to y0 only when a label is shown.
				cursorY += line_sp[font]+4;
			}
			
			cursorY += h3+7;
			
		}
		break;
	
		case 3:
		{
			cursorY += 10;
		}
		break;

		}
		
		if (draw)
		{
			row.wasSelected = row.selected;
			row.dirty = false;
		}
	}
	
	
	/**
	 * The image has 18 px caps at each end and a middle of wImage-36 px that is tiled to fill
	 * width w.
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
		// The image is placed so that its right 18 px land inside the right-end clip.
		g.drawImage(images[type], x+w-wImage, y, 0);
		
		// middle, tiled from the image's center part
		int h0 = 0;
		int step0 = wDelta;
		for (int y0=wOriginal;y0<w-wOriginal;y0+=step0)
		{
			// The last tile is clipped short so it stops at w-18; w = 100 with wImage = 50 tiles
			// 14 px from 18 up to 74, where the clip shrinks to 8 px.
			if (y0>w-step0-wOriginal)
			{
				h0 = w-wOriginal-step0-y0;
			}
			g.setClip(x+y0, y, step0+h0, h);
			g.drawImage(images[type], x+y0-wOriginal, y, 0);
		}
	}

	/**
	 * The image is cut into thirds: corners are drawn as is, edge thirds are tiled and the centre
	 * is filled with backgroundColor; w and h should be at least two thirds of the image or the
	 * fill size goes negative.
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
			// Narrows the final tile so the top edge ends where the right corner begins.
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
				// Same bound as the top edge, written in a different order.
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
	
	private static void drawBackground(Graphics g)
	{
		if (backgroundDirty)
		{
			// A full clear also forces the bottom bar and follow-self state to repaint.
			backgroundDirty = false;
			
			g.setClip(0, 0, screenWidth, screenHeight);		
			g.setColor(4497151);
			g.fillRect(0, 0, screenWidth, screenHeight);;
			followSelf = true;
			bottomBarDirty = true;
		}

		if (currentScreenId==0)
		{
			int w = images[2].getWidth();
			int step = w;
			// The clip excludes the scroll bar so the moving strip never paints over it.
			g.setClip(0, 0, screenWidth-scrollBarWidth, screenHeight);
			mode = MainCanvas.totalTime/150%w;
			int y0 = 41 - currentScreen.scrollY;	
			for (int x=mode-w;x<screenWidth;x+=step)
			{			
				g.drawImage(images[2], x, y0, 0);		
			}
		}
	}
	
	private static void drawTiles(Graphics g)
	{		
		if (enabled)
		{
			// Tiles are painted once until enabled is set again; y steps across the width and x
			// down the height, and they are passed in that order.
			enabled = false;
			g.setClip(0, 0, screenWidth, screenHeight);
			for (int y=0;y<screenWidth;y+=32)
			{
				for (int x=0;x<screenHeight;x+=32)
				{
					g.drawImage(images[10], y, x, 0);	
				}
			}
			
		}
	}
	
	private static void drawScrollBar(Graphics g)
	{
		// Runs only when the layout changed; the flag is cleared even when the early returns below
		// skip drawing.
		if (!layoutDirty)
			return;
		layoutDirty = false;
		
		int height = screenHeight-topLimit-bottomBarHeight;	// visible height in pixel
		
		if (currentScreen.itemCount <= 0)
			return;
		
    	// No bar when the content fits; rows that subtract scrollBarWidth then use the full width.
    	if (clipIndex <= height)
    	{
    		scrollBarWidth = 0;
    		return;
    	}

		scrollBarWidth = 5;
			    	
		// Thumb length is visible/total of the track; a 200 px view over 400 px of content gives
		// 100.
		int scrollBarHeight = (height*height) / clipIndex;
		
		if (scrollBarHeight < 25)	// do not draw too small scroll bar
		{
			scrollBarHeight = 25;
		}
		
		int scrollBarX = screenWidth-scrollBarWidth;
		// Thumb travel is proportional to scrollY over the maximum scroll of clipIndex-height.
		int scrollBarY = topLimit + (height-scrollBarHeight)*currentScreen.scrollY /(clipIndex-height);
					    	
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
	
	
	private static void drawPage(Graphics g, Widget r)
	{
		int oldClipX = r.x;
		// The page starts 7 px below widget r, raised 3 px.
		int oldClipY = r.y+r.height+7;

		int h = 3;
		oldClipY -= h;
		
		// On a full repaint a measuring pass finds the page height before the frame is drawn
		// behind the rows.
		if (backgroundDirty)
		{		
			backgroundDirty = false;
			clipLeft = oldClipX;
			cursorY = oldClipY;
			// layout pass to measure the page height
			for (int i=0;i<screens[currentScreenId].itemCount;i++)
			{
				Widget temprow = screens[currentScreenId].items[i];					
				drawRow(g, temprow, false);
			}
		
			int w = cursorY - oldClipY+2;
			
			// draw background and frame
			int x0 = oldClipX+14-((images[22].getHeight()-15>>1)+1)-1;
			int y0 = oldClipY-screens[currentScreenId].scrollY+((20-images[22].getHeight())>>1)-2;
			int w0 = screenWidth-scrollBarWidth-x0*2;
			int h0 = w;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(4497151);
			g.fillRect(x0, y0, w0, h0);
			g.setColor(619751);
			g.drawRect(x0, y0, w0-1, h0-1);
			g.drawRect(x0-1, y0-1, w0+1, h0+1);
		}
		
		clipLeft = oldClipX;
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
}
