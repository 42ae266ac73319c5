/*
 * Stand-in for the wheel picker library (com.wx.wheelview), which no registry serves: a small
 * working replacement. A ListView that shows its data through a wheel adapter, keeps one selected
 * position, scrolls to it and reports it to its listener. A tap on a row selects that row.
 */
package com.wx.wheelview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.wx.wheelview.adapter.BaseWheelAdapter;

import java.util.List;

public class WheelView<T> extends ListView {

    public enum Skin { Common, Holo, None }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }

    private BaseWheelAdapter<T> wheelAdapter;
    private OnWheelItemSelectedListener<T> listener;
    private Skin skin = Skin.None;
    private int currentPosition;
    /** A selection asked for before there was data, applied when the data arrives. */
    private int pendingPosition = -1;

    public WheelView(Context context) {
        super(context);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    public void setWheelAdapter(BaseWheelAdapter<T> adapter) {
        wheelAdapter = adapter;
        setAdapter(adapter);
    }

    public void setSkin(Skin skin) {
        this.skin = skin;
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Shows the data through the adapter. The selection stays where it was (moved inside the new
     * list) and is not reported, unless one was asked for before there was data.
     */
    public void setWheelData(List<T> data) {
        if (wheelAdapter == null) {
            throw new IllegalStateException("setWheelAdapter must be called before setWheelData");
        }
        wheelAdapter.setData(data);
        if (pendingPosition >= 0) {
            int position = pendingPosition;
            pendingPosition = -1;
            setSelection(position);
        } else if (wheelAdapter.getCount() > 0) {
            currentPosition = Math.min(currentPosition, wheelAdapter.getCount() - 1);
            setItemChecked(currentPosition, true);
        }
    }

    /**
     * Selects the row, scrolls to it and reports it to the listener. A position outside the data
     * changes nothing. Without data the position is kept and applied by setWheelData.
     */
    @Override
    public void setSelection(int position) {
        int count = wheelAdapter == null ? 0 : wheelAdapter.getCount();
        if (count == 0) {
            pendingPosition = position;
            return;
        }
        if (position < 0 || position >= count) {
            return;
        }
        currentPosition = position;
        setItemChecked(currentPosition, true);
        super.setSelection(currentPosition);
        if (listener != null) {
            listener.onItemSelected(currentPosition, wheelAdapter.getItem(currentPosition));
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /** A tap on a row selects it and reports it. */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        boolean handled = super.performItemClick(view, position, id);
        setSelection(position);
        return handled;
    }
}
