/*
 * Base class for the screen tests. It starts ActivityAlpha through a Robolectric controller and
 * offers helpers that type into fields, tap views and menu items, pick popup and dialog entries,
 * and read back texts and toasts. Each helper that triggers an action idles the main looper
 * afterwards, so posted work has run before a test asserts. The controller and activity fields are
 * set by start(), so start() or restart() must run before any other helper.
 */
package com.zallavex.photocalc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Drives the app from ActivityAlpha the way a person would: typing, taps, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<ActivityAlpha> controller;
    ActivityAlpha activity;

    ActivityAlpha start() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views and menu exist on return.
        controller = Robolectric.buildActivity(ActivityAlpha.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Pauses and ends the running activity, then starts a new one on the same storage. */
    ActivityAlpha restart() {
        controller.pause().stop().destroy();
        return start();
    }

    void idle() {
        ShadowLooper.idleMainLooper();
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String ev() {
        return text(R.id.main_fstops_label);
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * A RecyclerView binds no rows until it is measured and laid out. The fixed 480 by 2000 size
     * gives the rows room, and repeating it on every call binds rows added since the last call.
     */
    RecyclerView list(int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    View row(int listId, int position) {
        // Throws NullPointerException when the position has no bound row, for example a row beyond
        // the 2000-pixel height.
        return list(listId).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks an entry of the popup menu shown last. */
    void popupClick(int position) {
        View content = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        ListView items = find(content, ListView.class);
        items.performItemClick(null, position, items.getAdapter().getItemId(position));
        idle();
    }

    /**
     * Searches depth-first, checking a parent before its children. Returns the first match, or
     * null when the tree has none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is no longer showing. The cast fails for
        // any other Dialog type.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    String toast() {
        // Returns the most recent toast of the test, even when an earlier step showed it.
        return ShadowToast.getTextOfLatestToast();
    }
}
