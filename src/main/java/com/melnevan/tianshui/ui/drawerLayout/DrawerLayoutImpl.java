/*
 * Package-private contract that receives untyped window insets plus a status-bar background flag.
 */
package com.melnevan.tianshui.ui.drawerLayout;

interface DrawerLayoutImpl  {
    void setChildInsets(Object insets, boolean drawStatusBarBackground);
}
