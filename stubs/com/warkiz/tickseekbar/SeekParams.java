// Stand-in for the com.warkiz.tickseekbar library (seek state), written for this project.
package com.warkiz.tickseekbar;

/**
 * State of a TickSeekBar passed to OnSeekChangeListener.onSeeking.
 */
public class SeekParams
{
    public int progress;

    SeekParams(int progress)
    {
        this.progress = progress;
    }
}
