/*
 * Lists the user's filters in a RecyclerView and lets the user delete them, export them to an XML
 * file in external storage, or import them from one. Menu choices and dialog answers arrive
 * through onOptionsItemSelected and performAction, which check storage permission and then either
 * act at once or request it. Permission results come back through onRequestPermissionsResult, are
 * held until onResume if the fragment is paused, and are dispatched by handlePermissionResult.
 * File work runs in AsyncTasks that show a non-cancelable progress dialog, call writeFiltersXml or
 * readFiltersXml, and toast the summary string they return. All filter data goes through the host
 * activity, which onAttach casts to FilterManagerPresenter, and the file name is kept in the
 * activity's preferences.
 */
package com.zallavex.photocalc;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FilterManagerFragment extends Fragment implements FilterDialogFragment.FilterDialogListener {

    /**
     * Set in onCreateView, so the scroll methods must not be called before the view exists.
     */
    private RecyclerView recyclerView;
    public FilterAdapter adapter;
    /**
     * The attached activity, cast in onAttach; if that cast fails it stays null and every later
     * host call throws.
     */
    private FilterManagerPresenter host;

    /**
     * Scrolls only when index lies outside the range of completely visible rows, so a row that is
     * already fully shown does not move; a partly visible row still triggers a smooth scroll.
     */
    public void ensureItemVisible(int index) {
        if (index < ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() || index > ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition()) {
            recyclerView.smoothScrollToPosition(index);
        }
    }

    /**
     * True between onResume and onPause; onRequestPermissionsResult uses it to decide whether to
     * handle a result now or store it for replay.
     */
    private boolean resumed = false;

    private int[] pendingGrantResults;
    private int pendingRequestCode;
    private String[] pendingPermissions;

    private int lastItem = 0;

    @Override
    public DialogInterface.OnClickListener createClickListener(int itemsId, int position) {
        return host.createClickListener(itemsId, position);
    }

    @Override
    public void performAction(int code, int index, String param) {

        switch (code) {
            // delete all filters
            case 4:

                // Any nonzero result from deleteAll counts as success and reloads the adapter;
                // zero shows the failure toast.
                if (host.deleteAll() != 0) {
                    adapter.setFilters(host.getFilters());
                    break;
                }
                Toast.makeText(getActivity(), R.string.toast_fail, Toast.LENGTH_SHORT).show();
                break;

            case 3:

                // The filter is looked up twice by index, once for its id and once for its link;
                // only a result of exactly 1 counts as success, after which the host refreshes
                // before the adapter reloads.
                if (host.deleteFilter(host.getFilter(index).getId(), host.getFilter(index).getLink()) == 1) {
                    host.refresh();
                    adapter.setFilters(host.getFilters());
                    break;
                }
                Toast.makeText(getActivity(), R.string.toast_fail, Toast.LENGTH_SHORT).show();
                break;

            // export
            case 6:

                // The name typed in the dialog is saved before the permission check, because
                // exportFile and importFile read it back through getFileName rather than taking it
                // as an argument.
                if (!getFileName().equals(param)) {
                    saveFileName(param);
                }
                if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                } else {
                    exportFile();
                }
                break;

            // import
            case 5:

                if (!getFileName().equals(param)) {
                    saveFileName(param);
                }
                if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                } else {
                    importFile();
                }
                break;

            // overwrite an existing export file
            case 9:

                if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                } else {
                    writeFileWithoutCheck();
                }
                break;

        }
    }

    private void startExport() {
        // lastItem records which dialog onRetry reopens: 1 for export, 2 for import, 0 for none.
        // It is saved in onSaveInstanceState and restored in onCreateView.
        lastItem = 1;
        FilterDialogFragment.newInstance(6, 0, 0, getFileName()).show(getChildFragmentManager(), "export");
    }

    private void startImport() {
        lastItem = 2;
        FilterDialogFragment.newInstance(5, 0, 0, getFileName()).show(getChildFragmentManager(), "import");
    }

    private void saveFileName(String name) {
        // Uses the activity's private preferences, the same store getFileName reads; commit writes
        // synchronously, so the new name is visible to the very next getFileName call.
        SharedPreferences f = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor e = f.edit();
        e.putString("fileName", name);
        e.commit();
    }

    private void exportFile() {
        // Existing file asks for confirmation with dialog code 9, the code performAction routes to
        // writeFileWithoutCheck; in that case lastItem stays 1 so onRetry can reopen the export
        // dialog.
        File dest = new File(Environment.getExternalStorageDirectory() + "/" + getFileName());
        if (dest.exists()) {
            FilterDialogFragment.newInstance(9, 0, 0, getFileName()).show(getChildFragmentManager(), "overwrite");
        } else {
            exportToFileAsync(dest);
            // Clearing lastItem once the task starts makes a later onRetry do nothing.
            lastItem = 0;
        }
    }

    private void importFile() {
        File dest = new File(Environment.getExternalStorageDirectory() + "/" + getFileName());
        // Missing file shows the not-found dialog (code 8) and leaves lastItem at 2, so onRetry
        // reopens the import dialog with the saved name.
        if (!dest.exists()) {
            FilterDialogFragment.newInstance(8, 0, 0, null).show(getChildFragmentManager(), "notfound");
        } else {
            importFromFileAsync(dest);
            lastItem = 0;
        }
    }

    private void writeFileWithoutCheck() {
        // Skips the existence check and lets writeFiltersXml replace the file; reached only after
        // the overwrite confirmation.
        File dest = new File(Environment.getExternalStorageDirectory() + "/" + getFileName());
        exportToFileAsync(dest);
        lastItem = 0;
    }

    private static String escapeXml(String text) {
        // The ampersand must be replaced first. Otherwise "<" would become "&lt;" and then
        // "&amp;lt;". Single quotes are left alone because every attribute is written in double
        // quotes.
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Runs on the AsyncTask's background thread and returns the text to toast. Each filter becomes
     * one self-closing element, for example a name "A & B" with numerator 3 and denominator 2
     * gives <filter name="A &amp; B" num="3" den="2" />. A decimal filter writes only num; a
     * fraction omits den when it is 1, which readFiltersXml treats as the default. Strings are
     * encoded with the platform default charset.
     */
    private String writeFiltersXml(File dest) {

        ArrayList<Filter> filterList = host.getFilters();
        int nSuccess = 0;
        BufferedOutputStream bufferedOutputStream = null;

        try {
            // createNewFile does nothing if the file exists; FileOutputStream then truncates it,
            // so an overwrite starts empty.
            dest.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(dest);
            bufferedOutputStream = new BufferedOutputStream(outputStream);
            bufferedOutputStream.write("<filters>".getBytes());

            for (int i = 0; i < filterList.size(); i++) {
                Filter f = filterList.get(i);
                bufferedOutputStream.write(("<filter name=\"" + escapeXml(f.getName())).getBytes());
                if (f.isUseDecimal()) {
                    bufferedOutputStream.write(("\" num=\"" + f.getDecimal()).getBytes());
                } else {
                    bufferedOutputStream.write(("\" num=\"" + f.getNumerator()).getBytes());
                    if (f.getDenominator() != 1) {
                        bufferedOutputStream.write(("\" den=\"" + f.getDenominator()).getBytes());
                    }
                }
                bufferedOutputStream.write("\" />".getBytes());
                // Counts filters written so far; on success it equals the list size and is
                // reported in the toast.
                nSuccess++;
            }
            bufferedOutputStream.write("</filters>".getBytes());
            // Closing flushes the buffer; a failure here still lands in the catch and reports
            // failure.
            bufferedOutputStream.close();

        } catch (Exception e) {

            e.printStackTrace();
            // Closing also closes the file stream, even when its flush fails again.
            try {
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (Exception closeFailed) {
                closeFailed.printStackTrace();
            }
            return getString(R.string.toast_fail);

        }

        return nSuccess + " " + getString(R.string.filter_manager_toast_export_success);
    }

    /**
     * Parses the file and inserts each valid filter not already in the host, returning a summary
     * of how many were added, skipped as duplicates, and rejected. Runs on the AsyncTask's
     * background thread.
     */
    private String readFiltersXml(File src) {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Forbids DOCTYPE declarations so the parser resolves no external entities or entity
            // expansions from the file.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // the parser does not support this feature
        }
        Element root;
        // The TreeSet drops filters equal under Filter's ordering, so duplicates inside the file
        // are counted once as duplicates and never reach the insert step.
        TreeSet<Filter> set = new TreeSet<>();
        int nSuccess = 0;
        int nDuplicate = 0;
        int nError = 0;

        // A file that is not well-formed XML yields only the failure string; nothing is inserted.
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(src);
            root = dom.getDocumentElement();
        } catch (Exception e) {
            return getString(R.string.toast_fail);
        }

        // Finds filter elements at any depth under the root, not just direct children.
        NodeList nodeList = root.getElementsByTagName("filter");

        for (int i = 0; i < nodeList.getLength(); i++) {
            try {
                Node node = nodeList.item(i);
                // A missing name attribute makes getNamedItem return null, and the resulting
                // exception is caught below and counted as an error; a blank or whitespace-only
                // name is an error too.
                String name = node.getAttributes().getNamedItem("name").getNodeValue();
                if (name.trim().length() == 0) {
                    nError++;
                    continue;
                }

                String value = node.getAttributes().getNamedItem("num").getNodeValue();
                Filter filter;

                // The format is chosen by the characters in num. "2.5" takes the double branch,
                // "2,5" is rewritten to "2.5" for locales that use a comma, and "3" is parsed as
                // an int. Negative values and unparsable text count as errors.
                if (value.contains(".")) {
                    double d = Double.parseDouble(value);
                    if (d < 0) {
                        nError++;
                        continue;
                    }
                    filter = new Filter(name, d);
                } else if (value.contains(",")) {
                    String newValue = value.replace(',', '.');
                    double d = Double.parseDouble(newValue);
                    if (d < 0) {
                        nError++;
                        continue;
                    }
                    filter = new Filter(name, d);
                } else {
                    int n = Integer.parseInt(value);
                    if (n < 0) {
                        nError++;
                        continue;
                    }
                    filter = new Filter(name, n);

                    // den is optional and read only for integer values. For num="3" den="2" the
                    // filter gets numerator 3 and denominator 2; den="0" or a negative den is an
                    // error, and the filter built above is dropped because continue skips the add.
                    if (node.getAttributes().getNamedItem("den") != null) {
                        String denominator = node.getAttributes().getNamedItem("den").getNodeValue();
                        int d = Integer.parseInt(denominator);
                        if (d <= 0) {
                            nError++;
                            continue;
                        }
                        filter.setDenominator(d);
                    }
                }

                if (!set.add(filter)) {
                    nDuplicate++;
                }

            } catch (Exception e) {
                nError++;
            }
        }

        // Second pass: each unique parsed filter is compared with every filter the host already
        // holds using equals, so an existing match adds to nDuplicate instead of being inserted.
        try {
            for (Filter f: set) {
                boolean contains = false;
                for (int i = 0; i < host.getSize(); i++) {
                    if (host.getFilter(i).equals(f)) {
                        nDuplicate++;
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    // insertFilter returning -1 counts as an error; refresh runs once after all
                    // inserts rather than per filter.
                    if (host.insertFilter(f, false) != -1L) {
                        nSuccess++;
                    } else {
                        nError++;
                    }
                }
            }

            host.refresh();

            // The summary always has the success line and adds the duplicate and error lines only
            // when their counts are nonzero, separated by blank lines.
            String finalString = nSuccess + " " + getString(R.string.filter_manager_toast_import_line1);
            if (nDuplicate > 0) {
                finalString += "\n\n" + nDuplicate + " " + getString(R.string.filter_manager_toast_import_line2);
            }
            if (nError > 0) {
                finalString += "\n\n" + nError + " " + getString(R.string.filter_manager_toast_import_line3);
            }

            return finalString;

        } catch (Exception e) {
            return getString(R.string.toast_fail);
        }
    }

    private void exportToFileAsync(File dest) {
        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker
        // thread, so the progress dialog is shown before writing starts and dismissed after it
        // ends.
        new AsyncTask<File, Void, Void>() {

            String message;
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                // Starts empty so onPostExecute skips the toast if no message was set.
                message = "";
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(File... files) {
                message = writeFiltersXml(files[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (message.length()>0) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }

        }.execute(dest, null, null);
    }

    private String getFileName() {
        SharedPreferences f = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Falls back to a fixed default name until the user saves one through the export or import
        // dialog.
        return f.getString("fileName", "bellowsfactor_export.xml");
    }

    private void importFromFileAsync(File src) {

        new AsyncTask<File, Void, Void>() {

            String message;
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                message = "";
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(File... files) {
                message = readFiltersXml(files[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (message.length()>0) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
                // Reloads the list from the host after import, because readFiltersXml changed the
                // host's data off the main thread, and scrolls back to the top.
                adapter.setFilters(host.getFilters());
                recyclerView.scrollToPosition(0);
            }

        }.execute(src, null, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that is not a FilterManagerPresenter only prints the exception; the
            // fragment then fails on its first host call.
            host = (FilterManagerPresenter) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter_manager_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                return true;
            case R.id.filter_manager_menu_delete_all:
                FilterDialogFragment.newInstance(4, 0, 0, null).show(getChildFragmentManager(), "delete_all");
                return true;
            case R.id.filter_manager_menu_export:
                startExport();
                return true;
            case R.id.filter_manager_menu_import:
                startImport();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Export needs at least one filter and writable storage, import needs storage mounted
        // read-write or read-only, and delete-all needs at least one filter. The two blocks cover
        // item counts above zero and exactly zero.
        if (adapter.getItemCount() > 0) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                menu.findItem(R.id.filter_manager_menu_export).setEnabled(true);
                menu.findItem(R.id.filter_manager_menu_import).setEnabled(true);
            } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                menu.findItem(R.id.filter_manager_menu_export).setEnabled(false);
                menu.findItem(R.id.filter_manager_menu_import).setEnabled(true);
            } else {
                menu.findItem(R.id.filter_manager_menu_export).setEnabled(false);
                menu.findItem(R.id.filter_manager_menu_import).setEnabled(false);
            }
            menu.findItem(R.id.filter_manager_menu_delete_all).setEnabled(true);
        }
        if (adapter.getItemCount() == 0) {
            menu.findItem(R.id.filter_manager_menu_export).setEnabled(false);
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                menu.findItem(R.id.filter_manager_menu_import).setEnabled(true);
            } else {
                menu.findItem(R.id.filter_manager_menu_import).setEnabled(false);
            }
            menu.findItem(R.id.filter_manager_menu_delete_all).setEnabled(false);
        }
    }

    @Override
    public void onRetry() {
        switch (lastItem) {
            case 1:
                startExport();
                break;
            case 2:
                startImport();
                break;
        }
    }

    /**
     * Request code 1 imports, 2 exports and 3 overwrites; a denied or empty result shows the
     * failure toast. Clearing pendingGrantResults at the end stops onResume from replaying the
     * same result again.
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    importFile();
                } else {
                    Toast.makeText(getActivity(), R.string.toast_fail, Toast.LENGTH_SHORT).show();
                }
                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportFile();
                } else {
                    Toast.makeText(getActivity(), R.string.toast_fail, Toast.LENGTH_SHORT).show();
                }
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    writeFileWithoutCheck();
                } else {
                    Toast.makeText(getActivity(), R.string.toast_fail, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        pendingGrantResults = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restores which dialog onRetry should reopen after the fragment is recreated.
        if (savedInstanceState != null) {
            lastItem = savedInstanceState.getInt("lastItem", 0);
        }

        // Inflates the layout through a wrapper with the fragment's own theme instead of the
        // activity's.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.FragmentTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View view = localInflater.inflate(R.layout.filter_manager, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_actionbar_filter_manager);
        host.setupToolbar(toolbar);
        setHasOptionsMenu(true);
        // The adapter receives the host and is refilled later through setFilters after deletes and
        // imports.
        adapter = new FilterAdapter(host);
        recyclerView = (RecyclerView)view.findViewById(R.id.manager_list);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button asks the host to open the editor with false and -1.
                host.openEditor(false, -1);
            }
        });

        return view;
    }

    public void scrollToPosition(int pos) {
        recyclerView.scrollToPosition(pos);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed=false;
        // Hides the soft keyboard when leaving; if nothing has focus, getCurrentFocus returns null
        // and the exception is printed and ignored.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed=true;
        // Replays a permission result that arrived while paused, now that dialogs and toasts can
        // be shown.
        if (pendingGrantResults!=null) {
            handlePermissionResult(pendingRequestCode,pendingPermissions,pendingGrantResults);
        }
    }

    /**
     * Permission results that arrive while the fragment is not resumed are stored and replayed
     * from onResume once resumed is true again. A non-null pendingGrantResults is the only marker that a
     * replay is due.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (resumed) {
            handlePermissionResult(requestCode,permissions,grantResults);
        } else {
            pendingGrantResults=grantResults;
            pendingRequestCode=requestCode;
            pendingPermissions=permissions;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreateView can restore it after recreation.
        outState.putInt("lastItem", lastItem);
    }
}
