// Stand-in for the com.vector.update_app library (HTTP helper), written for this project.
package com.vector.update_app;

/**
 * HTTP helper handed to the update manager. This stand-in fetches nothing: the update check
 * works from what parseJson returns.
 */
public class UpdateAppHttpUtil
{
}
