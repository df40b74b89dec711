/*
 * Drives the main screen: the focal length and extension fields, the filter rows added with the
 * floating button, and the EV label and compensation factor that follow them. It also covers the
 * settings popup, state kept across a restart, and the about dialog. The expected EV figures fit
 * twice the base-2 log of extension over focal length plus each selected filter's stops, with a
 * field that fails to parse counting as 1. getSelection() is read as the filter ids in row order.
 */
package com.zallavex.photocalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Jobs 2 to 7 and the rules of job 1 (StartTest types the EV itself): the main screen, from ActivityAlpha. */
public class MainScreenTest extends AppTestBase {
    private Spinner spinner(int position) {
        return row(R.id.main_filters_layout, position).findViewById(R.id.filter_spinner);
    }

    /**
     * Laying the list out after the tap gives the new row a view holder, so spinner() and row()
     * can find it.
     */
    private void addRow() {
        click(R.id.fab);
        list(R.id.main_filters_layout);
        idle();
    }

    /** Starts the app with focal length 50 and extension 100: 2 EV before any filter. */
    private void startAtTwoEv() {
        start();
        type(R.id.main_focalLen_edit, "50");
        type(R.id.main_extenten_edit, "100");
    }

    /**
     * As the tests below show, entry 0 of the settings popup toggles the compensation factor and
     * entry 1 toggles swipe-to-remove.
     */
    private void setting(int entry) {
        menu(R.id.action_settings);
        popupClick(entry);
    }

    @Test
    public void fieldThatDoesNotParseCountsAsOne() {
        start();
        type(R.id.main_focalLen_edit, "");
        type(R.id.main_extenten_edit, "4");
        // The empty focal length counts as 1, so 4 over 1 gives 2 × 2 = 4 EV. "4,5x" also counts
        // as 1, which gives 0.
        assertEquals("4.00 EV", ev());
        type(R.id.main_extenten_edit, "4,5x");
        assertEquals("0.00 EV", ev());
    }

    @Test
    public void fabAddsRowWithFirstFilterAndEvFollows() {
        startAtTwoEv();
        final List<Integer> inserted = new ArrayList<>();
        list(R.id.main_filters_layout).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        addRow();
        // The observer must see one insertion at position 0, not only a general data change.
        assertEquals(Collections.singletonList(0), inserted);
        assertEquals(Collections.singletonList(1L), activity.getSelection());
        assertEquals("ND2", ((Filter) spinner(0).getSelectedItem()).getName());
        // 2 EV from the fields plus ND2's 1 stop.
        assertEquals("3.00 EV", ev());
    }

    @Test
    public void fabWithoutFiltersShowsNoFilterDialog() {
        start();
        activity.deleteAll();
        click(R.id.fab);
        assertEquals(0, activity.getSelection().size());
        assertEquals(activity.getString(R.string.no_filter_msg),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void spinnerChoiceStoresFilterIdAndEvFollows() {
        startAtTwoEv();
        addRow();
        addRow();
        // Spinner position 2 is ND8, with id 3 and 3 stops: 2 + 1 + 3 = 6 EV.
        spinner(1).setSelection(2);
        idle();
        assertEquals(Arrays.asList(1L, 3L), activity.getSelection());
        assertEquals("6.00 EV", ev());
    }

    @Test
    public void removeButtonRemovesRow() {
        startAtTwoEv();
        addRow();
        addRow();
        // Both rows hold ND2, so removing either one leaves id 1 and 3 EV.
        row(R.id.main_filters_layout, 0).findViewById(R.id.filter_remove).performClick();
        idle();
        assertEquals(Collections.singletonList(1L), activity.getSelection());
        assertEquals("3.00 EV", ev());
    }

    @Test
    public void swipeRemovesRowWhenSwipeIsOn() {
        startAtTwoEv();
        addRow();
        setting(1);
        View row = row(R.id.main_filters_layout, 0);
        long t = SystemClock.uptimeMillis();
        // Touches are aimed at the row's vertical middle, in list coordinates.
        float y = row.getY() + row.getHeight() / 2f;
        View list = list(R.id.main_filters_layout);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The moves go in 30-pixel steps from x 10 to 470 across the 480-pixel list, a few
        // milliseconds apart, so the gesture is long and quick.
        for (int x = 40; x <= 470; x += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x / 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 470, y, 0));
        // Advances the clock two seconds so that work the swipe posted has time to run before the
        // checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(0, activity.getSelection().size());
        assertEquals("2.00 EV", ev());
    }

    @Test
    public void compensationSettingShowsAndHidesFactor() {
        startAtTwoEv();
        addRow();
        setting(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_compensation).getVisibility());
        // 2 EV plus ND2's stop is 3 EV, shown as 2³ = 8. Extension 25 gives −2 + 1 = −1 EV, shown
        // as 0.500.
        assertEquals("× 8.00", text(R.id.main_compensation));
        type(R.id.main_extenten_edit, "25");
        assertEquals("× 0.500", text(R.id.main_compensation));
        setting(0);
        assertEquals(View.GONE, activity.findViewById(R.id.main_compensation).getVisibility());
    }

