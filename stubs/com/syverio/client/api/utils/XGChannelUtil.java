package com.syverio.client.api.utils;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: answers from the host's settings in
 * XGInfo: "loginChannel" names the login channel, "<channel>_planId" a channel's pay plan,
 * "login_planId" the login plan.
 */
public class XGChannelUtil {

    public static String getPayPlanIdByChannelId(String channelId) {
        return XGInfo.getValue(channelId + "_planId");
    }

    public static String getLoginPlanId() {
        return XGInfo.getValue("login_planId");
    }

    public static boolean isLoginChannel(String channelId) {
        return channelId.equals(XGInfo.getValue("loginChannel"));
    }
}
