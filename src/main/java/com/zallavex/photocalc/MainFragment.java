/*
 * Shows an exposure value in EV, worked out from two numeric fields and the total of the filters
 * in a list, plus an optional factor of 2 raised to that value. Every text change and every swipe
 * removal calls reset, which recomputes both labels. FilterControlAdapter receives this fragment
 * as its InflaterProvider and lists the host's filters with the current selection. Two settings,
 * showing the factor and swipe-to-remove, are read from the activity's preferences and can be
 * toggled from a popup menu. On pause the field values and selected ids go back to the host, and
 * the settings are saved.
 */
package com.zallavex.photocalc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MainFragment extends Fragment implements FilterDialogFragment.FilterDialogListener, InflaterProvider {
    private SelectionController host;
    private LayoutInflater inflater;
    private RecyclerView filtersList;
    private EditText focalLenEdit;
    private EditText extentEdit;
    private TextView fstopsLabel;
    private TextView compensationLabel;
    /**
     * Last computed EV, which updateCompensationLabel reads; it starts at 0, giving a factor of 1.
     */
    private double fStops=0;
    private boolean swipeEnabled;
    private boolean showCompensation;
    private FilterControlAdapter adapter;
    /**
     * These two are non-null only while swipe-to-remove is on; setupSwipe creates them and turning
     * swipe off clears them.
     */
    private ItemTouchHelper touchHelper=null;
    private DividerItemDecoration dividerDecoration=null;

    /**
     * Shows 2 raised to fStops after a '×' reduced to 0.75 size. Non-negative values get two
     * decimals and negative ones three, since they fall below 1: fStops 2 shows × 4.00 and fStops
     * -3 shows × 0.125.
     */
    private void updateCompensationLabel(){
        SpannableString spanString;
        if (fStops>=0) {
            spanString = new SpannableString("× "+ new DecimalFormat("#0.00").format(Math.pow(2,fStops)));
        }else{
            spanString = new SpannableString("× "+ new DecimalFormat("#0.000").format(Math.pow(2,fStops)));
        }
        spanString.setSpan(new RelativeSizeSpan(0.75f), 0, 1, 0);
        compensationLabel.setText(spanString);
    }

    private void setupSwipe(){
        // A swipe left or right removes the row, and onMove returning false disables drag
        // reordering.
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {return false;}

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if(direction == ItemTouchHelper.RIGHT || direction == ItemTouchHelper.LEFT){
                    // The position is read from the adapter at the moment of the swipe.
                    int position = viewHolder.getAdapterPosition();
                    removeFilter(position);
                }
            }

            @Override
            public float getSwipeEscapeVelocity(float defaultValue){
                // A fling counts as a swipe only at ten times the default escape velocity.
                return defaultValue*10;
            }
        });

        // The divider is added here and removed together with swipe mode.
        dividerDecoration = new DividerItemDecoration(
                filtersList.getContext(), LinearLayoutManager.VERTICAL);
        filtersList.addItemDecoration(dividerDecoration);

        touchHelper.attachToRecyclerView(filtersList);
    }

    /**
     * Removes the row and recomputes, since the filter total has changed.
     */
    private void removeFilter(int position){
        adapter.removeAt(position);
        reset();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Each edit to either field recomputes the labels.
        focalLenEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {reset();}
        });
        extentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {reset();}
        });
        // Only an empty list triggers the first computation here.
        if (adapter.getItemCount()==0) {
            reset();
        }
    }

    /**
     * Computes log2(extent² / focal length²) plus adapter.totalValue() as the EV, and a field that
     * fails to parse counts as 1. For example, extent 100 and focal length 50 give log2(10000 /
     * 2500) = 2, so with a total of 0.5 the label reads 2.50 EV. Any exception during the
     * computation blanks the label.
     */
    @Override
    public void reset(){
        double f=1;
        double e2=1;
        try {e2=Math.pow(Double.parseDouble(extentEdit.getText().toString()),2);}
        catch(Exception ex){}
        try {f=Math.pow(Double.parseDouble(focalLenEdit.getText().toString()),2);}
        catch(Exception ex){}
        try {
            double fstop = Math.log(e2 / f) / Math.log(2);
            fStops = (fstop + adapter.totalValue()) * 100;
            fStops = fStops / 100;
            // The "#0.00" format always leaves " EV" as the last three characters, so the span
            // enlarges only the number, by 1.6.
            String outS = new DecimalFormat("#0.00").format(fStops).concat(" EV");
            SpannableString spanString = new SpannableString(outS);
            spanString.setSpan(new RelativeSizeSpan(1.6f), 0, outS.length()-3, 0);
            fstopsLabel.setText(spanString);
            // The factor label is refreshed only while it is shown; turning it on recomputes it.
            if (showCompensation) {
                updateCompensationLabel();
            }
        } catch (Exception otherEx){
            fstopsLabel.setText("");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            host=(SelectionController)context;
        }catch(ClassCastException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public LayoutInflater getInflater(){
        return inflater;
    }

    @Override
    public DialogInterface.OnClickListener createClickListener(int type, int state){
        return null;
    }

    /**
     * Dialog results are ignored here.
     */
    @Override
    public void performAction(int type, int state, String parameter){ }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_toolbar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onRetry(){ }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflater is stored before the theme clone. The adapter inflates its rows through
        // getInflater, so the rows do not get FragmentTheme.
        this.inflater=inflater;
        inflater=inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.FragmentTheme));
        View rootView = inflater.inflate(R.layout.main, container, false);
        setHasOptionsMenu(true);

        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Both settings default to off and are written back in onPause.
        showCompensation = sharedPref.getBoolean("compensation", false);
        swipeEnabled = sharedPref.getBoolean("swipe", false);

        compensationLabel = (TextView) rootView.findViewById(R.id.main_compensation);
        if(showCompensation) {
            compensationLabel.setVisibility(View.VISIBLE);
        }else{
            compensationLabel.setVisibility(View.GONE);
        }

        filtersList = (RecyclerView) rootView.findViewById(R.id.main_filters_layout);
        filtersList.setLayoutManager(new LinearLayoutManager(getActivity()));

        Toolbar mainToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The host configures the main toolbar, and the two fields start from the host's stored
        // labels.
        host.setupMainToolbar(mainToolbar);

        focalLenEdit = (EditText) rootView.findViewById(R.id.main_focalLen_edit);
        focalLenEdit.setText(host.getFocalLengthLabel());
        extentEdit = (EditText) rootView.findViewById(R.id.main_extenten_edit);
        extentEdit.setText(host.getExtentLabel());
        fstopsLabel = (TextView) rootView.findViewById(R.id.main_fstops_label);

        ArrayList<Long> selection = host.getSelection();
        // Mode is 1 while swipe is on and 0 otherwise, the same values setMode receives when the
        // setting is toggled; four colours from resources follow.
        adapter = new FilterControlAdapter(
                selection,
                host.getFilters(),
                this,
                swipeEnabled?1:0,
                ContextCompat.getColor(getActivity(),R.color.ListSelection),
                ContextCompat.getColor(getActivity(),android.R.color.transparent),
                ContextCompat.getColor(getActivity(),R.color.ActionBarBackground),
                ContextCompat.getColor(getActivity(),android.R.color.primary_text_light)
        );
        filtersList.setAdapter(adapter);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // With no filters at all, the button shows a type 7 dialog tagged "empty" instead
                // of adding a row.
                if (host.getSize()>0){
                    adapter.addDefault();
                }else{
                    FilterDialogFragment.newInstance(7, 0, 0, null).show(getChildFragmentManager(), "empty");
                }
            }
        });

        // Swipe is set up at creation only when the stored setting is on.
        if (swipeEnabled) {
            setupSwipe();
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()) {
            case R.id.action_settings:

                View menuItemView = getActivity().findViewById(R.id.action_settings);
                PopupMenu popupMenu = new PopupMenu(getActivity(), menuItemView);
                popupMenu.inflate(R.menu.main_settings_menu);

                // The check marks on the first two items follow the two flags.
                popupMenu.getMenu().getItem(0).setChecked(showCompensation);
                popupMenu.getMenu().getItem(1).setChecked(swipeEnabled);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each clicked item gets a blank action view and an expand listener that
                        // returns false from both callbacks, which vetoes expand and collapse.
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                        item.setActionView(new View(getActivity()));
                        item.setOnActionExpandListener(
                                new MenuItem.OnActionExpandListener() {
                                    public boolean onMenuItemActionCollapse(
                                            MenuItem item) {
                                        return false;//Do nothing
                                    }

                                    public boolean onMenuItemActionExpand(
                                            MenuItem item) {
                                        return false;//Do nothing
                                    }
                                });
                        switch(item.getItemId()) {
                            case R.id.compensation:
                                // Turning the factor on recomputes it from the last fStops before
                                // showing it.
                                showCompensation = !showCompensation;
                                item.setChecked(showCompensation);
                                if (showCompensation) {
                                    updateCompensationLabel();
                                    compensationLabel.setVisibility(View.VISIBLE);
                                }else{
                                    compensationLabel.setVisibility(View.GONE);
                                }
                                break;
                            case R.id.swipe_remove:
                                swipeEnabled = !swipeEnabled;
                                item.setChecked(swipeEnabled);
                                if (swipeEnabled) {
                                    adapter.setMode(1);
                                    // setupSwipe runs only if no helper exists. Turning swipe off
                                    // detaches the helper, removes the divider and nulls both.
                                    if (touchHelper == null) {
                                        setupSwipe();
                                    }

                                }else{
                                    adapter.setMode(0);
                                    touchHelper.attachToRecyclerView(null);
                                    touchHelper = null;
                                    filtersList.removeItemDecoration(dividerDecoration);
                                    dividerDecoration=null;
                                }
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();

                return false;
            case R.id.action_filter_manager:
                // The manager replaces the app_content container and is added to the back stack,
                // so Back returns here; pending transactions are then executed at once.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.app_content, new FilterManagerFragment(), "manager");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.commit();
                getFragmentManager().executePendingTransactions();
                return true;
            case R.id.action_about:
                // The about dialog goes to the child manager of the fragment tagged "main" in the
                // activity.
                FilterDialogFragment.newInstance(1, 0, 0, null).show(getActivity().getSupportFragmentManager().findFragmentByTag("main").getChildFragmentManager(), "about");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        int f;
        int e2;
        // The fields take digits only (inputType number), as tb_session keeps whole numbers, so
        // only an empty field fails Integer.parseInt and is rewritten to "1". That setText also
        // fires the watcher and recomputes the label.
        try {f=Integer.parseInt(focalLenEdit.getText().toString());}
        catch(Exception ex){focalLenEdit.setText("1"); f=1;}
        try {e2=Integer.parseInt(extentEdit.getText().toString());}
        catch(Exception ex){extentEdit.setText("1"); e2=1;}
        // The field values and the adapter's selected ids go to the host before the settings are
        // written.
        host.applySelection(f, e2, adapter.getSelectedIds());
        SharedPreferences.Editor prefsEditor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean("compensation", showCompensation);
        prefsEditor.putBoolean("swipe", swipeEnabled);
        // apply writes the preferences in the background without blocking the pause.
        prefsEditor.apply();

        super.onPause();
    }
}
