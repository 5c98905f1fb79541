/*
 * Reply shape with String status, type, uid and token, plus flags and titles telling the client
 * whether to show migration-code and in-game ID inputs. It has the fields of MigrateBindResponse
 * except migrateCodeDataType.
 */
package com.velberia.xgoversea.android.network.entity;

import com.velberia.xgoversea.android.network.base.BaseResponse;

public class MigrateBindByCodeResponse extends BaseResponse {
    public String status;
    public String type;
    public String uid;
    public String token;
    /** 是否输入迁移码, true 则客户端显示输入迁移码输入UI */
    public boolean inputMigrate;
    /** 迁移码输入框 输入内容时 提示 */
    public String migrateCodeDigit;
    /** 迁移码输入框标题 */
    public String inputMigrateCodeTitle;
    /** 是否需要输入游戏内ID，true 则客户端显示输入游戏内ID的UI */
    public boolean inputRoleId;
    /** 迁移时输入游戏内ID标题 */
    public String inputRoleIdTitle;
    /** UI区域标题 */
    public String inputUITitle;
}
