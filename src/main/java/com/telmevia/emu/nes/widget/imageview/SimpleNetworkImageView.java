/*
 * Lets layouts load a network picture by its address alone, passing in the app-wide image loader
 * so that every such view shares one queue and bitmap cache.
 */
package com.telmevia.emu.nes.widget.imageview;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.telmevia.emu.nes.http.RequestManager;

/**
 * A NetworkImageView that loads through the app's shared image loader.
 */
public class SimpleNetworkImageView extends NetworkImageView {

    public SimpleNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * RequestManager.init must already have run, or the loader passed on here is null.
     */
    public void setImageUrl(String url) {
        setImageUrl(url, RequestManager.getImageLoader());
    }
}
