package com.mivenex.Utils;

/**
 * Holder of callback types.
 */
public class Callback
{
    /**
     * Receives the result of an alert dialog (which button closed it).
     */
    public interface Alert
    {
        void execute(int result);
    }
}
