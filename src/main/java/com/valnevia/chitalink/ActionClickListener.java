package com.valnevia.chitalink;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public final class ActionClickListener implements View.OnClickListener {
    public final InternalBrowserActivity activity;
    public final InternalBrowserActivity.TabSummary pageState;
    public final AlertDialog dialog;
    public final ViewGroup container;
    public final TextView titleView;

    public ActionClickListener(InternalBrowserActivity activity, InternalBrowserActivity.TabSummary pageState, AlertDialog dialog, ViewGroup container, TextView titleView) {
        this.activity = activity;
        this.pageState = pageState;
        this.dialog = dialog;
        this.container = container;
        this.titleView = titleView;
    }

    @Override
    public final void onClick(View view) {
        InternalBrowserActivity.dispatchTabRowAction(this.activity, this.pageState, this.dialog, this.container, this.titleView, view);
    }
}
