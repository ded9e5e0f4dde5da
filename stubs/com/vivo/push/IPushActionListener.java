// Stand-in for the vivo push SDK (com.vivo.push), written for this project.
package com.vivo.push;

/**
 * Told the outcome of a push action.
 */
public interface IPushActionListener
{
    void onStateChanged(int state);
}
