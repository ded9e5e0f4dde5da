// Stand-in for the com.warkiz.tickseekbar library (listener), written for this project.
package com.warkiz.tickseekbar;

/**
 * Told when a TickSeekBar is dragged.
 */
public interface OnSeekChangeListener
{
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(TickSeekBar seekBar);

    void onStopTrackingTouch(TickSeekBar seekBar);
}
