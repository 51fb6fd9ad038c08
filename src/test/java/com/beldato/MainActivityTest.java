package com.beldato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsStartPageUnderLoadingText() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup wrap = (ViewGroup) page.getChildAt(0);
        WebView webView = (WebView) wrap.getChildAt(0);
        TextView overlay = (TextView) wrap.getChildAt(1);
        assertEquals("http://game.example/sdkStartPage.html?namepackage=com.telmevia.emu.nes.mario.box",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(overlay.getText().toString().startsWith("游 戏 启 动 中"));
    }
}
