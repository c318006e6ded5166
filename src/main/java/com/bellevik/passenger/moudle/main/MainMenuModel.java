/*
 * Pairs one fragment with its menu entry, both fixed at construction. getTitle reads through to
 * the entry, so a null entry makes getTitle throw NullPointerException while the other getters
 * still work.
 */
package com.bellevik.passenger.moudle.main;

import android.support.v4.app.Fragment;

import com.jalvivik.aframework.widget.auth_menu.MenuEntity;

/**
 * A main-screen tab: its menu entry and the fragment it shows.
 */
public class MainMenuModel {

    private final Fragment fragment;
    private final MenuEntity menuEntity;

    public MainMenuModel(Fragment fragment, MenuEntity menuEntity) {
        this.fragment = fragment;
        this.menuEntity = menuEntity;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public MenuEntity getMenuEntity() {
        return menuEntity;
    }

    public String getTitle() {
        return menuEntity.getTitle();
    }
}
