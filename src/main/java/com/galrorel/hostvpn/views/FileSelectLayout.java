/*
 * A LinearLayout that adds nothing beyond the single-context constructor.
 */
package com.galrorel.hostvpn.views;

import android.content.Context;
import android.widget.LinearLayout;

public class FileSelectLayout extends LinearLayout {
    public FileSelectLayout(Context context) {
        super(context);
    }
}
