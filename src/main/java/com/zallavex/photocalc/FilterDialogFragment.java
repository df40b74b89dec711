/*
 * Builds every alert dialog of the filter manager from a numeric dialogId in the arguments bundle,
 * and routes button clicks back to the parent fragment through FilterDialogListener. Instances
 * should come from newInstance so the arguments exist before onCreateDialog reads them. onAttach
 * has to find a parent fragment that implements the listener before any click arrives.
 * Confirmation and filename dialogs hand dialogId and position back unchanged, so one listener
 * method can tell which action to perform.
 */
package com.zallavex.photocalc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FilterDialogFragment extends android.support.v4.app.DialogFragment {
    /**
     * Assigned in onAttach from the parent fragment; every dialog case that reads it needs a
     * parent that implements the interface.
     */
    protected FilterDialogListener callback;

    /**
     * performAction receives the dialogId, the position and a text, which is null for deletes, the
     * trimmed input for import and export, and the filename for overwrite. createClickListener
     * serves list dialog 2, and onRetry serves file-not-found and a declined overwrite.
     */
    interface FilterDialogListener {
        void performAction(int dialogId, int position, String text);
        DialogInterface.OnClickListener createClickListener(int itemsId, int position);
        void onRetry();
    }

    // Returns true if at least one activity can handle the given intent.
    private boolean canHandleIntent(Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept implicit intents with the default
        // category; the result decides whether links are made clickable and whether the store and
        // rate intents are started.
        return getActivity().getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * The bundle survives fragment recreation, while plain fields would not. Of these values, only
     * dialog 2 reads itemsId, and only dialogs 3, 5, 6 and 9 read string.
     */
    public static FilterDialogFragment newInstance(int dialogId, int itemsId, int position, String string) {
        FilterDialogFragment frag = new FilterDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialogId", dialogId);
        args.putInt("items", itemsId);
        args.putInt("position", position);
        args.putString("string", string);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // When the dialog is shown without a parent fragment, getParentFragment returns null
            // and callback stays null. A parent that does not implement the listener raises
            // ClassCastException, which is only printed.
            callback = (FilterDialogListener) getParentFragment();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        final int dialogId = getArguments().getInt("dialogId");
        final int position = getArguments().getInt("position");
        final String string = getArguments().getString("string");
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        // An id that matches no case produces an empty dialog with no buttons.
        switch (dialogId) {
            case 2:
                // list of items
                final int itemsId = getArguments().getInt("items");
                // The listener builds the click handler from the R.array id, so each tapped index
                // corresponds to an entry of that array.
                builder.setItems(itemsId, callback.createClickListener(itemsId, position));
                break;
            case 7:
                // no filter available
                builder.setMessage(R.string.no_filter_msg);
                // A null click listener just dismisses the dialog.
                builder.setPositiveButton(R.string.ok, null);
                break;
            case 3:
                // confirm deleting a single filter
                builder.setMessage(getResources().getString(R.string.delete_filter_msg_1) +
                        string + getString(R.string.delete_filter_msg_2));
                builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // position identifies the filter to delete; no text is needed.
                        callback.performAction(dialogId, position, null);
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);
                break;
            case 4:
                // confirm deleting all filters
                builder.setMessage(R.string.delete_all_msg);
                builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.performAction(dialogId, position, null);
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);
                break;
            case 5:
                // import
                LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater().
                        inflate(R.layout.dialog_filename, null);
                final EditText input = (EditText) layout.findViewById(R.id.filename);
                // Prefills the suggested filename; the listener receives the trimmed text, so
                // leading and trailing spaces are dropped.
                input.setText(string);
                builder.setTitle(R.string.filter_manager_title_import);
                builder.setView(layout);
                builder.setPositiveButton(R.string.action_import, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.performAction(dialogId, position, input.getText().toString().trim());
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);
                break;
            case 6:
                // export
                layout = (LinearLayout) getActivity().getLayoutInflater().
                        inflate(R.layout.dialog_filename, null);
                final EditText inputX = (EditText) layout.findViewById(R.id.filename);
                inputX.setText(string);
                builder.setTitle(R.string.filter_manager_title_export);
                builder.setView(layout);
                builder.setPositiveButton(R.string.action_export, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.performAction(dialogId, position, inputX.getText().toString().trim());
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);
                break;
            case 8:
                // file not found
                builder.setMessage(R.string.filter_manager_msg_file_not_found);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Acknowledging a missing file calls onRetry instead of only closing the
                        // dialog.
                        callback.onRetry();
                    }
                });
                break;
            case 9:
                // confirm overwriting a file
                builder.setTitle(R.string.filter_manager_title_overwrite);
                builder.setMessage(string + "\n\n" + getResources().getString(R.string.overwrite_msg));
                builder.setPositiveButton(R.string.action_overwrite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes back the filename the dialog was created with, since this dialog
                        // has no input field.
                        callback.performAction(dialogId, position, string);
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the overwrite also calls onRetry, so cancel is not a silent
                        // close here.
                        callback.onRetry();
                    }
                });
                break;
            case 1:
                // about
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_about, null);
                // Email and web text is linkified only when some app can open the matching URI, so
                // a tap always has a handler.
                if (canHandleIntent(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.email_uri))))) {
                    TextView textView = (TextView) view.findViewById(R.id.about_mail);
                    Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES);
                    textView.setLinksClickable(true);
                }
                if (canHandleIntent(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.link_uri))))) {
                    TextView textView = (TextView) view.findViewById(R.id.about_web);
                    Linkify.addLinks(textView, Linkify.WEB_URLS);
                    textView.setLinksClickable(true);
                }
                TextView version = (TextView) view.findViewById(R.id.about_version);
                // Label and version string are joined with two spaces.
                version.setText(String.format("%s  %s", getString(R.string.about_version_string),
                        getString(R.string.version)));
                Button store = (Button) view.findViewById(R.id.about_store);
                store.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getResources().getString(R.string.market_uri)));
                        // The store intent is checked again at click time, because the set of
                        // installed apps can change while the dialog is open.
                        if (canHandleIntent(intent)) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), "Error 0x55", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.setView(view);
                builder.setIcon(R.mipmap.ic_adaptive);
                builder.setTitle(R.string.app_name);
                builder.setPositiveButton(R.string.ok, null);
                builder.setNeutralButton(R.string.about_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getResources().getString(R.string.rate_uri)));
                        if (canHandleIntent(intent)) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), "Error 0x25", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
        }

        dialog = builder.create();
        // Dialogs that delete data, overwrite a file or wait for typed input ignore touches
        // outside, so a stray tap cannot dismiss them; cancelable itself is left as it was.
        if (dialogId == 3 ||
                dialogId == 4 ||
                dialogId == 9 ||
                dialogId == 6 ||
                dialogId == 5) {
            dialog.setCanceledOnTouchOutside(false);
        }

        return dialog;
    }
}
