/*
 * Mode codes: 0 creates something new, 1 opens existing.
 */
package com.valsalin.views;

public class SelectionMode {
    /*
     * 新建
     */
    public static final int MODE_CREATE = 0;
    /*
     * 打开
     */
    public static final int MODE_OPEN = 1;
}
