/*
 * Exercises the filter manager reached from the main menu. It covers the filter list with values,
 * the editor for new and existing filters, long-press menus that depend on a row's place, and the
 * options menu that follows list size and storage state. It also covers back and Up navigation and
 * the carry-over of a version-1 database. Tests act through taps, dialogs and menu items, and read
 * results from the laid-out rows through shown().
 */
package com.zallavex.photocalc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Jobs 8 to 13 and 16: the filter manager and its editor, from ActivityAlpha. */
public class ManagerTest extends AppTestBase {
    /**
     * The five default filters in link order. Polarizer is 3/2 and Yellow is 2/3, both shown
     * rounded to two decimal places.
     */
    static final String DEFAULTS = "ND2 1.00, ND4 2.00, ND8 3.00, Polarizer 1.50, Yellow 0.67";

    private FilterManagerFragment manager() {
        start();
        menu(R.id.action_filter_manager);
        return (FilterManagerFragment) activity.getSupportFragmentManager().findFragmentByTag("manager");
    }

    /** The manager's rows as a person reads them: name and value. */
    private String shown() {
        List<String> rows = new ArrayList<>();
        // Each row() call lays the list out again, so every row up to the count must fit in the
        // 2000-pixel height.
        for (int i = 0; i < list(R.id.manager_list).getAdapter().getItemCount(); i++) {
            View row = row(R.id.manager_list, i);
            rows.add(((TextView) row.findViewById(R.id.item_filter_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.item_filter_value)).getText());
        }
        return String.join(", ", rows);
    }

    private void save(String name, String value) {
        type(R.id.filter_editor_name_edit, name);
        type(R.id.filter_editor_real_edit, value);
        click(R.id.filter_editor_save_button);
    }

    private void longPress(int position) {
        row(R.id.manager_list, position).performLongClick();
        idle();
    }

    private void pick(int entry) {
        dialog().getListView().performItemClick(null, entry, entry);
        idle();
    }

    @Test
    public void listsDefaultFiltersInLinkedOrder() {
        manager();
        assertEquals(DEFAULTS, shown());
    }

