import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Game
{
    public static Game instance;

    public static byte[] altKeyCodes = { -4, -4 };

    public static short[] sizes;
    public static String[] strings;
    public static MenuScreen[] screens;

    public static int[] screenIndices;
    public static int currentScreenId = -1;
    public static MenuScreen currentScreen = null;
    public static Widget currentItem;
    public static boolean forceChange;
    public static byte[][] tileData;
    public static int scrollX;
    public static boolean busyFlag;
    public static byte[][] avatarData;
    public static int bottomBarHeight;
    public static int topLimit;
    public static int contentWidth;
    public static int barTopOffset;
    public static boolean followSelf = true;
    public static boolean bottomBarDirty = true;
    public static boolean backgroundDirty = true;
    public static boolean enabled = true;
    public static boolean layoutDirty = true;
    public static boolean listDirty = true;
    public static boolean dirty = false;
    public static int frameCounter;
    private static int clipIndex = -1;
    public static int contentWidth2;

    public static int mode;
    public static int columnCount;
    public static String statusText;
    public static int rowCount;
    public static String encodedInput;
    public static int selectedPlace = -1;
    public static int positionX;
    public static int positionY;
    public static int viewX;
    public static int viewY;
    public static int zoomLevel = 3;
    public static boolean refreshRequested = false;
    public static FriendsOverlay friendsOverlay;
    public static int requestCount;
    public static int friendCount;
    public static boolean mapRequested;
    public static boolean friendsLoaded = false;
    public static int currentPlaceId;
    public static int lastTapX;
    public static int highScore;
    public static String address;
    public static String[] logBuffer;
    public static int balance;
    public static int screenHeight;
    public static String login;
    public static String password;
    public static boolean noticeVisible;
    public static boolean rememberLogin;
    public static boolean autoLogin;

    /* determines the width of a MenuScreen
     * @screenId: the index of a needed screen in screens array
     * @return: the width of the MenuScreen
     */
    private static int computeWidth(int screenId) {
        int longestStrW = 0;
        int toggable = 0;

        setFont( 1 );

        for (int i = 0; i < screens[screenId].itemCount; ++i) {
            Widget currentItem;
            if ((currentItem = screens[screenId].items[i]).visible) {
                if (currentItem.iconId != -1) {
                    toggable = 1;
                }
                String str;
                if (currentItem.labelId != -1) {
                    str = strings[currentItem.labelId];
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

                if ( screenIndices[0] == 16 &&
                    ( screenIndices[1] == 22 || screenIndices[1] == 45 || screenIndices[1] == 41 ))
                {
                    goBack();
                    goBack();
                    return;
                }

                if ( screenIndices[0] == 16 && screenIndices[1] == 42 )
                {
                    goBack();
                    goBack();
                    goBack();
                    return;
                }

                if ( screenIndices[0] == 1 && ( screenIndices[2] == 16  || screenIndices[2] == 20 || screenIndices[2] == 44 ))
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

    private static void processCurrentItem()
    {
        switch ( currentItem.type )
        {
            case 0: // COMMAND
                switch ( currentItem.labelId )
                {
                    case 21:
                        centerOnSelf();
                        break;
                    case 25:
                        if ( screens[39].itemCount == 0 )
                        {
                            changeState( 51 );
                            break;
                        }
                        changeState( 39 );
                        break;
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
                            mapRequested = true;
                        }
                        if ( currentScreenId == 22 || currentScreenId == 45 )
                        {
                            forceChange = true;
                        }
                        break;
                    case 59:
                        if ( currentScreenId == 41 || currentScreenId == 22 || currentScreenId == 45 )
                        {
                            String name = screens[screenIndices[1]].items[screens[screenIndices[1]].selectedIndex].login;

                            new StringBuffer().append( "map center on " ).append( name ).toString();

                            if ( friendsLoaded )
                            {
                                if ( centerOnFriend( name ))
                                {
                                    changeState( 16 );
                                }
                                else
                                {
                                    screens[31].items[0].text = strings[136];
                                    screens[31].secondaryCommand = 1026;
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
                        int remaining = balance - 10;
                        setFont( 1 );
                        screens[16].items[1].text = formatString( 76, remaining );
                        screens[16].items[1].textSize = textHeight( screens[16].items[1].text );
                        refreshRequested = true;
                        screens[16].primaryAction = -1;
                        screens[16].primaryCommand = -1;
                        break;
                    }
                    case 75:
                        noticeVisible = false;
                        break;
                    case 79:
                        setMapCenter( toMapUnits( positionX ), toMapUnits( positionY ));
                        centerOnSelf();
                        break;
                    case 83:
                        goBack();
                        advancePage();
                        break;
                    default:
                        break;
                }
                if ( currentScreenId == 24 )
                {
                    if ( currentItem.labelId == -1 )
                    {
                        screens[1].items[1].text = currentItem.text;
                        screens[1].items[4].enabled = true;
                        currentPlaceId = currentItem.placeId;
                        screens[3].items[3].visible = false;
                        address = null;
                        lastTapX = -1;
                        highScore = -1;
                    }
                    if ( currentItem.labelId == 41 )
                    {
                        currentPlaceId = 0;
                        address = null;
                        lastTapX = -1;
                        highScore = -1;
                        screens[1].items[1].text = strings[42];
                    }
                }
                break;
            case 2: // TEXT FIELD
                if ( currentItem.editable )
                {
                    String title = "";
                    String text = currentItem.text;
                    if ( currentItem.titleId != -1 )
                    {
                        title = strings[currentItem.titleId];
                    }

                    if ( currentItem.text == null )
                    {
                        text = "";
                    }

                    // TextField constraints of the editor
                    int constraints;
                    int maxLen;

                    switch ( currentItem.titleId )
                    {
                        case 27:
                        case 152:
                            constraints = 65536;
                            maxLen = 2048;
                            break;
                        case 53:
                        case 83:
                            constraints = 0;
                            maxLen = 140;
                            break;
                        case 153:
                            constraints = 1;
                            maxLen = 2048;
                            break;
                        case 154:

                            if ( "+7xxxxxxxxxx".equals( currentItem.text ) || "".equals( currentItem.text ))
                            {
                                text = "+7";
                            }

                            constraints = 3;
                            maxLen = 2048;
                            break;
                        default:
                            constraints = 0;
                            maxLen = 2048;
                            break;
                    }

                    VstrecherMIDlet.midlet.openEditor( title, text, maxLen, constraints );

                    Display.getDisplay( VstrecherMIDlet.midlet ).setCurrent( VstrecherMIDlet.midlet.editorForm );
                }
                break;
            case 6:
                switch ( currentScreenId )
                {
                    case 4:
                        login = currentScreen.items[0].text;
                        password = currentScreen.items[1].text;
                        new StringBuffer().append( "login = " ).append( login ).append( ", password = " ).append( password ).toString();
                        MainCanvas.saveGame();
                        break;
                    case 27:
                        address = currentScreen.items[0].text;
                        screens[1].items[1].text = address;
                        if ( !"".equals( address ))
                        {
                            screens[1].items[4].enabled = true;
                        }
                        currentPlaceId = -1;
                        lastTapX = -1;
                        highScore = -1;
                        screens[3].items[3].visible = true;
                        break;
                    case 38:
                        try
                        {
                            String appProperty;
                            if (( appProperty = (( MIDlet ) VstrecherMIDlet.midlet ).getAppProperty( "Target-Device" )) == null )
                            {
                                (( MIDlet ) VstrecherMIDlet.midlet ).platformRequest( "http://m.app.example" );
                            }
                            else
                            {
                                (( MIDlet ) VstrecherMIDlet.midlet ).platformRequest( new StringBuffer().append( "http://m.app.example/" )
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
                    encodedInput = MainCanvas.urlEncode( currentScreen.items[currentScreen.selectedIndex - 1].text );
                }
                break;
            case 9:
                advancePage();
                break;
            case 13: // CHECKBOX
                currentItem.checked = !currentItem.checked;
                currentItem.dirty = true;
                switch ( currentItem.labelId )
                {
                    case 88:
                        rememberLogin = currentItem.checked;
                        runCommand( currentItem.command );
                        return;
                    case 129:
                        autoLogin = currentItem.checked;
                        runCommand( currentItem.command );
                        return;
                    default:
                        runCommand( currentItem.command );
                        return;
                }
            case 14:
                openOffer();
                break;
            case 15:
                if ( currentScreenId == 39 )
                {
                    Widget itemWithFriend = currentScreen.items[currentScreen.selectedIndex - 1];
                    currentItem.visible = false;
                    currentItem.enabled = false;
                    //удалить кнопку
                    currentScreen.items[currentScreen.selectedIndex + 1].visible = false;
                    currentScreen.items[currentScreen.selectedIndex + 1].enabled = false;
                    //меняем selected элемент
                    --currentScreen.selectedIndex;
                    currentItem = currentScreen.items[currentScreen.selectedIndex];
                    currentItem.selected = true;
                    currentItem.active = true;
                    --friendCount;
                    if ( friendCount == 0 )
                    {
                        screens[0].items[5].text = strings[25];
                    }
                    else
                    {
                        screens[0].items[5].text = new StringBuffer().append( strings[25] )
                            .append( " (" )
                            .append( friendCount )
                            .append( ")" )
                            .toString();
                    }
                    markDirty();

                    new StringBuffer().append( "itemWithFriend.type = " ).append( itemWithFriend.type ).toString();
                    String friendLogin = itemWithFriend.login;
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
                    Widget itemWithFriend = currentScreen.items[currentScreen.selectedIndex - 2];
                    currentItem.visible = false;
                    currentItem.enabled = false;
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
                        currentItem = currentScreen.items[currentScreen.selectedIndex];
                        currentItem.selected = true;
                    }
                    --friendCount;
                    if ( friendCount == 0 )
                    {
                        screens[0].items[5].text = strings[25];
                    }
                    else
                    {
                        screens[0].items[5].text = new StringBuffer().append( strings[25] )
                            .append( " (" )
                            .append( friendCount )
                            .append( ")" )
                            .toString();
                    }
                    markDirty();

                    new StringBuffer().append( "itemWithFriend.type = " ).append( itemWithFriend.type ).toString();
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
                Widget chooseItem = currentItem;

                MenuScreen chooseFriendMenuScreen;
                chooseFriendMenuScreen = screens[56];

                chooseFriendMenuScreen.caption = screens[screenIndices[1]].caption;

                chooseFriendMenuScreen.primaryAction = 46;
                chooseFriendMenuScreen.primaryCommand = 1028;
                chooseFriendMenuScreen.secondaryAction = 49;
                chooseFriendMenuScreen.secondaryCommand = 1025;
                if ( chooseItem.titleId == 155 )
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
                if ( chooseItem.titleId == 156 )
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
                for ( int i = 0; i < chooseFriendMenuScreen.itemCount; ++i )
                {
                    new StringBuffer().append( chooseFriendMenuScreen.items[i].text )
                        .append( ", " )
                        .append( chooseItem.text )
                        .toString();
                    if ( chooseFriendMenuScreen.items[i].text.equals( chooseItem.text ))
                    {
                        new StringBuffer().append( "!!!!!!! " ).append( i ).toString();

                        chooseFriendMenuScreen.selectedIndex = i;
                    }
                }
                changeState( 56 );
                break;
            }
            case 18:
            {
                int friendFilterItemForChangeIndex;

                friendFilterItemForChangeIndex = screens[screenIndices[1]].selectedIndex;

                Widget chosed = screens[screenIndices[1]].items[friendFilterItemForChangeIndex];

                chosed.text = screens[56].items[screens[56].selectedIndex].text;

                chosed.labelId = screens[56].selectedIndex;

                if ( strings[157].equals( chosed.text ))
                {
                    screens[screenIndices[1]].items[friendFilterItemForChangeIndex + 1].enabled = true;
                    screens[screenIndices[1]].items[friendFilterItemForChangeIndex + 1].visible = true;
                }
                else
                {
                    screens[screenIndices[1]].items[friendFilterItemForChangeIndex + 1].enabled = false;
                    screens[screenIndices[1]].items[friendFilterItemForChangeIndex + 1].visible = false;
                }
                goBack();
                break;
            }
            default:
                break;
        }
        runCommand( currentItem.command );
    }

    private static void runScreenAction( boolean on )
    {
        int action;
        int command;
        if ( on )
        {
            action = currentScreen.primaryAction;
            command = currentScreen.primaryCommand;
        }
        else
        {
            action = currentScreen.secondaryAction;
            command = currentScreen.secondaryCommand;
        }

        switch ( action )
        {
            case 79:
                setMapCenter( toMapUnits( positionX ), toMapUnits( positionY ));
                centerOnSelf();
                break;
            case 80:
                Display.getDisplay( VstrecherMIDlet.midlet ).setCurrent( null );
                MainCanvas.pauseRequested = true;
                break;
            case 142:
                if ( currentScreenId == 59 )
                {
                    Widget friendToRemove;
                    MenuScreen friendsScreen = screens[screenIndices[2]];

                    friendToRemove = friendsScreen.items[friendsScreen.selectedIndex];
                    friendToRemove.visible = false;
                    friendToRemove.enabled = false;

                    if ( friendsScreen.selectedIndex < friendsScreen.itemCount - 1 )
                    {
                        ++friendsScreen.selectedIndex;
                        friendsScreen.items[currentScreen.selectedIndex].selected = true;
                        friendsScreen.scrollOffset -= friendToRemove.height;
                        if ( friendsScreen.scrollOffset < 0 )
                        {
                            friendsScreen.scrollOffset = 0;
                        }
                    }
                    else
                    {
                        friendsScreen.selectedIndex = 0;
                        friendsScreen.items[currentScreen.selectedIndex].selected = true;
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

    private static void handleKey3( final int key )
    {
        if ( key == 17 )
        {
            new StringBuffer().append( "RequestThread.url = " )
                .append( HttpFetcher.url ).toString();
            for ( int i = 0; i < 64; i++ )
            {
                if ( logBuffer[i] != null )
                {
                    new StringBuffer().append( "   " ).append( i ).append( ": " ).append( logBuffer[i] ).toString();
                }
            }
        }

        if ( currentScreen == null )
        {
            return;
        }
        if ( currentScreenId == 16 && handleKey( key )) return;
        if (( key >= 10 && key <= 19 ))
        {
            boolean processed = false;
            for ( int i = 0; i < currentScreen.itemCount; i++ )
            {
                if (( currentScreen.items[i]).enabled
                    && currentScreen.items[i].visible
                    && currentScreen.items[i].shortcut == ( key - 10 ))
                {
                    currentScreen.selectedIndex = i;
                    currentItem = currentScreen.items[i];
                    processed = true;
                    processCurrentItem();
                }
            }
            if ( !processed && key >= 12 && key <= 19 )
            {
                if ( currentItem.type == 2 )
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

                int cycle = 0;
                do
                {
                    ++cycle;
                    --currentScreen.selectedIndex;
                    if ( currentScreen.selectedIndex < 0 )
                    {
                        currentScreen.selectedIndex = currentScreen.itemCount - 1;
                    }
                    currentItem.selected =
                        false;
                    currentItem = currentScreen.items[currentScreen.selectedIndex];
                    currentItem.selected = true;
                } while (( !currentItem.enabled || !currentItem.visible ) && cycle < currentScreen.itemCount );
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
                    currentItem.selected =
                        false;
                    currentItem = currentScreen.items[currentScreen.selectedIndex];
                    currentItem.selected = true;
                } while (( !currentItem.enabled || !currentItem.visible ) && cycle2 < currentScreen.itemCount );
                refreshScreen( currentScreenId, true );
                MainCanvas.repeatEnabled = true;
                return;

            case 3: // left
                if ( currentItem.type == 15 )
                {
                    handleKey3( 2 ); // move down
                    return;
                }
                if ( currentItem.type == 16 )
                {
                    handleKey3( 1 ); // move up
                    return;
                }
                currentItem.dirty =
                    true;
                return;
            case 4: // right

                if ( currentItem.type == 15 )
                {
                    handleKey3( 2 ); // move down
                    return;
                }
                if ( currentItem.type == 16 )
                {
                    handleKey3( 1 ); // move up
                    return;
                }
                currentItem.dirty =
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
                if ( currentScreen.secondaryCommand != 1025 &&
                    currentScreen.secondaryCommand != 1026 &&
                    currentScreen.secondaryAction != 49 )
                {
                    break;
                }
                runScreenAction( false );
                break;
            default:
                break;
        }
    }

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
                    refreshScreen( currentScreenId, false );
                    markDirty();

                    break;
                case 2:
                    currentScreen.scrollOffset += speed;
                    int delta = ( screenHeight - topLimit - bottomBarHeight );
                    if ( currentScreen.scrollOffset > clipIndex - delta )
                    {
                        currentScreen.scrollOffset = clipIndex - delta;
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

    private static void enterState( int state )
    {
        onCommand( currentScreenId, state );
        onScreenEnter( state );

        MainCanvas.clearInput();
        currentScreenId = state;
        currentScreen = screens[currentScreenId];
        if ( currentScreen.itemCount > 0 )
        {
            currentItem = currentScreen.items[currentScreen.selectedIndex];
            for ( int i = 0; i < currentScreen.itemCount; i++ )
            {
                currentScreen.items[i].selected = false;
                currentScreen.items[i].pressed = false;
            }
            currentItem.selected = true;
        }

        updateSoftKeys( currentScreen.primaryAction, currentScreen.secondaryAction );

        refreshScreen( currentScreenId, true );

        markDirty();
    }

    private static void resetFlags()
    {
        for ( int i = 0; i < currentScreen.itemCount; i++ )
        {
            currentScreen.items[i].dirty = true;
        }
        followSelf = true;
        bottomBarDirty = true;
        backgroundDirty = true;
        enabled = true;
        layoutDirty = true;
        listDirty = true;
        dirty = false;
    }

    public static void markDirty()
    {
        dirty = true;
    }

    private static void goBack()
    {
        new StringBuffer().append( "Going back to " ).append( screenIndices[1] ).append( " (old state - " ).append( screenIndices[0] ).append( ")" ).toString();
        for ( int i = 0; i < 15; i++ )
        {
            screenIndices[i] = screenIndices[i + 1];
        }
        busyFlag = true;
        enterState( screenIndices[0] );
    }

    public static void changeState( final int state )
    {
        new StringBuffer().append( "changeMenuState(" ).append( state ).append( ")" ).toString();
        if ( screens[state].forceNew )
        {
            forceChange = true;
        }
        if ( !forceChange )
        {
            for ( int i = 0; i < 16; i++ )
            {
                if ( screenIndices[i] == state )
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

        final int oldState = currentScreenId;

        new StringBuffer().append( "Changing state to " ).append( state ).append( " (old state - " ).append( oldState ).append( ")" ).toString();
        enterState( state );

        if ( handleAction( state, oldState ))
        {
            for ( int i = 15; i != 0; i-- )
            {
                screenIndices[i] = screenIndices[i - 1];
            }
            screenIndices[0] = currentScreenId;
        }
    }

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

}
