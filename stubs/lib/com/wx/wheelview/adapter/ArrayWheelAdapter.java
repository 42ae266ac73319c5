/*
 * Stand-in for the wheel picker library (com.wx.wheelview), which no registry serves: rows are
 * TextViews showing each item's toString(); the selected (activated) row gets a light background.
 */
package com.wx.wheelview.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> extends BaseWheelAdapter<T> {
    private final Context context;

    public ArrayWheelAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : newRow();
        row.setText(String.valueOf(getItem(position)));
        return row;
    }

    private TextView newRow() {
        TextView row = new TextView(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER);
        row.setTextSize(16);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(0x33000000));
        background.addState(new int[0], new ColorDrawable(0x00000000));
        row.setBackground(background);
        return row;
    }
}
