/*
 * Lets the user create a new filter or edit an existing one, given either as a non-negative
 * decimal or as a fraction picked from two number wheels. The attached activity, cast to
 * FilterListController, supplies the filter list and carries out insert, update and delete. The
 * edit flag and the list position come from the fragment arguments. The decimalMode flag and the
 * stashed realText are shared by onCreateView, the radio handlers in onClick and
 * onSaveInstanceState, so switching modes and recreating the fragment keep what was entered.
 * Saving validates the input, rejects duplicates, writes through the host and then pops the back
 * stack.
 */
package com.zallavex.photocalc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class FilterEditorFragment extends Fragment implements View.OnClickListener, FilterDialogFragment.FilterDialogListener {
    /**
     * True when the arguments ask to edit an existing filter; only then is editedFilter set and
     * the delete button shown.
     */
    private boolean editMode;
    /**
     * True while the decimal text box is the active input, false while the fraction pickers are.
     */
    private boolean decimalMode;
    private NumberPicker numeratorPicker;
    private NumberPicker denominatorPicker;
    private TextView slashText;
    private RadioButton decimalRadio;
    private RadioButton fractionRadio;
    private EditText nameEdit;
    private EditText realEdit;
    /**
     * Filter fetched from the host at the argument position, set only in edit mode; the
     * unchanged-value checks, update and delete all read its data.
     */
    private Filter editedFilter;
    /**
     * Decimal text kept while the box is hidden, so switching back from fraction mode restores it;
     * it is also saved across recreation.
     */
    private String realText;
    /**
     * Attached activity, set in onAttach; stays null if the activity is not a
     * FilterListController.
     */
    private FilterListController host;

    /**
     * Hides the soft keyboard and pops this fragment off the back stack, returning to the previous
     * screen. Any failure while hiding, for example when no view has focus and getCurrentFocus
     * gives null, is only logged, so the close still happens.
     */
    private void hideKeyboardAndClose(){
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        getFragmentManager().popBackStack();
    }

    // Recolours the picker's selection divider through its private field
    private void setDividerColor(NumberPicker picker, int color) {
        // Scans every declared field and stops at the first one with that name; if none matches,
        // the picker keeps its default divider and nothing is reported.
        java.lang.reflect.Field[] selectionDivider = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pickerField : selectionDivider){
            if (pickerField.getName().equals("mSelectionDivider")) {
                pickerField.setAccessible(true);
                try {
                    pickerField.set(picker, new ColorDrawable(color));
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is only logged, and host is left null.
            host = (FilterListController) context;
        }catch(ClassCastException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public DialogInterface.OnClickListener createClickListener(int type, int state){
        // The editor supplies no dialog click listener; the delete confirmation reaches it through
        // performAction instead.
        return null;
    }

    @Override
    public void performAction(int type, int state, String parameter){
        // The dialog's type, state and parameter are ignored. The editor closes only when
        // deleteFilter returns exactly 1; any other result keeps it open and shows a failure
        // toast.
        if (host.deleteFilter(editedFilter.getId(), editedFilter.getLink()) == 1){
            hideKeyboardAndClose();
        }else{
            Toast toast = Toast.makeText(getActivity(), R.string.toast_fail, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void onRetry(){ }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int numerator=1;
        int denominator=1;

        // FragmentTheme is applied through a cloned inflater, and that themed inflater is reused
        // for the toolbar button bar below.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.FragmentTheme));
        View rootView = inflater.inflate(R.layout.filter_editor, container, false);

        Bundle arguments = this.getArguments();
        // Argument keys are the package_id string plus a suffix: ".isEdit" here and, in edit mode,
        // ".position".
        editMode=arguments.getBoolean(getString(R.string.package_id)+".isEdit");

        Toolbar filterEditorToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_actionbar_filter_editor);
        View buttonBar;
        // The edit bar adds a delete button, and both bars carry save and cancel, all routed to
        // onClick. A throwaway LinearLayout is passed as the parent only for layout parameters,
        // and the bar then goes with the toolbar to host.setupToolbar.
        if (editMode){
            buttonBar = inflater.inflate(R.layout.filter_editor_custom_bar_edit,new LinearLayout(getActivity()),false);
            buttonBar.findViewById(R.id.filter_editor_delete_button).setOnClickListener(this);
            editedFilter=host.getFilter(arguments.getInt(getString(R.string.package_id)+".position"));
        }else {
            buttonBar = inflater.inflate(R.layout.filter_editor_custom_bar_new, new LinearLayout(getActivity()),false);
        }
        buttonBar.findViewById(R.id.filter_editor_save_button).setOnClickListener(this);
        buttonBar.findViewById(R.id.filter_editor_cancel_button).setOnClickListener(this);
        host.setupToolbar(filterEditorToolbar, buttonBar);

        nameEdit=(EditText) rootView.findViewById(R.id.filter_editor_name_edit);

        decimalRadio = (RadioButton) rootView.findViewById(R.id.filter_editor_decimal_radio);
        decimalRadio.setOnClickListener(this);
        fractionRadio = (RadioButton) rootView.findViewById(R.id.filter_editor_fraction_radio);
        fractionRadio.setOnClickListener(this);
        realEdit = (EditText) rootView.findViewById(R.id.filter_editor_real_edit);

        numeratorPicker = (NumberPicker) rootView.findViewById(R.id.filter_editor_num_picker);
        // The numerator may be 0 but the denominator starts at 1, so a picked fraction never has a
        // zero denominator; both stop at 9999.
        numeratorPicker.setMinValue(0);
        numeratorPicker.setMaxValue(9999);
        denominatorPicker = (NumberPicker) rootView.findViewById(R.id.filter_editor_den_picker);
        denominatorPicker.setMinValue(1);
        denominatorPicker.setMaxValue(9999);

        setDividerColor(numeratorPicker, Color.WHITE);
        setDividerColor(denominatorPicker, Color.WHITE);

        numeratorPicker.setValue(1);
        denominatorPicker.setValue(1);
        // Without wrapping, scrolling stops at the ends instead of jumping from 9999 back to the
        // minimum.
        numeratorPicker.setWrapSelectorWheel(false);
        denominatorPicker.setWrapSelectorWheel(false);
        slashText=(TextView) rootView.findViewById(R.id.filter_editor_slash_text);

        // Saved values take priority over the filter's own data, so edits survive recreation. The
        // keys match those written in onSaveInstanceState.
        if (savedInstanceState != null){
            numerator=savedInstanceState.getInt("tempNum");
            denominator=savedInstanceState.getInt("tempDen");
            realText=savedInstanceState.getString("tempReal");
            decimalMode=savedInstanceState.getBoolean("isDecimal");
        }else{
            if (editMode){
                nameEdit.setText(editedFilter.getName());
                // A filter that does not use a decimal opens in fraction mode with its own
                // numerator and denominator and an empty stash.
                if (!editedFilter.isUseDecimal()){
                    decimalMode=false;
                    fractionRadio.setChecked(true);
                    realText="";
                    numerator=editedFilter.getNumerator();
                    denominator=editedFilter.getDenominator();
                }else{
                    decimalMode=true;
                    decimalRadio.setChecked(true);
                    // String.valueOf always writes '.', so it is swapped for the locale's
                    // separator: 0.5 shows as "0,5" where the separator is a comma. Saving swaps
                    // ',' back to '.'.
                    DecimalFormat df = new DecimalFormat();
                    DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
                    char separator = dfs.getDecimalSeparator();
                    String decimalFormat=String.valueOf(editedFilter.getDecimal());
                    realText=decimalFormat.replace('.',separator);
                }
            }else{
                // A new filter starts in decimal mode with an empty box.
                decimalMode=true;
                decimalRadio.setChecked(true);
                realText="";
            }
        }

        // In decimal mode the hidden pickers still get their values, so switching to fraction mode
        // shows them. In fraction mode the pickers stay visible and only the text box is hidden.
        if(decimalMode){
            realEdit.setText(realText);
            numeratorPicker.setEnabled(false);
            numeratorPicker.setVisibility(View.GONE);
            numeratorPicker.setValue(numerator);
            denominatorPicker.setEnabled(false);
            denominatorPicker.setVisibility(View.GONE);
            denominatorPicker.setValue(denominator);
            slashText.setVisibility(View.GONE);
        }else{
            realEdit.setEnabled(false);
            realEdit.setVisibility(View.GONE);
            numeratorPicker.setValue(numerator);
            denominatorPicker.setValue(denominator);
        }

        return rootView;
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.filter_editor_save_button:
                // Checks run in order: a non-blank name, a parsable non-negative decimal, changed
                // values when editing, and no equal filter in the host's list. Each failure shows
                // a toast and leaves the editor open.
                if (nameEdit.getText().toString().trim().length() == 0) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                            R.string.filter_editor_empty_name_message, Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                }
                try {
                    if (decimalMode) {
                        // Commas become dots before parsing, so "1,5" and "1.5" both give 1.5.
                        // Text that still fails to parse, such as an empty box, jumps to the
                        // NumberFormatException handler.
                        double tempDecimal= Double.parseDouble(realEdit.getText().toString().replace(',','.'));
                        // Zero passes; only values below it, such as -0.5, are rejected.
                        if (tempDecimal<0){
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                    R.string.filter_editor_invalid_value_message, Toast.LENGTH_SHORT);
                            toast.show();
                            break;
                        }else {
                            // Editing with the same trimmed name and the same decimal is reported
                            // as a duplicate rather than saved.
                            if (editMode && nameEdit.getText().toString().trim().equals(editedFilter.getName())
                                    && tempDecimal == editedFilter.getDecimal()){
                                Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                        R.string.filter_editor_duplicate_message, Toast.LENGTH_SHORT);
                                toast.show();
                                break;
                            }
                        }
                    } else {
                        // Picker values are ints, so fraction mode cannot throw
                        // NumberFormatException; only the unchanged-in-edit-mode check applies
                        // here.
                        if (editMode && nameEdit.getText().toString().trim().equals(editedFilter.getName())
                                && denominatorPicker.getValue() == editedFilter.getDenominator()
                                && numeratorPicker.getValue() == editedFilter.getNumerator()) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                    R.string.filter_editor_duplicate_message, Toast.LENGTH_SHORT);
                            toast.show();
                            break;
                        }
                    }
                }catch(NumberFormatException ex){
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                            R.string.filter_editor_invalid_value_message, Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                }
                Filter testFilter;
                if (decimalMode) {
                    // The text already parsed above, so this second parse succeeds. The name is
                    // stored as typed, without trimming.
                    double tempDecimal = Double.parseDouble(realEdit.getText().toString().replace(',', '.'));
                    testFilter = new Filter(nameEdit.getText().toString(), tempDecimal);
                }else {
                    testFilter = new Filter(nameEdit.getText().toString(),
                            numeratorPicker.getValue(), denominatorPicker.getValue());
                }
                boolean proceed=true;
                // Each filter the host holds is compared with equals; the first match stops the
                // scan and blocks saving.
                for (Filter tempFilter : host.getFilters()) {
                    if (tempFilter.equals(testFilter)) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                R.string.filter_editor_duplicate_message, Toast.LENGTH_SHORT).show();
                        proceed = false;
                        break;
                    }
                }
                if (!proceed){
                    break;
                }
                if (editMode) {
                    // An update counts as success only when it returns 1, and an insert whenever
                    // it returns anything but -1. On success the keyboard is hidden and the editor
                    // closes; otherwise a failure toast shows.
                    if (host.updateFilter(editedFilter.getId(), testFilter) == 1) {
                        hideKeyboardAndClose();
                    }else{
                        Toast.makeText(getActivity().getApplicationContext(),
                                R.string.toast_fail, Toast.LENGTH_SHORT).show();
                    }
                }else{
                    if (host.insertFilter(testFilter, true) != -1){
                        hideKeyboardAndClose();
                    }else{
                        Toast.makeText(getActivity().getApplicationContext(),
                                R.string.toast_fail, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.filter_editor_cancel_button:
                hideKeyboardAndClose();
                break;
            case R.id.filter_editor_delete_button:
                // A type 3 dialog carrying the filter's name is shown in the child fragment
                // manager; its confirmation comes back through performAction.
                int delFilterPos = getArguments().getInt(getString(R.string.package_id) + ".position");
                FilterDialogFragment.newInstance(3, 0, delFilterPos, host.getFilter(delFilterPos).getName())
                        .show(getChildFragmentManager(), "delete");
                break;
            case R.id.filter_editor_decimal_radio:
                // The switch runs only while the fraction radio is still checked. It restores the
                // stashed text, hides the pickers and slash, and sets both radios explicitly.
                if (fractionRadio.isChecked()){
                    realEdit.setText(realText);
                    realEdit.setVisibility(View.VISIBLE);
                    realEdit.setEnabled(true);
                    numeratorPicker.setEnabled(false);
                    numeratorPicker.setVisibility(View.GONE);
                    denominatorPicker.setEnabled(false);
                    denominatorPicker.setVisibility(View.GONE);
                    slashText.setVisibility(View.GONE);
                    decimalRadio.setChecked(true);
                    fractionRadio.setChecked(false);
                    decimalMode = true;
                }
                break;
            case R.id.filter_editor_fraction_radio:
                if (decimalRadio.isChecked()){
                    realEdit.setEnabled(false);
                    realEdit.setVisibility(View.GONE);
                    // The typed text is stashed before the box is cleared, so switching back
                    // restores it.
                    realText = realEdit.getText().toString();
                    realEdit.setText(null);
                    numeratorPicker.setVisibility(View.VISIBLE);
                    numeratorPicker.setEnabled(true);
                    denominatorPicker.setVisibility(View.VISIBLE);
                    denominatorPicker.setEnabled(true);
                    slashText.setVisibility(View.VISIBLE);
                    fractionRadio.setChecked(true);
                    decimalRadio.setChecked(false);
                    decimalMode = false;
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            // The toolbar's up button closes the editor the same way cancel does.
            case android.R.id.home:
                hideKeyboardAndClose();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Keys match those read in onCreateView; the picker values are saved even in decimal mode.
        savedInstanceState.putInt("tempNum", numeratorPicker.getValue());
        savedInstanceState.putInt("tempDen", denominatorPicker.getValue());
        savedInstanceState.putString("tempReal", realText);
        savedInstanceState.putBoolean("isDecimal", decimalMode);
    }
}
