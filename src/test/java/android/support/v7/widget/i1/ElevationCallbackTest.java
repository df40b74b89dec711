/*
 * Checks, with Robolectric, the two static calls on c.a_5 against a RecyclerView that holds three
 * siblings at elevations 2, 4 and 3 and a moved view at 1. The test expects b to raise the moved
 * view and apply the offsets it is given as translation. It expects a to restore the elevation,
 * clear the saved tag and zero the translation.
 */
package android.support.v7.widget.i1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 18: c.a_5 lifts a moved row above its siblings and puts it back. */
@RunWith(RobolectricTestRunner.class)
public class ElevationCallbackTest {
    @Test
    public void liftsActiveViewOnceAndRestoresIt() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        View moved = new View(list.getContext());
        float[] elevations = {2f, 4f, 3f};
        for (float elevation : elevations) {
            View sibling = new View(list.getContext());
            ViewCompat.setElevation(sibling, elevation);
            list.addView(sibling);
        }
        ViewCompat.setElevation(moved, 1f);
        list.addView(moved);

        // The expected 5 is one above the highest sibling, 4. The moved view itself starts at 1.
        c.a_5.b(null, list, moved, 10f, 20f, 2, true);
        assertEquals(5f, ViewCompat.getElevation(moved), 0f);
        // A second call with the same flag must leave the elevation at 5, not lift it again. The
        // new offsets 30 and 40 must still reach the translation.
        c.a_5.b(null, list, moved, 30f, 40f, 2, true);
        assertEquals(5f, ViewCompat.getElevation(moved), 0f);
        assertEquals(30f, moved.getTranslationX(), 0f);
        assertEquals(40f, moved.getTranslationY(), 0f);

        c.a_5.a(moved);
        assertEquals(1f, ViewCompat.getElevation(moved), 0f);
        // After restoring, the tag under this key must be gone, not only the elevation back at 1.
        assertNull(moved.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation));
        assertEquals(0f, moved.getTranslationX(), 0f);
        assertEquals(0f, moved.getTranslationY(), 0f);
    }
}
