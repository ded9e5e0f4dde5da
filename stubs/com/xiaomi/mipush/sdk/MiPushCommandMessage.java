// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), written for this project.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

/**
 * Result of a push command (such as register): the command, its arguments, a result code and the
 * reason of a failure.
 */
public class MiPushCommandMessage implements Serializable
{
    private final String mCommand;
    private final List<String> mArguments;
    private final long mResultCode;
    private final String mReason;

    public MiPushCommandMessage(String command, List<String> arguments, long resultCode, String reason)
    {
        mCommand = command;
        mArguments = arguments;
        mResultCode = resultCode;
        mReason = reason;
    }

    public String getCommand()
    {
        return mCommand;
    }

    public List<String> getCommandArguments()
    {
        return mArguments;
    }

    public long getResultCode()
    {
        return mResultCode;
    }

    public String getReason()
    {
        return mReason;
    }
}
