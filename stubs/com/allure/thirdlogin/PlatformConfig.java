// Stand-in for the com.allure.thirdlogin library (platform app ids), written for this project.
package com.allure.thirdlogin;

import java.util.EnumMap;
import java.util.Map;

/**
 * App ids of the platforms, set once at start.
 */
public class PlatformConfig
{
    static final Map<PlatformType, String> sAppIds = new EnumMap<>(PlatformType.class);

    public static void setQQ(String appId)
    {
        sAppIds.put(PlatformType.QQ, appId);
    }

    public static void setWeixin(String appId)
    {
        sAppIds.put(PlatformType.WEIXIN, appId);
    }
}
