// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), written for this project.
package com.xiaomi.mipush.sdk;

/**
 * A pushed message; the project reads none of its content.
 */
public class MiPushMessage
{
}