    @Test
    public void newDecimalAndFractionFiltersGoToTheEndAndTheListScrollsToThem() {
        // Ten extra filters, F0 to F9, go in through the repository before start() opens the
        // activity, and the store is closed first.
        FilterRepository store = new FilterRepository(org.robolectric.RuntimeEnvironment.getApplication());
        store.open();
        for (int i = 0; i < 10; i++) {
            store.insert(new Filter("F" + i, i));
        }
        store.close();
        manager();
        click(R.id.fab);
        // A comma decimal is accepted: 1,5 is saved as 1.50.
        save("Half", "1,5");
        click(R.id.fab);
        click(R.id.filter_editor_fraction_radio);
        type(R.id.filter_editor_name_edit, "Third");
        ((NumberPicker) activity.findViewById(R.id.filter_editor_num_picker)).setValue(1);
        ((NumberPicker) activity.findViewById(R.id.filter_editor_den_picker)).setValue(3);
        click(R.id.filter_editor_save_button);
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.manager_list);
        // This is read before shown() lays the list out again. 16 is the last of 17 rows: the five
        // defaults, F0 to F9 and the two new filters.
        assertEquals(16, ((android.support.v7.widget.LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        assertTrue(shown().endsWith("F9 9.00, Half 1.50, Third 0.33"));
    }

    @Test
    public void editorRefusesBadInput() {
        manager();
        click(R.id.fab);
        // Cases: a blank name, a non-numeric value, a negative value and a name that already
        // exists. Each comes with the resource name of the toast it should raise.
        String[][] cases = {{" ", "1", "filter_editor_empty_name_message"},
                {"A", "x", "filter_editor_invalid_value_message"},
                {"A", "-1", "filter_editor_invalid_value_message"},
                {"ND4", "2.0", "filter_editor_duplicate_message"}};
        for (String[] c : cases) {
            save(c[0], c[1]);
            // getIdentifier returns 0 for an unknown name, and getString then throws, so a
            // mistyped resource name fails the test.
            int message = activity.getResources().getIdentifier(c[2], "string", activity.getPackageName());
            assertEquals(activity.getString(message), toast());
        }
        // None of the four saves added a filter, and the editor is still open.
        assertEquals(5, activity.getSize());
        assertNotNull(activity.findViewById(R.id.filter_editor_save_button));
    }

    @Test
    public void tapEditsFilterInPlace() {
        manager();
        row(R.id.manager_list, 1).performClick();
        idle();
        assertEquals("ND4", text(R.id.filter_editor_name_edit));
        click(R.id.filter_editor_save_button);
        // Saving the unchanged ND4 is expected to raise the duplicate message.
        assertEquals(activity.getString(R.string.filter_editor_duplicate_message), toast());
        click(R.id.filter_editor_decimal_radio);
        type(R.id.filter_editor_real_edit, "2.5");
        click(R.id.filter_editor_fraction_radio);
        // The pickers hold 2 for the typed 2.5. Switching back to decimal still keeps the typed
        // "2.5" rather than the pickers' value.
        assertEquals(2, ((NumberPicker) activity.findViewById(R.id.filter_editor_num_picker)).getValue());
        click(R.id.filter_editor_decimal_radio);
        assertEquals("2.5", text(R.id.filter_editor_real_edit));
        click(R.id.filter_editor_save_button);
        // The edit changes ND4's value in place, and the filter keeps its position.
        assertEquals("ND2 1.00, ND4 2.50, ND8 3.00, Polarizer 1.50, Yellow 0.67", shown());
    }

    @Test
    public void editorDeleteButtonDeletesAfterConfirm() {
        manager();
        row(R.id.manager_list, 2).performClick();
        idle();
        click(R.id.filter_editor_delete_button);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ND2 1.00, ND4 2.00, Polarizer 1.50, Yellow 0.67", shown());
    }

    @Test
    public void longPressShowsTheMenuThatFitsThePlace() {
        FilterManagerFragment fragment = manager();
        // Indexed by 5 minus the list size. Each inner array lists the menu expected at each
        // place. The entry for four rows is empty, so that size is not checked.
        int[][] menus = {{R.array.context_menu_first, R.array.context_menu_second, R.array.context_menu_middle,
                R.array.context_menu_penultimate, R.array.context_menu_last}, {},
                {R.array.context_menu_first, R.array.context_menu_triple_middle, R.array.context_menu_last},
                {R.array.context_menu_double_first, R.array.context_menu_double_last},
                {R.array.context_menu_single}};
        for (int size = 5; size >= 1; size--) {
            int[] expected = menus[5 - size];
            for (int place = 0; place < expected.length; place++) {
                longPress(place);
                ListAdapter items = dialog().getListView().getAdapter();
                String[] entries = activity.getResources().getStringArray(expected[place]);
                String[] shownEntries = new String[items.getCount()];
                for (int i = 0; i < shownEntries.length; i++) {
                    shownEntries[i] = items.getItem(i).toString();
                }
                assertArrayEquals(entries, shownEntries);
                dialog().dismiss();
            }
            // For the last row, menu entry 3 deletes it, as contextMenuMovesEditsAndDeletes shows.
            // Calling the fragment directly removes one row, so the next round sees a shorter
            // list.
            fragment.performAction(3, size - 1, null);
        }
    }

    @Test
    public void contextMenuMovesEditsAndDeletes() {
        manager();
        longPress(2);
        pick(1); // middle: to the top
        assertEquals("ND8 3.00, ND2 1.00, ND4 2.00, Polarizer 1.50, Yellow 0.67", shown());
        longPress(1);
        pick(3); // second: to the bottom
        assertEquals("ND8 3.00, ND4 2.00, Polarizer 1.50, Yellow 0.67, ND2 1.00", shown());
        longPress(3);
        pick(2); // penultimate: up
        assertEquals("ND8 3.00, ND4 2.00, Yellow 0.67, Polarizer 1.50, ND2 1.00", shown());
        longPress(0);
        pick(1); // first: down
        assertEquals("ND4 2.00, ND8 3.00, Yellow 0.67, Polarizer 1.50, ND2 1.00", shown());
        longPress(4);
        pick(3); // last: delete after dialog 3
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ND4 2.00, ND8 3.00, Yellow 0.67, Polarizer 1.50", shown());
        // Row 1 is now ND8, so the editor opens on it.
        longPress(1);
        pick(0); // edit
        assertEquals("ND8", text(R.id.filter_editor_name_edit));
    }

    @Test
    public void deleteAllAfterConfirmAndMenuFollowsSizeAndStorage() {
        manager();
        // A separate RoboMenu inflated from the same resource lets the test call
        // onPrepareOptionsMenu and read each item's enabled state.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.getMenuInflater().inflate(R.menu.filter_manager_menu, menu);
        FilterManagerFragment fragment =
                (FilterManagerFragment) activity.getSupportFragmentManager().findFragmentByTag("manager");
        String[] states = {android.os.Environment.MEDIA_MOUNTED, android.os.Environment.MEDIA_MOUNTED_READ_ONLY,
                android.os.Environment.MEDIA_REMOVED};
        // Columns are delete all, export and import, for mounted, read-only and removed storage.
        // Per the tables, export needs writable storage and filters, import needs storage present,
        // and delete all needs filters.
        boolean[][] withFilters = {{true, true, true}, {true, false, true}, {true, false, false}};
        boolean[][] without = {{false, false, true}, {false, false, true}, {false, false, false}};
        for (boolean[][] expected : new boolean[][][] {withFilters, without}) {
            for (int i = 0; i < states.length; i++) {
                org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(states[i]);
                fragment.onPrepareOptionsMenu(menu);
                assertEquals(expected[i][0], menu.findItem(R.id.filter_manager_menu_delete_all).isEnabled());
                assertEquals(expected[i][1], menu.findItem(R.id.filter_manager_menu_export).isEnabled());
                assertEquals(expected[i][2], menu.findItem(R.id.filter_manager_menu_import).isEnabled());
            }
            // The loop leaves storage removed. Delete all still runs and empties the list, so the
            // second pass checks the menu with no filters.
            menu(R.id.filter_manager_menu_delete_all);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("", shown());
        }
    }

    @Test
    public void backAndUpNavigateBetweenTheScreens() {
        manager();
        click(R.id.fab);
        click(R.id.filter_editor_cancel_button);
        assertNotNull(activity.findViewById(R.id.manager_list));
        row(R.id.manager_list, 0).performClick();
        idle();
        // Back from an editor opened by a tap also returns to the list.
        activity.onBackPressed();
        idle();
        assertNotNull(activity.findViewById(R.id.manager_list));
        menu(android.R.id.home);
        assertNull(activity.findViewById(R.id.manager_list));
        assertNotNull(activity.findViewById(R.id.main_fstops_label));
        menu(R.id.action_filter_manager);
        activity.onBackPressed();
        idle();
        assertNull(activity.findViewById(R.id.manager_list));
        assertTrue(activity.findViewById(R.id.action_settings) != null);
        // Back from the manager ends at the main screen with the back stack empty.
        assertFalse(activity.getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Test
    public void versionOneDatabaseIsCarriedToVersionTwo() {
        // Builds a version-1 database file by hand before the app opens it. It holds filters B
        // (1/2, link 2) and A (3/1, link -1), one session row and an empty selection table.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                org.robolectric.RuntimeEnvironment.getApplication().getDatabasePath("db_photocalc"), null);
        db.execSQL("CREATE TABLE tb_filters (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                + " numerator INTEGER, denominator INTEGER, link INTEGER)");
        db.execSQL("INSERT INTO tb_filters VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)",
                new Object[] {1, "B", 1, 2, 2, 2, "A", 3, 1, -1});
        db.execSQL("CREATE TABLE tb_session (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " focallen INTEGER NOT NULL, extenten INTEGER NOT NULL)");
        db.execSQL("INSERT INTO tb_session VALUES (?, ?, ?)", new Object[] {1, 50, 100});
        db.execSQL("CREATE TABLE tb_selection (_id INTEGER PRIMARY KEY AUTOINCREMENT, selection LONG NOT NULL)");
        // setVersion stores the database's user_version. SQLiteOpenHelper compares that number
        // with its own version when it opens the file, so a helper with a higher version runs its
        // upgrade.
        db.setVersion(1);
        db.close();
        manager();
        // A, whose link is -1, is expected before B, whose link is A's id 2. The values 3/1 and
        // 1/2 show as 3.00 and 0.50.
        assertEquals("A 3.00, B 0.50", shown());
        click(R.id.fab);
        // A filter saved after the upgrade is appended after the carried-over filters.
        save("C", "0.5");
        assertEquals("A 3.00, B 0.50, C 0.50", shown());
    }
}
