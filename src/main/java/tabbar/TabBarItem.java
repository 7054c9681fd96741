package tabbar;

/** One tab of the main tab bar: its place in the bar (lowest first), and its icon and title, plain and selected. */
public class TabBarItem {
    private final int order;
    private final int icon;
    private final int selectedIcon;
    private final String title;
    private final String selectedTitle;

    public TabBarItem(int order, int icon, int selectedIcon, String title, String selectedTitle) {
        this.order = order;
        this.icon = icon;
        this.selectedIcon = selectedIcon;
        this.title = title;
        this.selectedTitle = selectedTitle;
    }

    public int getOrder() { return order; }
    public int getIcon() { return icon; }
    public int getSelectedIcon() { return selectedIcon; }
    public String getTitle() { return title; }
    public String getSelectedTitle() { return selectedTitle; }
}
