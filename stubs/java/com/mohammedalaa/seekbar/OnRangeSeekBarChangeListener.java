// Stand-in for the seek bar library type com.mohammedalaa.seekbar.OnRangeSeekBarChangeListener:
// callbacks for a drag on RangeSeekBarView (the library is not served by any Maven registry).
package com.mohammedalaa.seekbar;

public interface OnRangeSeekBarChangeListener {
    void onProgressChanged(RangeSeekBarView rangeSeekBarView, int progress, boolean fromUser);

    void onStartTrackingTouch(RangeSeekBarView rangeSeekBarView, int progress);

    void onStopTrackingTouch(RangeSeekBarView rangeSeekBarView, int progress);
}
