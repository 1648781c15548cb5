/*
 * Draws a filled circle sized to the smaller side of the view and centres the drawable inside it,
 * inset by half the radius. The Builder collects the colour, gravity and dp margins, converts the
 * size and margins to pixels with the display density, and adds the view to the activity's content
 * frame. Because the button is added after the existing content, it ends up as the frame's last
 * child and is drawn above the layout.
 */
package de.zennorel.apps.factory.smsreader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Round floating action button: a circle in the button colour with the drawable on it. The
 * Builder adds it to the activity's content frame at the given gravity and margins.
 */
public class FloatingActionButton extends View {

    /**
     * Edge length in dp; create turns it into pixels, so at density 2.0 the button is 112 px
     * square.
     */
    private static final int SIZE_DP = 56;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable drawable;

    public FloatingActionButton(Context context) {
        super(context);
        // A plain View does not take taps by default; this lets a click listener set on the button
        // fire.
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Using the smaller side keeps the whole circle inside a view that is not square.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        if (drawable != null) {
            // Half the radius on each side leaves the drawable half the edge: at 112 px the radius
            // is 56, the inset 28, and the bounds run from 28 to 84.
            int inset = (int) (radius / 2);
            drawable.setBounds(inset, inset, getWidth() - inset, getHeight() - inset);
            drawable.draw(canvas);
        }
    }

    public static class Builder {
        private final Activity activity;
        private Drawable drawable;
        private int color;
        private int gravity;
        /**
         * Stays all zero unless withMargins is called; the order is left, top, right, bottom, in
         * dp.
         */
        private int[] margins = new int[4];

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder withDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            this.color = color;
            return this;
        }

        public Builder withGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /** Margins in dp. */
        public Builder withMargins(int left, int top, int right, int bottom) {
            margins = new int[]{left, top, right, bottom};
            return this;
        }

        public FloatingActionButton create() {
            FloatingActionButton button = new FloatingActionButton(activity);
            button.drawable = drawable;
            // An unset colour stays 0, which paints a fully transparent circle.
            button.paint.setColor(color);
            float density = activity.getResources().getDisplayMetrics().density;
            // The product is truncated to int, so 56 dp at density 1.5 gives exactly 84 px.
            int size = (int) (SIZE_DP * density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, gravity);
            params.setMargins((int) (margins[0] * density), (int) (margins[1] * density),
                    (int) (margins[2] * density), (int) (margins[3] * density));
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(button, params);
            return button;
        }
    }
}
