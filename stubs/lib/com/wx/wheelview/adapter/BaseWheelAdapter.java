/*
 * Stand-in for the wheel picker library (com.wx.wheelview), which no registry serves: the adapter
 * base a WheelView shows its data through; it holds the list.
 */
package com.wx.wheelview.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseWheelAdapter<T> extends BaseAdapter {
    protected List<T> mList = new ArrayList<>();

    /** Replaces the rows with a copy of the given list and refreshes the view. */
    public void setData(List<T> list) {
        mList = list == null ? new ArrayList<T>() : new ArrayList<>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
