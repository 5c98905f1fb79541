/*
 * Groups the callback interfaces that receive server replies. Each interface pairs a success
 * method taking the parsed response with a failure method taking a code and message. Some failure
 * methods also carry the response, so the receiver can act on a partial result instead of only
 * reporting the error. BindAccount repeats the auto-login pair, so a bind flow can log into
 * another account with the same listener object.
 */
package com.velberia.xgoversea.android.listener;

import com.velberia.xgoversea.android.network.entity.BindResponse;
import com.velberia.xgoversea.android.network.entity.CheckMigrateCodeResponse;
import com.velberia.xgoversea.android.network.entity.ConfigData;
import com.velberia.xgoversea.android.network.entity.MigrateBindResponse;
import com.velberia.xgoversea.android.network.entity.UserResponse;

public interface HttpListener {
    interface Config {
        void onGetConfigDataSuccess(ConfigData data);

        void onGetConfigDataFailed(int code, String message);
    }

    interface Login {

        void onAutoLoginSuccess(UserResponse data);

        /**
         * The response travels with the failure: LoginManager and BindManager open a restore
         * dialog when the code is 22 and this argument is non-null.
         */
        void onAutoLoginFailed(int code, String message, UserResponse data);

        void onVerifySuccess(UserResponse data);

        void onVerifyFailure(int code, String message, UserResponse data);
    }

    interface checkMigrateCodeListener {

        void onCheckMigrateCodeSuccess(CheckMigrateCodeResponse data);

        void onCheckMigrateCodeFail(int code, String message);
    }

    interface BindAccount {

        void onAutoLoginSuccess(UserResponse data);

        void onAutoLoginFailed(int code, String message, UserResponse data);

        void onBindSuccess(BindResponse data);

        /**
         * BindManager reads data here only when the code is 106, taking msg, toUid and toToken
         * from it.
         */
        void onBindFailed(int code, String message, BindResponse data);

    }

    interface RestoreAccount {

        void onRestoreAccountSuccess(UserResponse data);

        void onRestoreAccountFailed(int code, String message);
    }

    interface MigrateBind {

        void onMigrateBindSuccess(MigrateBindResponse data);


        void onMigrateBindFail(int code, String message);

        void onCheckInputMigrateCodeSuccess(CheckMigrateCodeResponse data);

        void onCheckInputMigrateCodeFail(int code, String message);
    }

    interface CancelAccount {
        void onCancelAccountSuccess(int code, String message);

        void onCancelAccountFailed(int code, String message);
    }
}
