/*
 * Four callbacks on a list child view: a and d take only the view, while b and c add a canvas, the
 * list, x/y offsets, a state and an active flag.
 */
package android.support.v7.widget.i1;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface b {
    void a(View view);

    void b(Canvas canvas, RecyclerView recyclerView, View view, float translationX, float translationY, int state, boolean active);

    void c(Canvas canvas, RecyclerView recyclerView, View view, float translationX, float translationY, int state, boolean active);

    void d(View view);
}
