package gr.dorveria.bambasclient.helpers;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row taps and swipe options for a RecyclerView. A left swipe on a row slides its foreground view
 * aside by the width of its background view, uncovering the option views there. A tap inside an
 * uncovered option reports that option, a plain tap reports the row, and a tap elsewhere or a
 * swipe back closes the open row. Positions are adapter positions.
 *
 * The same instance may be added to the RecyclerView more than once; it then sees each event once
 * per registration, and every repeat of the event it has just handled is ignored.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener, OnActivityTouchListener
{
    private final RecyclerView _recyclerView;
    private final int _touchSlop;

    private OnRowClickListener _rowClickListener;
    private OnSwipeOptionsClickListener _swipeOptionsClickListener;
    private int[] _optionViews = new int[0];
    private int _foregroundId;
    private int _backgroundId;

    // The gesture in progress.
    private View _touchedRow;
    private float _downX;
    private float _downY;
    private boolean _tap;
    private boolean _swiping;
    private float _startTranslation;

    // The row left open by the last swipe.
    private View _openRow;

    // The event handled last, so repeats from duplicate registrations are ignored.
    private MotionEvent _lastEvent;
    private int _lastAction;
    private long _lastTime;
    private float _lastX;
    private float _lastY;

    public RecyclerTouchListener(Activity activity, RecyclerView recyclerView)
    {
        this._recyclerView = recyclerView;
        this._touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public RecyclerTouchListener setClickable(OnRowClickListener listener)
    {
        this._rowClickListener = listener;
        return this;
    }

    public RecyclerTouchListener setSwipeOptionViews(int... viewIds)
    {
        this._optionViews = viewIds;
        return this;
    }

    public RecyclerTouchListener setSwipeable(int foregroundId, int backgroundId, OnSwipeOptionsClickListener listener)
    {
        this._foregroundId = foregroundId;
        this._backgroundId = backgroundId;
        this._swipeOptionsClickListener = listener;
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
    {
        if (isRepeat(e))
        {
            return false;
        }
        return handle(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e)
    {
        // Only reached after a swipe was intercepted.
        handle(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
    }

    /**
     * For an activity that forwards its touches: a touch outside the open row closes it.
     */
    @Override
    public void getTouchCoordinates(MotionEvent ev)
    {
        View open = getOpenRow();
        if (open == null || ev.getActionMasked() != MotionEvent.ACTION_DOWN)
        {
            return;
        }
        int[] location = new int[2];
        _recyclerView.getLocationOnScreen(location);
        if (!isInside(open, ev.getRawX() - location[0], ev.getRawY() - location[1]))
        {
            close(open);
        }
    }

    /**
     * Returns true while a swipe is under way, so the RecyclerView hands this listener the rest of
     * the gesture.
     */
    private boolean handle(MotionEvent e)
    {
        float x = e.getX();
        float y = e.getY();

        switch (e.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                _touchedRow = _recyclerView.findChildViewUnder(x, y);
                _downX = x;
                _downY = y;
                _tap = true;
                _swiping = false;
                View foreground = getForeground(_touchedRow);
                _startTranslation = foreground != null ? foreground.getTranslationX() : 0;
                return false;
            }
            case MotionEvent.ACTION_MOVE:
            {
                float dx = x - _downX;
                float dy = y - _downY;
                if (!_swiping)
                {
                    if (Math.abs(dx) <= _touchSlop && Math.abs(dy) <= _touchSlop)
                    {
                        return false;
                    }
                    _tap = false;
                    if (Math.abs(dx) <= Math.abs(dy) || getBackgroundWidth(_touchedRow) == 0)
                    {
                        return false;
                    }
                    View open = getOpenRow();
                    if (open != null && open != _touchedRow)
                    {
                        close(open);
                    }
                    _swiping = true;
                    if (_recyclerView.getParent() != null)
                    {
                        _recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                int width = getBackgroundWidth(_touchedRow);
                getForeground(_touchedRow).setTranslationX(Math.max(-width, Math.min(0, _startTranslation + dx)));
                return true;
            }
            case MotionEvent.ACTION_UP:
            {
                if (_swiping)
                {
                    // Open when more than half of the background shows, close otherwise.
                    View foreground = getForeground(_touchedRow);
                    if (foreground.getTranslationX() < -getBackgroundWidth(_touchedRow) / 2f)
                    {
                        foreground.setTranslationX(-getBackgroundWidth(_touchedRow));
                        _openRow = _touchedRow;
                    }
                    else
                    {
                        close(_touchedRow);
                    }
                }
                else if (_tap)
                {
                    onTap(x, y);
                }
                reset();
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                if (_swiping)
                {
                    View foreground = getForeground(_touchedRow);
                    if (foreground.getTranslationX() != -getBackgroundWidth(_touchedRow))
                    {
                        close(_touchedRow);
                    }
                }
                reset();
                return false;
            }
            default:
            {
                return _swiping;
            }
        }
    }

    private void onTap(float x, float y)
    {
        View open = getOpenRow();
        if (open != null)
        {
            // With a row open, a tap only ever reaches that row's options; anything else closes it.
            if (open == _touchedRow && _swipeOptionsClickListener != null)
            {
                int position = _recyclerView.getChildAdapterPosition(open);
                for (int id : _optionViews)
                {
                    View option = open.findViewById(id);
                    if (option != null && option.getVisibility() == View.VISIBLE && isInside(option, x, y) && position != RecyclerView.NO_POSITION)
                    {
                        close(open);
                        _swipeOptionsClickListener.onSwipeOptionClicked(id, position);
                        return;
                    }
                }
            }
            close(open);
            return;
        }

        if (_touchedRow != null && _rowClickListener != null)
        {
            int position = _recyclerView.getChildAdapterPosition(_touchedRow);
            if (position != RecyclerView.NO_POSITION)
            {
                _rowClickListener.onRowClicked(position);
            }
        }
    }

    private void reset()
    {
        _touchedRow = null;
        _tap = false;
        _swiping = false;
    }

    private void close(View row)
    {
        View foreground = getForeground(row);
        if (foreground != null)
        {
            foreground.setTranslationX(0);
        }
        if (row == _openRow)
        {
            _openRow = null;
        }
    }

    /**
     * The open row, if it is still one of the RecyclerView's rows and still slid aside.
     */
    private View getOpenRow()
    {
        if (_openRow != null && _openRow.getParent() == _recyclerView)
        {
            View foreground = getForeground(_openRow);
            if (foreground != null && foreground.getTranslationX() != 0)
            {
                return _openRow;
            }
        }
        _openRow = null;
        return null;
    }

    private View getForeground(View row)
    {
        return row == null || _foregroundId == 0 ? null : row.findViewById(_foregroundId);
    }

    /**
     * The swipe distance: the width of the row's own background view, 0 when the row has none.
     */
    private int getBackgroundWidth(View row)
    {
        View background = row == null || _backgroundId == 0 ? null : row.findViewById(_backgroundId);
        return background != null && getForeground(row) != null ? background.getWidth() : 0;
    }

    /**
     * Whether the point, in RecyclerView coordinates, lies inside the view.
     */
    private boolean isInside(View view, float x, float y)
    {
        float left = 0;
        float top = 0;
        for (View v = view; v != null && v != _recyclerView; v = v.getParent() instanceof View ? (View) v.getParent() : null)
        {
            left += v.getLeft() + v.getTranslationX();
            top += v.getTop() + v.getTranslationY();
        }
        return x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight();
    }

    private boolean isRepeat(MotionEvent e)
    {
        boolean repeat = e == _lastEvent && e.getActionMasked() == _lastAction && e.getEventTime() == _lastTime
                && e.getX() == _lastX && e.getY() == _lastY;
        _lastEvent = e;
        _lastAction = e.getActionMasked();
        _lastTime = e.getEventTime();
        _lastX = e.getX();
        _lastY = e.getY();
        return repeat;
    }

    public interface OnRowClickListener
    {
        void onRowClicked(int position);

        void onIndependentViewClicked(int independentViewID, int position);
    }

    public interface OnSwipeOptionsClickListener
    {
        void onSwipeOptionClicked(int viewID, int position);
    }
}
