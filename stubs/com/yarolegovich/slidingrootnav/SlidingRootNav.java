// Stand-in for the com.yarolegovich.slidingrootnav library (drawer interface), written for this project.
package com.yarolegovich.slidingrootnav;

/**
 * A menu that lies under the activity's content and is shown by sliding the content aside.
 */
public interface SlidingRootNav
{
    boolean isMenuClosed();

    boolean isMenuOpened();

    void closeMenu(boolean animated);

    void openMenu(boolean animated);

    void setMenuLocked(boolean locked);
}
