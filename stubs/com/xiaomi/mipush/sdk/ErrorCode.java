// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), written for this project.
package com.xiaomi.mipush.sdk;

/**
 * Result codes of push commands.
 */
public class ErrorCode
{
    public static final long SUCCESS = 0;
    public static final long ERROR_AUTHERICATION_ERROR = 70000003;
}
