/*
 * A ListView that adds no behaviour of its own: both constructors only forward to the superclass,
 * and the attribute-set one allows inflation from layout XML.
 */
package com.syvirex.dmp.ui.controls.expandableListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List view that shows an NLevelAdapter tree.
 */
public class NLevelView extends ListView {

    public NLevelView(Context context) {
        super(context);
    }

    public NLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
