/*
 * Reply of getConfigFromServer, holding the parsed ConfigData in config.
 */
package com.velberia.xgoversea.android.network.entity;

import com.velberia.xgoversea.android.network.base.BaseResponse;

public class ConfigResponse extends BaseResponse {
    public ConfigData config;
}
