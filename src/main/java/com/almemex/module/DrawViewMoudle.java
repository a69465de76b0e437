/*
 * Pairs one DrawView with one ImageView through two public fields.
 */
package com.almemex.module;

import android.widget.ImageView;

import com.almemex.customView.DrawView;

public class DrawViewMoudle {
    public DrawView drawView;
    public ImageView imageView;
}
