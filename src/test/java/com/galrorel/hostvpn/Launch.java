/*
 * Starts ProviderStandIn on the port and path of the account_url string, finds the app's launcher
 * activity through the package manager, builds it with Robolectric, and prints every text on its
 * screen. Printing walks the view tree depth-first from the window's decor view, so lines come out
 * in child order.
 */
package com.galrorel.hostvpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.ProviderStandIn;

/** Runs the stand-ins and prints the texts of the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProviderStandIn.start(context.getString(R.string.account_url));
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded by the name in the launch intent, so the test needs no compile-time
        // reference to the launcher activity.
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached before the tree is printed.
        print(Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup().get().getWindow().getDecorView());
    }

    private static void print(View view) {
        // Subclasses such as Button and EditText match too. An empty field prints its hint
        // instead, which prints as "null" when no hint is set.
        if (view instanceof TextView text) System.out.println(text.length() > 0 ? text.getText() : text.getHint());
        // For a view that is not a ViewGroup the pattern fails on the first check, which ends the
        // recursion at leaves.
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
}
