import javax.microedition.midlet.MIDlet;

/**
 * All fields are static and shared program-wide. The menu builder reads strings, screenWidth,
 * savedLogin, savedPassword, rememberPassword, settingEnabled and featureAvailable while it runs,
 * so they must hold their intended values first. Later changes do not reach screens already built.
 */
public final class Game
{
    public static byte[][] primaryData;
    public static byte[][] secondaryData;
    public static String[] strings;
    /**
     * Indexed directly by screen id. See the builder for which of the 71 slots are filled.
     */
    public static MenuScreen[] menuScreens;
    public static int[] screenHistory;
    public static int currentScreen;
    public static int nextScreen;
    public static int selectedIndex;
    public static int scrollOffset;
    /**
     * Starts true, so screen 60's checkbox is built checked unless this is cleared before the
     * menus are built.
     */
    public static boolean settingEnabled = true;
    public static boolean featureAvailable;
    /**
     * Must be set before the menus are built. It sets the wrapping width on screens 36, 38, 50, 55
     * and 59.
     */
    public static int screenWidth;
    /**
     * Copied into the fields of screen 4 when that screen is built. Null values are carried over
     * as null text.
     */
    public static String savedLogin;
    public static String savedPassword;
    public static boolean rememberPassword;

    // Builds the menu screens and their items; screen ids without a case stay empty.
    private static void initMenuScreens() {
        // Slots 61 to 70 are allocated but the loop below stops at 60, so they stay null. Any id
        // from 61 up must be tested for null before use, and any id of 71 or more is outside the
        // array. The codes 1024 to 1028 used below as actions and targets can therefore never
        // index this array.
        menuScreens = new MenuScreen[71];
        // Fixed at 16 slots. Code that records history must stop at index 15 or it throws
        // ArrayIndexOutOfBoundsException.
        screenHistory = new int[16];
        resetMenus();
        // Every id from 0 to 60 gets a MenuScreen object, so menuScreens[id] is non-null across
        // that whole range whether or not a case below configures it.
        for (int screenId = 0; screenId < 61; screenId++) {
            menuScreens[screenId] = new MenuScreen(screenId);
            MenuScreen screen = menuScreens[screenId];
            switch (screenId) {
                case 0:
                    // Focus starts on item 1 because item 0 is a non-selectable header of type 1.
                    screen.selectedIndex = 1;
                    screen.titleId = 5;
                    screen.leftSoftKeyText = 47;
                    // Left action 17 equals the id of the submenu whose parentScreen is 0. The
                    // same pairing holds for 16 with 18, 20 with 22, 39 with 41 and 44 with 45.
                    // Changing a screen id means changing both ends.
                    screen.leftSoftKeyAction = 17;
                    screen.rightSoftKeyText = 48;
                    screen.rightSoftKeyAction = 50;
                    screen.itemCount = 9;
                    // Each slot below itemCount gets its own MenuItem before any field is set, so
                    // indexes 0 to itemCount-1 are never null after these loops. Field assignments
                    // must only use indexes below itemCount.
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 1;
                    // strings must be loaded before this method runs. Direct indexes in this
                    // method go up to strings[165], so the array needs at least 166 entries or
                    // building throws ArrayIndexOutOfBoundsException.
                    screen.items[0].text = strings[82];
                    screen.items[0].selectable = false;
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
                    screen.items[6].selectable = false;
                    screen.items[6].visible = false;
                    screen.items[7].type = 0;
                    screen.items[7].textId = 24;
                    screen.items[7].iconSet = 29;
                    screen.items[7].iconFrame = 7;
                    screen.items[7].selectable = false;
                    screen.items[7].visible = false;
                    screen.items[8].type = 0;
                    screen.items[8].textId = 140;
                    screen.items[8].iconSet = 29;
                    screen.items[8].iconFrame = 6;
                    screen.items[8].targetScreen = 47;
                    screen.items[8].selectable = false;
                    screen.items[8].visible = false;
                    break;
                case 1:
                    screen.selectedIndex = 0;
                    screen.titleId = 8;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 5;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 2;
                    screen.items[0].labelId = 53;
                    screen.items[0].text = "";
                    screen.items[0].editable = true;
                    screen.items[1].type = 2;
                    screen.items[1].labelId = 54;
                    // Unlike item 0, this field is not editable. It carries targetScreen 24.
                    screen.items[1].editable = false;
                    screen.items[1].text = "";
                    screen.items[1].targetScreen = 24;
                    screen.items[2].type = 13;
                    screen.items[2].textId = 129;
                    screen.items[2].checked = false;
                    screen.items[3].type = 13;
                    screen.items[3].textId = 139;
                    screen.items[3].checked = false;
                    screen.items[3].selectable = false;
                    screen.items[3].visible = false;
                    screen.items[4].type = 6;
                    screen.items[4].textId = 55;
                    screen.items[4].targetScreen = 2;
                    break;
                case 2:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    // -1 stands where a string id would go and cannot index strings. Whatever
                    // reads leftSoftKeyText or rightSoftKeyText must test for -1 before any
                    // lookup.
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    // A wait screen here holds one non-selectable type 5 item. Screens 21, 29, 32,
                    // 35, 37, 40, 42, 43, 47, 51, 54 and 57 repeat this shape with different
                    // titles and soft keys.
                    screen.isWaitScreen = true;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].selectable = false;
                    break;
                case 3:
                    // Focus starts on item 2. Item 0 is a non-selectable text line, so 1 and 2 are
                    // the first reachable entries.
                    screen.selectedIndex = 2;
                    screen.titleId = 8;
                    screen.leftSoftKeyText = -1;
                    screen.leftSoftKeyAction = -1;
                    screen.rightSoftKeyText = 51;
                    screen.rightSoftKeyAction = 0;
                    screen.itemCount = 4;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 4;
                    screen.items[0].textId = 58;
                    screen.items[0].selectable = false;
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
                case 4:
                    screen.selectedIndex = 0;
                    screen.titleId = 5;
                    screen.leftSoftKeyText = 45;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 48;
                    screen.rightSoftKeyAction = 1024;
                    screen.itemCount = 5;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 2;
                    screen.items[0].labelId = 26;
                    // These fields copy savedLogin, savedPassword and rememberPassword at build
                    // time. If a saved value is null, the field text is null rather than the ""
                    // used by other empty fields. Later changes to the statics are not seen until
                    // this screen is built again.
                    screen.items[0].text = savedLogin;
                    screen.items[0].editable = true;
                    screen.items[1].type = 2;
                    screen.items[1].labelId = 27;
                    screen.items[1].editable = true;
                    screen.items[1].isPassword = true;
                    screen.items[1].text = savedPassword;
                    screen.items[2].type = 13;
                    screen.items[2].textId = 88;
                    screen.items[2].checked = rememberPassword;
                    screen.items[3].type = 6;
                    screen.items[3].textId = 56;
                    screen.items[3].targetScreen = 35;
                    screen.items[4].type = 6;
                    screen.items[4].textId = 146;
                    screen.items[4].targetScreen = 52;
                    break;
                case 16:
                    screen.selectedIndex = 0;
                    screen.titleId = 7;
                    screen.leftSoftKeyText = 47;
                    screen.leftSoftKeyAction = 18;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 2;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 11;
                    screen.items[1].type = 10;
                    break;
                case 17:
                    screen.isSubmenu = true;
                    screen.parentScreen = 0;
                    // Items 0 and 1 are hidden and not selectable, so item 2 is the first
                    // reachable entry. Initial focus is on item 3 instead.
                    screen.selectedIndex = 3;
                    screen.titleId = 5;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 6;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 0;
                    screen.items[0].textId = 28;
                    screen.items[0].iconFrame = 1;
                    screen.items[0].iconSet = 29;
                    screen.items[0].selectable = false;
                    screen.items[0].visible = false;
                    screen.items[1].type = 0;
                    screen.items[1].textId = 30;
                    screen.items[1].iconFrame = 3;
                    screen.items[1].iconSet = 29;
                    screen.items[1].selectable = false;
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
                    screen.items[4].selectable = false;
                    screen.items[4].visible = false;
                    if (!featureAvailable) {
                        screen.items[4].selectable = false;
                        screen.items[4].visible = false;
                    }
                    screen.items[5].type = 0;
                    screen.items[5].textId = 34;
                    screen.items[5].iconFrame = 0;
                    screen.items[5].iconSet = 29;
                    // 1024 is above the 71-slot screen array, so it cannot be a screen index.
                    // Targets and soft-key actions share the range 1024 to 1028 as separate codes,
                    // distinct from real screen ids.
                    screen.items[5].targetScreen = 1024;
                    break;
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
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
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
                    screen.items[3].selectable = false;
                    screen.items[3].visible = false;
                    screen.items[4].type = 0;
                    screen.items[4].textId = 33;
                    screen.items[4].iconFrame = 0;
                    screen.items[4].iconSet = 29;
                    screen.items[4].targetScreen = 0;
                    break;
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
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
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
                case 20:
                case 44:
                    screen.selectedIndex = 0;
                    // A single case builds both screens. Only the title (9 or 10) and the left
                    // action (22 or 45) depend on the id.
                    screen.titleId = screenId == 20 ? 9 : 10;
                    screen.leftSoftKeyText = 47;
                    // Screen 20 uses left action 22 and screen 44 uses 45. These are the submenus
                    // set up under case 22/45 with parentScreen pointing back here.
                    screen.leftSoftKeyAction = screenId == 20 ? 22 : 45;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 0;
                    screen.isWaitScreen = true;
                    screen.itemCount = 0;
                    // The array has room for 128 entries while itemCount is 0, so the loop above
                    // creates nothing and every slot is null. Whatever adds entries later must
                    // fill each slot below the new itemCount and stay within 128, or the store
                    // throws ArrayIndexOutOfBoundsException.
                    screen.items = new MenuItem[128];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    break;
                case 21:
                case 43:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.isWaitScreen = true;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].selectable = false;
                    break;
                case 22:
                case 45:
                    screen.isSubmenu = true;
                    // Both parentScreen and titleId follow the id. 22 pairs with parent 20 and
                    // title 9; 45 pairs with parent 44 and title 10, matching what each parent
                    // uses.
                    screen.parentScreen = screenId == 22 ? 20 : 44;
                    screen.selectedIndex = 0;
                    screen.titleId = screenId == 22 ? 9 : 10;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 5;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 0;
                    screen.items[0].textId = 83;
                    screen.items[0].iconFrame = 1;
                    screen.items[0].iconSet = 29;
                    // -1 lies outside the screen array, so it cannot be used as an index. Item 1
                    // below sets no targetScreen at all.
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
                    // Items 0 and 1 are hidden and not selectable, so focus starts on item 2, the
                    // only reachable entry.
                    screen.selectedIndex = 2;
                    screen.titleId = 8;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 3;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 0;
                    screen.items[0].textId = 38;
                    screen.items[0].iconFrame = 1;
                    screen.items[0].iconSet = 29;
                    screen.items[0].selectable = false;
                    screen.items[0].visible = false;
                    screen.items[1].type = 0;
                    screen.items[1].textId = 39;
                    screen.items[1].iconFrame = 2;
                    screen.items[1].iconSet = 29;
                    screen.items[1].selectable = false;
                    screen.items[1].visible = false;
                    screen.items[2].type = 0;
                    screen.items[2].textId = 37;
                    screen.items[2].iconFrame = 0;
                    screen.items[2].iconSet = 29;
                    screen.items[2].targetScreen = 1026;
                    break;
                case 24:
                    screen.selectedIndex = 0;
                    screen.titleId = 13;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 5;
                    // Capacity is 128, but only slots 0 to 4 receive objects here. Index 5 onward
                    // stays null until something stores an item there, and itemCount must be kept
                    // in step with the filled slots.
                    screen.items = new MenuItem[128];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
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
                    screen.items[3].selectable = false;
                    screen.items[4].type = 4;
                    screen.items[4].textId = 68;
                    screen.items[4].selectable = false;
                    break;
                case 27:
                    screen.selectedIndex = 0;
                    screen.titleId = 13;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 2;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 2;
                    screen.items[0].labelId = 90;
                    screen.items[0].text = "";
                    screen.items[0].editable = true;
                    screen.items[1].type = 6;
                    screen.items[1].textId = 45;
                    screen.items[1].targetScreen = 1;
                    break;
                case 28:
                    screen.selectedIndex = 0;
                    screen.titleId = 15;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 3;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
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
                    screen.isWaitScreen = true;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].selectable = false;
                    break;
                case 30:
                    screen.titleId = 68;
                    // selectedIndex is not set here, so it keeps the MenuScreen constructor's
                    // value. The same holds for screens 33 and 58.
                    screen.leftSoftKeyText = -1;
                    screen.leftSoftKeyAction = -1;
                    screen.rightSoftKeyText = 51;
                    screen.rightSoftKeyAction = 0;
                    screen.itemCount = 2;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 4;
                    screen.items[0].textId = 67;
                    screen.items[0].selectable = false;
                    break;
                case 31:
                    screen.selectedIndex = 0;
                    screen.titleId = 17;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 4;
                    screen.isWaitScreen = true;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 4;
                    screen.items[0].text = "";
                    screen.items[0].selectable = false;
                    break;
                case 32:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.isWaitScreen = true;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].selectable = false;
                    break;
                case 33:
                    screen.titleId = 18;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 51;
                    screen.rightSoftKeyAction = 0;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].selectable = false;
                    break;
                case 34:
                    screen.selectedIndex = 0;
                    screen.titleId = 17;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1026;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 4;
                    screen.items[0].textId = 78;
                    screen.items[0].selectable = false;
                    break;
                case 35:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    // Both soft-key texts are -1, and neither soft-key action is assigned here.
                    // Both actions therefore keep whatever the MenuScreen constructor gives them.
                    screen.rightSoftKeyText = -1;
                    screen.isWaitScreen = true;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].selectable = false;
                    break;
                case 36:
                    {
                        screen.selectedIndex = 0;
                        screen.titleId = 81;
                        screen.leftSoftKeyText = -1;
                        screen.rightSoftKeyText = 49;
                        screen.rightSoftKeyAction = 1026;
                        // isInfoScreen is set on this screen only. Items 1, 4 and 6 are type 3 and
                        // get no other field.
                        screen.isInfoScreen = true;
                        screen.itemCount = 8;
                        screen.items = new MenuItem[screen.itemCount];
                        for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                            screen.items[itemIndex] = new MenuItem(screenId);
                        }
                        screen.items[0].type = 4;
                        screen.items[0].text = strings[5];
                        screen.items[0].selectable = false;
                        screen.items[1].type = 3;
                        screen.items[2].type = 4;
                        screen.items[2].text = new StringBuffer().append(strings[95])
                                .append(((MIDlet) VstrecherMIDlet.instance).getAppProperty("MIDlet-Version")).toString();
                        screen.items[2].selectable = false;
                        screen.items[3].type = 4;
                        screen.items[3].text = strings[96];
                        screen.items[3].selectable = false;
                        screen.items[4].type = 3;
                        screen.items[5].type = 4;
                        screen.items[5].text = "";
                        screen.items[5].selectable = false;
                        screen.items[6].type = 3;
                        // In every case here that wraps text, setFont(1) is called before
                        // wrapText. Keep that order when adding wrapped items, so all wrapped
                        // strings are produced under the same font setting.
                        setFont(1);
                        // 24 is taken off screenWidth before wrapping. A 176-wide screen gives
                        // 152. A screenWidth of 24 or less passes zero or a negative width.
                        int textWidth = screenWidth - 24;
                        String wrapped = wrapText(strings[97], textWidth);
                        screen.items[7].type = 4;
                        screen.items[7].text = wrapped;
                        // lineCount is derived from the wrapped text. It must be recomputed
                        // whenever that text is replaced.
                        screen.items[7].lineCount = countLines(wrapped);
                        screen.items[7].selectable = false;
                        break;
                    }
                case 37:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.isWaitScreen = true;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].selectable = false;
                    break;
                case 38:
                    {
                        screen.selectedIndex = 0;
                        screen.titleId = 85;
                        screen.leftSoftKeyText = -1;
                        screen.rightSoftKeyText = 50;
                        screen.rightSoftKeyAction = 0;
                        screen.itemCount = 4;
                        screen.items = new MenuItem[screen.itemCount];
                        for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                            screen.items[itemIndex] = new MenuItem(screenId);
                        }
                        setFont(1);
                        // This width is 5 narrower than on the other wrapped screens. A 176-wide
                        // screen gives 147 here against 152 elsewhere.
                        int textWidth = screenWidth - 5 - 24;
                        String wrapped = wrapText(strings[84], textWidth);
                        screen.items[0].type = 4;
                        screen.items[0].text = wrapped;
                        screen.items[0].lineCount = countLines(wrapped);
                        screen.items[0].selectable = false;
                        screen.items[1].type = 4;
                        screen.items[1].text = strings[96];
                        screen.items[1].selectable = false;
                        screen.items[2].type = 4;
                        screen.items[2].text = "";
                        screen.items[2].selectable = false;
                        screen.items[3].type = 6;
                        screen.items[3].textId = 86;
                        screen.items[3].targetScreen = -1;
                        break;
                    }
                case 39:
                    screen.selectedIndex = 0;
                    screen.titleId = 12;
                    screen.leftSoftKeyText = 47;
                    screen.leftSoftKeyAction = 41;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 0;
                    screen.itemCount = 0;
                    // Same empty 128-slot list as screens 20 and 44. Nothing is created until
                    // entries are added and itemCount is raised.
                    screen.items = new MenuItem[128];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    break;
                case 40:
                case 51:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = -1;
                    // Both soft-key texts and the right action are -1. The left action is not
                    // assigned.
                    screen.rightSoftKeyAction = -1;
                    screen.isWaitScreen = true;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].selectable = false;
                    break;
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
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 0;
                    screen.items[0].textId = 59;
                    screen.items[0].iconFrame = 1;
                    screen.items[0].iconSet = 29;
                    screen.items[1].type = 0;
                    screen.items[1].textId = 87;
                    screen.items[1].iconFrame = 2;
                    screen.items[1].iconSet = 29;
                    screen.items[1].selectable = false;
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
                    screen.isWaitScreen = true;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].selectable = false;
                    break;
                case 46:
                    screen.selectedIndex = 0;
                    screen.titleId = 140;
                    screen.leftSoftKeyText = -1;
                    screen.leftSoftKeyAction = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 0;
                    screen.isWaitScreen = true;
                    screen.itemCount = 0;
                    // Another empty 128-slot list. It is flagged as a wait screen while holding no
                    // items yet.
                    screen.items = new MenuItem[128];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    break;
                case 47:
                    screen.selectedIndex = 0;
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.isWaitScreen = true;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].selectable = false;
                    break;
                case 48:
                    screen.isSubmenu = true;
                    screen.parentScreen = 46;
                    // Same layout as screen 23, with focus on the only reachable item 2. The
                    // difference is that parentScreen is 46 instead of 1.
                    screen.selectedIndex = 2;
                    screen.titleId = 140;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 3;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 0;
                    screen.items[0].textId = 38;
                    screen.items[0].iconFrame = 1;
                    screen.items[0].iconSet = 29;
                    screen.items[0].selectable = false;
                    screen.items[0].visible = false;
                    screen.items[1].type = 0;
                    screen.items[1].textId = 39;
                    screen.items[1].iconFrame = 2;
                    screen.items[1].iconSet = 29;
                    screen.items[1].selectable = false;
                    screen.items[1].visible = false;
                    screen.items[2].type = 0;
                    screen.items[2].textId = 37;
                    screen.items[2].iconFrame = 0;
                    screen.items[2].iconSet = 29;
                    screen.items[2].targetScreen = 1026;
                    break;
                case 50:
                    {
                        screen.selectedIndex = 0;
                        screen.titleId = 5;
                        screen.leftSoftKeyText = 142;
                        screen.leftSoftKeyAction = 1024;
                        screen.rightSoftKeyText = 143;
                        screen.rightSoftKeyAction = 1025;
                        screen.itemCount = 1;
                        screen.items = new MenuItem[screen.itemCount];
                        for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                            screen.items[itemIndex] = new MenuItem(screenId);
                        }
                        setFont(1);
                        int textWidth = screenWidth - 24;
                        String wrapped = wrapText(strings[141], textWidth);
                        screen.items[0].type = 4;
                        screen.items[0].text = wrapped;
                        screen.items[0].selectable = false;
                        break;
                    }
                case 52:
                    screen.selectedIndex = 0;
                    screen.titleId = 147;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 5;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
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
                    // This pattern is stored in text, where the other fields on this screen start
                    // with "". It is therefore the field's starting value rather than a separate
                    // hint.
                    screen.items[2].text = "+7xxxxxxxxxx";
                    screen.items[2].editable = true;
                    screen.items[3].type = 2;
                    screen.items[3].labelId = 153;
                    screen.items[3].text = "";
                    screen.items[3].editable = true;
                    screen.items[4].type = 6;
                    screen.items[4].textId = 50;
                    // Item 4 leads to screen 53, whose last item in turn leads to wait screen 54.
                    screen.items[4].targetScreen = 53;
                    break;
                case 53:
                    screen.selectedIndex = 0;
                    screen.titleId = 148;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1025;
                    screen.itemCount = 5;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 17;
                    screen.items[0].labelId = 155;
                    screen.items[0].text = strings[158];
                    screen.items[0].textId = 0;
                    screen.items[1].type = 2;
                    screen.items[1].selectable = false;
                    screen.items[1].visible = false;
                    screen.items[2].type = 17;
                    screen.items[2].labelId = 156;
                    screen.items[2].text = strings[161];
                    screen.items[2].textId = 0;
                    screen.items[3].type = 2;
                    screen.items[3].labelId = -1;
                    screen.items[3].text = "";
                    screen.items[3].editable = true;
                    screen.items[3].selectable = false;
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
                    screen.isWaitScreen = true;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].selectable = false;
                    break;
                case 55:
                    {
                        screen.selectedIndex = 0;
                        screen.titleId = 149;
                        screen.leftSoftKeyText = -1;
                        screen.rightSoftKeyText = -1;
                        screen.itemCount = 2;
                        screen.items = new MenuItem[screen.itemCount];
                        for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                            screen.items[itemIndex] = new MenuItem(screenId);
                        }
                        setFont(1);
                        int textWidth = screenWidth - 24;
                        String wrapped = wrapText(strings[150], textWidth);
                        screen.items[0].type = 4;
                        screen.items[0].text = wrapped;
                        screen.items[0].lineCount = countLines(wrapped);
                        screen.items[0].selectable = false;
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
                    screen.isWaitScreen = true;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 5;
                    screen.items[0].selectable = false;
                    break;
                case 58:
                    screen.titleId = 68;
                    screen.leftSoftKeyText = -1;
                    screen.leftSoftKeyAction = -1;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1027;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 4;
                    screen.items[0].textId = 163;
                    screen.items[0].selectable = false;
                    break;
                case 59:
                    {
                        screen.selectedIndex = 0;
                        screen.titleId = 19;
                        // This screen reuses labels 142 and 143 from screen 50. Here the left
                        // action is -1 and the right action is 1026, where screen 50 has 1024 and
                        // 1025.
                        screen.leftSoftKeyText = 142;
                        screen.leftSoftKeyAction = -1;
                        screen.rightSoftKeyText = 143;
                        screen.rightSoftKeyAction = 1026;
                        screen.itemCount = 1;
                        screen.items = new MenuItem[screen.itemCount];
                        for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                            screen.items[itemIndex] = new MenuItem(screenId);
                        }
                        setFont(1);
                        int textWidth = screenWidth - 24;
                        String wrapped = wrapText(strings[165], textWidth);
                        screen.items[0].type = 4;
                        screen.items[0].text = wrapped;
                        screen.items[0].selectable = false;
                        break;
                    }
                case 60:
                    screen.selectedIndex = 0;
                    screen.titleId = 29;
                    screen.leftSoftKeyText = 46;
                    screen.leftSoftKeyAction = 1028;
                    screen.rightSoftKeyText = 49;
                    screen.rightSoftKeyAction = 1026;
                    screen.itemCount = 1;
                    screen.items = new MenuItem[screen.itemCount];
                    for (int itemIndex = 0; itemIndex < screen.itemCount; itemIndex++) {
                        screen.items[itemIndex] = new MenuItem(screenId);
                    }
                    screen.items[0].type = 13;
                    screen.items[0].textId = 166;
                    // settingEnabled is read once, when the screen is built. The checkbox and the
                    // static can differ afterwards unless something copies between them.
                    screen.items[0].checked = settingEnabled;
                    screen.items[0].selectable = false;
                    screen.items[0].visible = false;
                    if (!featureAvailable) {
                        screen.items[0].selectable = false;
                        screen.items[0].visible = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
