// Stand-in for the OPPO push SDK (com.heytap.mcssdk), written for this project.
package com.heytap.mcssdk.mode;

/**
 * One tag, alias or account entry of a subscription answer; the project reads none of it.
 */
public class SubscribeResult
{
}
