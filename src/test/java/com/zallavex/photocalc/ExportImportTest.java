/*
 * Exercises exporting the filter list to an XML file on external storage and importing one back.
 * Each flow goes through the filter manager's menu, the file-name dialog, the storage permission
 * request, any confirmation dialogs and a result toast. Every test starts with storage mounted and
 * the manager open, then checks the toast, the file on disk or the dialog that follows. Permission
 * answers are passed to the activity by hand, so each test decides whether the grant arrives and
 * when.
 */
package com.zallavex.photocalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 14 and 15: export to and import from an XML file on external storage. */
public class ExportImportTest extends AppTestBase {
    @Before
    public void mountStorage() throws Exception {
        // Export needs writable storage, and when storage is removed import is disabled as well,
        // as ManagerTest checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask work at once on the calling thread, so the file is written or read before
        // idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
        menu(R.id.action_filter_manager);
    }

    private File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    private String fileName() {
        return ((EditText) dialog().findViewById(R.id.filename)).getText().toString();
    }

    private void fileDialog(int menuItem, String name) {
        menu(menuItem);
        ((EditText) dialog().findViewById(R.id.filename)).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private String title() {
        // Uses the appcompat title id because these are support AlertDialogs.
        return ((android.widget.TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Answers the last permission request as Android does, through the activity. */
    private void answer(int result) {
        // Takes the request code and permissions from the last request the activity made, so the
        // answer reaches whichever flow asked for it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        idle();
    }

    @Test
    public void exportWritesEveryFilterAfterPermission() throws Exception {
        click(R.id.fab);
        // The name contains all four XML special characters, to check that they are written as
        // &amp;, &quot;, &lt; and &gt;.
        type(R.id.filter_editor_name_edit, "A&B \"<x>\"");
        type(R.id.filter_editor_real_edit, "0.5");
        click(R.id.filter_editor_save_button);
        menu(R.id.filter_manager_menu_export);
        // Before any export the dialog offers a default name. After an export it offers the name
        // last used.
        assertEquals("bellowsfactor_export.xml", fileName());
        dialog().dismiss();
        fileDialog(R.id.filter_manager_menu_export, "out.xml");
        answer(PackageManager.PERMISSION_GRANTED);
        // Six: the five defaults plus the filter added above.
        assertEquals("6 filters exported", toast());
        // A decimal value is written as num alone. A fraction gets both num and den, as Polarizer
        // 3/2 and Yellow 2/3 show.
        assertEquals("<filters><filter name=\"ND2\" num=\"1\" /><filter name=\"ND4\" num=\"2\" />"
                + "<filter name=\"ND8\" num=\"3\" /><filter name=\"Polarizer\" num=\"3\" den=\"2\" />"
                + "<filter name=\"Yellow\" num=\"2\" den=\"3\" />"
                + "<filter name=\"A&amp;B &quot;&lt;x&gt;&quot;\" num=\"0.5\" /></filters>",
                new String(Files.readAllBytes(file("out.xml").toPath()), StandardCharsets.UTF_8));
        menu(R.id.filter_manager_menu_export);
        assertEquals("out.xml", fileName());
    }

    @Test
    public void exportDeniedShowsFailure() {
        fileDialog(R.id.filter_manager_menu_export, "out.xml");
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.toast_fail), toast());
        assertFalse(file("out.xml").exists());
    }

    @Test
    public void permissionArrivingWhilePausedIsHandledOnResume() {
        fileDialog(R.id.filter_manager_menu_export, "out.xml");
        // The grant reaches the activity while it is paused. Nothing is written until resume, and
        // then the export runs with the five defaults.
        controller.pause();
        answer(PackageManager.PERMISSION_GRANTED);
        assertFalse(file("out.xml").exists());
        controller.resume();
        idle();
        assertEquals("5 filters exported", toast());
    }

    @Test
    public void existingFileAsksBeforeOverwriting() throws Exception {
        // Granting the permission up front means no request is made, so the overwrite question
        // comes straight after the file dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Files.write(file("out.xml").toPath(), "old".getBytes());
        fileDialog(R.id.filter_manager_menu_export, "out.xml");
        assertEquals(activity.getString(R.string.filter_manager_title_overwrite), title());
        // Declining the overwrite returns to the file-name dialog with the name kept. The two
        // positive presses then confirm the name and the overwrite.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("out.xml", fileName());
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("5 filters exported", toast());
        // Only the opening tag is compared; it shows that the old content was replaced.
        assertEquals("<filters>", new String(Files.readAllBytes(file("out.xml").toPath())).substring(0, 9));
    }

    @Test
    public void importOfMissingFileOffersTheImportDialogAgain() {
        fileDialog(R.id.filter_manager_menu_import, "none.xml");
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.filter_manager_msg_file_not_found),
                ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // After the not-found message, the import dialog reopens with the name typed before.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.filter_manager_title_import), title());
        assertEquals("none.xml", fileName());
    }

    @Test
    public void importAddsNewFiltersAndCountsRepeatsAndBadEntries() throws Exception {
        // The file has ten entries. A, B with a comma decimal, and C as 1/3 are new. The second A
        // and ND2 already exist. The entry with no name, the blank name, the negative value, the
        // zero denominator and 1.x are bad. That gives 3 imported, 2 duplicates and 5 bad.
        Files.write(file("in.xml").toPath(), ("<filters><filter name=\"A\" num=\"1\" />"
                + "<filter name=\"B\" num=\"1,5\" /><filter name=\"C\" num=\"1\" den=\"3\" />"
                + "<filter name=\"A\" num=\"1\" /><filter name=\"ND2\" num=\"1\" /><filter num=\"1\" />"
                + "<filter name=\" \" num=\"1\" /><filter name=\"N\" num=\"-1.5\" />"
                + "<filter name=\"Z\" num=\"1\" den=\"0\" /><filter name=\"U\" num=\"1.x\" /></filters>").getBytes());
        fileDialog(R.id.filter_manager_menu_import, "in.xml");
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("3 filters imported\n\n2 duplicates skipped\n\n5 bad entries skipped", toast());
        // Imported filters are appended after the defaults, in file order.
        assertEquals("ND2 ND4 ND8 Polarizer Yellow A B C", names());
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (Filter f : activity.getFilters()) {
            names.append(names.length() > 0 ? " " : "").append(f.getName());
        }
        return names.toString();
    }
}
