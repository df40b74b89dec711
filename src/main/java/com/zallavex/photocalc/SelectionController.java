/*
 * Contract for the main selection screen: reading filters, the stored selection and the
 * focal-length and extent labels, and applying all three settings in one call.
 */
package com.zallavex.photocalc;

import android.support.v7.widget.Toolbar;

import java.util.ArrayList;

public interface SelectionController {
    ArrayList<Filter> getFilters();
    void setupMainToolbar(Toolbar toolbar);
    int getSize();
    ArrayList<Long> getSelection();
    String getFocalLengthLabel();
    void applySelection(int focalLength, int extent, ArrayList<Long> selection);
    String getExtentLabel();
}
