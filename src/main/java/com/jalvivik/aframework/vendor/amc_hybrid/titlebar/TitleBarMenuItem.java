package com.jalvivik.aframework.vendor.amc_hybrid.titlebar;

/**
 * A title bar menu a page asks for: its id, title and the name of its drawable icon.
 */
public class TitleBarMenuItem {

    private int id;
    private String title;
    private String iconName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }
}
