/**
 * Holds one menu screen's state: its id, the item array filled up to itemCount, the focused index,
 * soft-key text and action ids, scroll offsets and the parent screen. It is plain data with public
 * fields.
 */
public final class MenuScreen {
    public int id;
    public int selectedIndex = 0;
    public int titleId = -1;
    public int leftSoftKeyText = -1;
    public int leftSoftKeyAction = -1;
    public int rightSoftKeyText = -1;
    public int rightSoftKeyAction = -1;
    public int itemCount = 0;
    public Widget[] items;
    public int scrollOffset = 0;
    public boolean isSubmenu = false;
    public int parentScreen = -1;
    public boolean forceNew = false;
    public boolean scrollable = false;
    public boolean fullWidth = false;
    public int scrollX = 0;

    public MenuScreen(int id) {
        this.id = id;
    }
}
