// Stand-in for the tedpicker image picker's settings: the screen title and how many images may be
// picked.
package com.gun0912.tedpicker;

public class Config {

    int toolbarTitleRes;
    int selectionLimit;

    public void setToolbarTitleRes(int toolbarTitleRes) {
        this.toolbarTitleRes = toolbarTitleRes;
    }

    public void setSelectionLimit(int selectionLimit) {
        this.selectionLimit = selectionLimit;
    }
}
