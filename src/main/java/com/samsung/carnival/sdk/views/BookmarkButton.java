package com.samsung.carnival.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The game's button that shows the last important Carnival popup again
 * (see CarnivalApiClient.initializeBookmark).
 */
public class BookmarkButton extends Button {

    public BookmarkButton(Context context) {
        super(context);
    }

    public BookmarkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
