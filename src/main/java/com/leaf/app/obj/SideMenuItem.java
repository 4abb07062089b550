/*
 * Holds the data for one side-menu row: a title resource, a row type, an optional image or numeric
 * indicator, click handlers and flags that decide whether the row is shown. Fields are public and
 * also have setters, so a caller can build an item with one of the three constructors and adjust
 * it later.
 */
package com.leaf.app.obj;

import android.view.View;

import com.leaf.common.LeafUtility;

public class SideMenuItem{
    public interface BooleanShowCallback{
        boolean onResult();
    }
    /**
     * Row type codes stored in type; the constructors and setType take plain ints, so any int is
     * accepted.
     */
    public static int TypeNormal = 0;
    public static int TypeRightImg = 1;
    public static int TypeRightIndicator = 2;
    public static int TypeHeading = 3;
    public int titleResID = 0, type = 0, imageResID = 0, indicatorNum = 0;
    /**
     * Stays null unless a caller assigns it; nothing in this class calls it.
     */
    public SideMenuItem.BooleanShowCallback visibility_callback = null;
    public View.OnClickListener clicked,imageClicked;
    public boolean adminOnly = false;

    public SideMenuItem(int titleResID, int type, int imageResID,View.OnClickListener clicked,View.OnClickListener imageClicked){
        this.titleResID = titleResID;
        this.type = type;
        this.imageResID = imageResID;
        this.clicked = clicked;
        this.imageClicked = imageClicked;
    }
    public SideMenuItem(int titleResID, int type, String indicatorNum, View.OnClickListener clicked){
        this.titleResID = titleResID;
        this.type = type;
        this.indicatorNum = LeafUtility.parseIntOrZero(indicatorNum);
        this.clicked = clicked;
    }
    public SideMenuItem(int titleResID, int type, View.OnClickListener clicked){
        this.titleResID = titleResID;
        this.type = type;
        this.clicked = clicked;
    }
    public void setIndicatorNum(int indicatorNum){
        this.indicatorNum = indicatorNum;
    }
    public void setTitleResID(int titleResID){
        this.titleResID = titleResID;
    }
    public void setType(int type){
        this.type = type;
    }
    public void setImageResID(int imageResID){
        this.imageResID = imageResID;
    }
    public void setAdminOnly(boolean adminOnly){
        this.adminOnly = adminOnly;
    }
}
