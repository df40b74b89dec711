/*
 * Moves a list child by translation and, on API 21 and up, lifts it above its siblings while it is
 * active. b sets the translation and, before raising the view, stores its prior elevation in a
 * view tag. a puts that elevation back, clears the tag and zeroes the translation. The tag is the
 * state the two share, so a must follow b for the original elevation to return. c and d do
 * nothing, and a single shared instance is kept in a_5.
 */
package android.support.v7.widget.i1;

import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class c implements b {
    /**
     * The class has no fields, so this one instance can serve every caller.
     */
    static final b a_5 = new c();

    // highest elevation among the children other than the given one
    private static float e(RecyclerView recyclerView, View excluded) {
        int childCount = recyclerView.getChildCount();
        // Starting at 0 means that with no other children, or only non-positive elevations, the
        // result is 0 and the lifted view gets elevation 1.
        float maxElevation = 0.0F;

        for(int i = 0; i < childCount; ++i) {
            View child = recyclerView.getChildAt(i);
            if (child != excluded) {
                float elevation = ViewCompat.getElevation(child);
                if (elevation > maxElevation) {
                    maxElevation = elevation;
                }
            }
        }

        return maxElevation;
    }

    @Override
    public void a(View view) {
        if (Build.VERSION.SDK_INT >= 21) {
            Object tag = view.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation);
            // Only a Float tag, as stored by b, is applied back; any other value leaves the
            // elevation as it is.
            if (tag != null && tag instanceof Float) {
                ViewCompat.setElevation(view, (Float)tag);
            }

            // Clearing the tag lets the next active call to b record a fresh elevation; with the
            // tag left set, b would skip lifting the view.
            view.setTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation, (Object)null);
        }

        view.setTranslationX(0.0F);
        view.setTranslationY(0.0F);
    }

    @Override
    public void b(Canvas canvas, RecyclerView recyclerView, View view, float translationX, float translationY, int state, boolean active) {
        // lift the active view above its siblings, remembering its original elevation
        if (Build.VERSION.SDK_INT >= 21 && active && view.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation) == null) {
            // Because of the null-tag check this runs once per active spell, so the stored value
            // is the original elevation and never an already raised one.
            Float previousElevation = ViewCompat.getElevation(view);
            // Example: with siblings at elevations 2 and 4, the view goes to 5.
            ViewCompat.setElevation(view, e(recyclerView, view) + 1.0F);
            view.setTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation, previousElevation);
        }

        view.setTranslationX(translationX);
        view.setTranslationY(translationY);
    }

    @Override
    public void c(Canvas canvas, RecyclerView recyclerView, View view, float translationX, float translationY, int state, boolean active) {
    }

    @Override
    public void d(View view) {
    }
}
