/*
 * Chooses one of two drawing paths per resource, after isGif checks the first bytes. A GIF is
 * decoded into a Movie and redrawn every frame at the time elapsed since its first draw. Anything
 * else, or a GIF that fails to decode, is loaded as a Drawable and drawn scaled to fit and
 * centred.
 */
package com.almemex.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the resource given to setMovieResource, fitted into the view: a GIF is played in a loop
 * with android.graphics.Movie, any other image is drawn as it is.
 */
public class GifView extends View {
    private Movie movie;
    private Drawable drawable;
    private long movieStart;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovieResource(int resId) {
        movie = null;
        drawable = null;
        if (isGif(resId)) {
            // decodeStream can return null, which leaves movie unset and falls through to the
            // Drawable branch below.
            movie = Movie.decodeStream(getResources().openRawResource(resId));
            // Movie draws only on a software canvas.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        if (movie == null) {
            drawable = getResources().getDrawable(resId);
        }
        // Zero marks the next onDraw as the start of playback, so a new resource plays from its
        // first frame.
        movieStart = 0;
        invalidate();
    }

    private boolean isGif(int resId) {
        byte[] head = new byte[4];
        try (InputStream in = getResources().openRawResource(resId)) {
            // A short read of fewer than four bytes counts as not a GIF.
            return in.read(head) == 4 && "GIF8".equals(new String(head, "US-ASCII"));
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null && movie.width() > 0 && movie.height() > 0) {
            long now = SystemClock.uptimeMillis();
            if (movieStart == 0) {
                movieStart = now;
            }
            // A zero duration would make the modulo below divide by zero, so it is treated as one
            // second. With 1000 ms and 2500 ms elapsed, the movie is set to 500 ms.
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            movie.setTime((int) ((now - movieStart) % duration));
            // Largest scale that fits both sides: a 200x200 movie in a 400x300 view gets 1.5, is
            // drawn 300x300 and is shifted 50 px right to centre it.
            float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
            canvas.save();
            canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();
            invalidate();
        } else if (drawable != null) {
            // Drawables with no intrinsic size report -1 here; using the view size instead gives a
            // scale of 1, so the drawable fills the view.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
            float scale = Math.min((float) getWidth() / w, (float) getHeight() / h);
            int dw = (int) (w * scale);
            int dh = (int) (h * scale);
            int left = (getWidth() - dw) / 2;
            int top = (getHeight() - dh) / 2;
            drawable.setBounds(left, top, left + dw, top + dh);
            drawable.draw(canvas);
        }
    }
}
