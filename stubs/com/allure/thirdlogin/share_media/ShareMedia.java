// Stand-in for the com.allure.thirdlogin library (shared content base), written for this project.
package com.allure.thirdlogin.share_media;

/**
 * Content that can be shared.
 */
public abstract class ShareMedia
{
}
