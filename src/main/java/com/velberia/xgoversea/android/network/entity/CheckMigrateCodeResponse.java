/*
 * Reply of both migration-code checks, adding agreementUrl, migrateTips and migrateIdToken fields.
 */
package com.velberia.xgoversea.android.network.entity;

import com.velberia.xgoversea.android.network.base.BaseResponse;

public class CheckMigrateCodeResponse extends BaseResponse {
    /** 用户协议url */
    public String agreementUrl;
    /** 迁移提示 */
    public String migrateTips;
    public String migrateIdToken;
}
