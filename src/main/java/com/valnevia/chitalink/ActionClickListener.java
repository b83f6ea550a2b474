/*
 * Forwards a click on a tab row to InternalBrowserActivity.dispatchTabRowAction, passing along the
 * activity, the row's tab, the open dialog, the list container and the empty-state view that were
 * captured when the listener was built.
 */
package com.valnevia.chitalink;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public final class ActionClickListener implements View.OnClickListener {
    public final InternalBrowserActivity activity;
    public final InternalBrowserActivity.TabSummary tab;
    public final AlertDialog dialog;
    public final ViewGroup listContainer;
    public final TextView emptyView;

    public ActionClickListener(InternalBrowserActivity activity, InternalBrowserActivity.TabSummary tab, AlertDialog dialog, ViewGroup listContainer, TextView emptyView) {
        this.activity = activity;
        this.tab = tab;
        this.dialog = dialog;
        this.listContainer = listContainer;
        this.emptyView = emptyView;
    }

    @Override
    public final void onClick(View view) {
        // Every field is final, so each click on this listener acts on the same tab, dialog and
        // container; the clicked view is passed last along with them.
        InternalBrowserActivity.dispatchTabRowAction(this.activity, this.tab, this.dialog, this.listContainer, this.emptyView, view);
    }
}
