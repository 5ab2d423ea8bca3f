package app.settings;

/** One row of a settings list: icon, title, right-hand value and a second line. */
public class SettingItem {

    // Drawable res id; 0 hides the icon.
    public int iconRes;
    public String title;
    public String value;
    public String detail = "";

    public SettingItem(int icon, String title, String value) {
        this.iconRes = icon;
        this.title = title;
        this.value = value;
    }
}
