package com.lanvefen.dubbing.Main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanvefen.dubbing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void launchShowsTitleAndLoadsUrl() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        WebActivity.launch(caller, "https://example.com/help", "Help", "help.html");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        WebActivity screen = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("Help", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        WebView webView = screen.findViewById(R.id.rl_info);
        assertEquals("https://example.com/help", shadowOf(webView).getLastLoadedUrl());
    }
}
