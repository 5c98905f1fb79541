/*
 * Builds the Marvelous bind request by reading the app id from getMarAppId rather than getAppId,
 * plus deviceId, the UUID clientId and version, from DataManager. It passes them with the caller's
 * tokens and user name to RetrofitManager.marvelousGetBind and returns that Single as is.
 */
package com.velberia.xgoversea.android.model;

import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.RetrofitManager;
import com.velberia.xgoversea.android.network.entity.MarvelousUserData;

import io.reactivex.Single;

public class MarvelousModel {
    /**
     Marvelous bind
     */
    public Single<MarvelousUserData> getBind(String accessToken, String appIdToken, String userName){
        String appId = DataManager.getInstance().getMarAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String clientId = DataManager.getInstance().getUUID();
        String version = DataManager.getInstance().getVersion();

        // clientId is read before version but passed after deviceId and before version, so the
        // call's argument order must match marvelousGetBind, not the order of the reads.
        return RetrofitManager.getInstance().marvelousGetBind(appId,deviceId,clientId,
                version,accessToken,appIdToken,userName);
    }

}