    @Test
    public void swipeSettingSwitchesRowLayout() {
        start();
        addRow();
        setting(1);
        // With swipe on, the row layout has no remove button. Turning swipe off brings it back.
        assertNull(row(R.id.main_filters_layout, 0).findViewById(R.id.filter_remove));
        setting(1);
        assertNotNull(row(R.id.main_filters_layout, 0).findViewById(R.id.filter_remove));
    }

    @Test
    public void stateComesBackAtNextStart() {
        start();
        type(R.id.main_focalLen_edit, "85");
        type(R.id.main_extenten_edit, "120");
        addRow();
        setting(0);
        setting(1);
        // The activity is destroyed. The fields, the selection and both settings must come back in
        // the new one.
        restart();
        assertEquals("85", text(R.id.main_focalLen_edit));
        assertEquals("120", text(R.id.main_extenten_edit));
        assertEquals(Collections.singletonList(1L), activity.getSelection());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_compensation).getVisibility());
        assertNull(row(R.id.main_filters_layout, 0).findViewById(R.id.filter_remove));
    }

    @Test
    public void focalLengthTakesNoDecimalPointSoWhatIsTypedIsStored() {
        start();
        type(R.id.main_focalLen_edit, "85");
        ((EditText) activity.findViewById(R.id.main_focalLen_edit))
                .onCreateInputConnection(new EditorInfo()).commitText(".", 1);
        restart();
        assertEquals("85", text(R.id.main_focalLen_edit));
    }

    @Test
    public void selectionEmptiedAfterAnEarlierSaveIsSaved() {
        start();
        addRow();
        // The pause saves a one-row selection. Emptying it afterwards must replace that save, so
        // the old row is not restored.
        controller.pause().resume();
        row(R.id.main_filters_layout, 0).findViewById(R.id.filter_remove).performClick();
        restart();
        assertEquals(0, activity.getSelection().size());
    }

    @Test
    public void aboutDialogShowsVersionAndToastsWithoutStore() {
        start();
        menu(R.id.action_about);
        assertEquals("Version  1.0", ((TextView) dialog().findViewById(R.id.about_version)).getText().toString());
        // Nothing here resolves the mail link, so the text carries no links.
        assertEquals(0, ((TextView) dialog().findViewById(R.id.about_mail)).getUrls().length);
        dialog().findViewById(R.id.about_store).performClick();
        // With no app to open them, the store link and the neutral button each answer with a
        // toast.
        assertEquals("Error 0x55", toast());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Error 0x25", toast());
    }

    @Test
    public void aboutDialogOpensStoreAndLinksWhenAppsCan() {
        start();
        for (int uri : new int[] {R.string.market_uri, R.string.email_uri, R.string.link_uri}) {
            // A resolver entry for ACTION_VIEW on each of the three URIs makes the package manager
            // report an app for each of them.
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new android.content.pm.ActivityInfo();
            info.activityInfo.packageName = "viewer";
            info.activityInfo.name = "Viewer";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(uri))), info);
        }
        menu(R.id.action_about);
        assertTrue(((TextView) dialog().findViewById(R.id.about_mail)).getUrls().length > 0);
        assertTrue(((TextView) dialog().findViewById(R.id.about_web)).getUrls().length > 0);
        dialog().findViewById(R.id.about_store).performClick();
        assertEquals(Uri.parse(activity.getString(R.string.market_uri)),
                shadowOf(activity).getNextStartedActivity().getData());
    }
}
