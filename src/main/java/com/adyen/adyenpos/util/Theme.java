/*
 * Gives an ActionBar the windowtitle layout as its only content and hides the home icon and title.
 * If the app's private files hold one named logo, the header image comes from that file; otherwise
 * it uses the bundled logo. A null ActionBar is left untouched.
 */
package com.adyen.adyenpos.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.adyen.ui.R;

import java.io.File;

public class Theme {

    public static void makeCustomActionBar(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.windowtitle);

            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            ImageView headerIcon = (ImageView) actionBar.getCustomView().findViewById(R.id.header);
            if (headerIcon != null) {
                File customImage = actionBar.getThemedContext().getFileStreamPath("logo");
                if (customImage.exists()) {
                    headerIcon.setImageDrawable(Drawable.createFromPath(customImage.toString()));
                } else {
                    headerIcon.setImageResource(R.drawable.navbar_logo);
                }
            }
        }
    }
}
