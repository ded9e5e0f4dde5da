// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), written for this project.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * A pushed message: its id, title and description.
 */
public class MiPushMessage implements Serializable
{
    private final String mMessageId;
    private final String mTitle;
    private final String mDescription;

    public MiPushMessage(String messageId, String title, String description)
    {
        mMessageId = messageId;
        mTitle = title;
        mDescription = description;
    }

    public String getMessageId()
    {
        return mMessageId;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }
}
