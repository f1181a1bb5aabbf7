package com.lanvefen.dubbing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanvefen.dubbing.Main.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start: opens WebActivity under Robolectric as another screen of the app would, with the system
 * properties url, title and file, and prints what the screen shows. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityStart {

    /**
     * Run it on its own, giving url, title and file as system properties.
     */
    @Test
    public void start() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        // A property left out is passed as null, so without url the asset loads at once, and
        // without url and file nothing loads.
        WebActivity.launch(caller, System.getProperty("url"), System.getProperty("title"), System.getProperty("file"));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        WebActivity screen = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        System.out.println("Title: " + ((TextView) screen.findViewById(R.id.tv_title)).getText());
        System.out.println("Loads: " + shadowOf((WebView) screen.findViewById(R.id.rl_info)).getLastLoadedUrl());
    }
}
