/**
 * Carries one item of a menu screen: the screen index it belongs to, its text or string ids, icon,
 * target screen, flags for visibility, enabling, editing and selection, its position and height,
 * and feed fields such as login, avatar, time, comment count and place. It has only a constructor
 * and public fields, and dirty starts true.
 */
public final class Widget {
    public int screenIndex;
    public int type = 0;
    public String text;
    public int textId = -1;
    public int labelId = -1;
    public int iconSet = -1;
    public int iconFrame = -1;
    public int targetScreen = -1;
    public boolean visible = true;
    public boolean enabled = true;
    public boolean editable = false;
    public boolean checked = false;
    public boolean isPassword = false;
    public int lineCount = 1;
    public boolean selected = false;
    public boolean wasSelected = false;
    public boolean dirty = true;
    public int x;
    public int y;
    public int height;
    public boolean hasSeparator = true;
    public String login;
    public int avatarId = -1;
    public String timeText;
    public int itemId = 0;
    public int commentCount = 0;
    public String replyTo;
    public String placeText;
    public int placeId = 0;
    public int titleId = -1;

    public Widget(int screenIndex) {
        this.screenIndex = screenIndex;
    }
}
