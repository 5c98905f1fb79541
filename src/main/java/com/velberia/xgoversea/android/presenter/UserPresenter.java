/*
 * Sends account requests through OverseaSDKModel: configuration, account verification and binding,
 * guest and token login, account cancellation and restore, and migration-code checks. Each request
 * runs on RxJava's io scheduler and hands its result to a listener on the Android main thread. A
 * response whose isSuccess() is true goes to the success callback, and one that is false goes to
 * the failure callback with its own code and msg. A stream error goes to the same failure
 * callback, using the ErrorResponse code and message, or the fixed code 2000 with the throwable's
 * message. Three listeners are held in fields set through setters, and the other requests take
 * their listener as an argument. Every subscription is kept in one CompositeDisposable, which
 * onDestroy clears.
 */
package com.velberia.xgoversea.android.presenter;

import android.util.Log;

import com.velberia.xgoversea.android.listener.HttpListener;
import com.velberia.xgoversea.android.model.OverseaSDKModel;
import com.velberia.xgoversea.android.network.base.BaseResponse;
import com.velberia.xgoversea.android.network.base.ErrorResponse;
import com.velberia.xgoversea.android.network.entity.BindResponse;
import com.velberia.xgoversea.android.network.entity.CheckMigrateCodeResponse;
import com.velberia.xgoversea.android.network.entity.ConfigResponse;
import com.velberia.xgoversea.android.network.entity.MigrateBindResponse;
import com.velberia.xgoversea.android.network.entity.UserResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class UserPresenter {

    /**
     * Each presenter builds its own model instance, and every request below goes through it.
     */
    private OverseaSDKModel model = new OverseaSDKModel();
    /**
     * Holds the subscription of every request started by this presenter, so one clear() in
     * onDestroy reaches all of them.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Receives the results of verifyAccount, getBind, autoLogin, guestLogin and getBindGuestLogin.
     * Only the first three check it for null and drop the result when it is unset.
     */
    private HttpListener.Login loginListener;
    /**
     * Receives the results of verifyInputMigrateCode and of both migrateBind overloads, which do
     * not check it for null.
     */
    private HttpListener.MigrateBind migrateBindListener; //跨平台
    /**
     * Used only by checkMigrateCode, which does not check it for null.
     */
    private HttpListener.checkMigrateCodeListener checkMigrateCodeListener; //登录检查是否在其他平台绑定


    /**
     * The field is read when a result arrives, not when the request starts. Replacing the listener
     * while a request is pending therefore sends that result to the new listener.
     */
    public void setLoginListener(HttpListener.Login listener) {
        this.loginListener = listener;
    }

    /**
     * Must be set before a result from verifyInputMigrateCode or migrateBind arrives, because
     * those callbacks call it directly.
     */
    public void setMigrateBindListener(HttpListener.MigrateBind listener) {
        this.migrateBindListener = listener;
    }

    /**
     * Must be set before a checkMigrateCode result arrives, because its callbacks call it without
     * a null check.
     */
    public void setCheckMigrateCodeListener(HttpListener.checkMigrateCodeListener listener) {
        this.checkMigrateCodeListener = listener;
    }

    /**
     * Disposes the pending requests when their screen closes, so none of their callbacks fire.
     */
    public void onDestroy() {
        // clear() disposes every held subscription but leaves the container usable, so requests
        // started after onDestroy are still tracked and can be cleared again.
        compositeDisposable.clear();
    }

    /**
     * Takes its listener per call, captured as final, so the listener fields and their setters do
     * not affect where this result goes.
     */
    public void getConfigFromServer(final HttpListener.Config listener) {
        // subscribeOn moves the network work onto the io scheduler, and observeOn delivers both
        // consumers on the main thread, so listeners may update UI directly.
        Disposable disposable = model.getConfigFromServer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ConfigResponse>() {
                    @Override
                    public void accept(ConfigResponse response) throws Exception {
                        // 服务器返回的业务code
                        if (response.isSuccess()) {
                            // Only the config payload is forwarded on success; the code and msg of
                            // a successful response are not passed on.
                            listener.onGetConfigDataSuccess(response.config);
                        } else {
                            // 服务器返回的业务code非正常
                            listener.onGetConfigDataFailed(response.code, response.msg);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // ErrorResponse is a Throwable that carries its own code and message, and
                        // those are forwarded unchanged; any other error falls to the next branch.
                        if (throwable instanceof ErrorResponse) {
                            // 服务器返回错误码
                            ErrorResponse response = (ErrorResponse) throwable;
                            listener.onGetConfigDataFailed(response.code, response.message);
                        } else {
                            // Errors that are not ErrorResponse, such as an IOException with
                            // message "timeout", become onGetConfigDataFailed(2000, "timeout").
                            // getMessage() may be null, so the listener can receive a null
                            // message.
                            listener.onGetConfigDataFailed(2000, throwable.getMessage());
                        }
                    }
                });
        // Registering the subscription lets onDestroy dispose it, so no callback reaches a
        // listener after its screen is gone.
        compositeDisposable.add(disposable);
    }

    /**
     * The four arguments go unchanged to model.verifyAccount. The result is reported through
     * onVerifySuccess and onVerifyFailure, callbacks also used by getBind, guestLogin and
     * getBindGuestLogin, so a listener cannot tell from the callback alone which of these requests
     * answered.
     */
    public void verifyAccount(int type, String accessToken, String openId, String customAccount) {
        Disposable disposable = model.verifyAccount(type, accessToken, openId, customAccount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UserResponse>() {
                    @Override
                    public void accept(UserResponse userResponse) throws Exception {
                        // With no login listener set, the result is discarded silently, though the
                        // subscription still stays in compositeDisposable until cleared.
                        if (loginListener == null) {
                            return;
                        }
                        if (userResponse.isSuccess()) {
                            loginListener.onVerifySuccess(userResponse);
                        } else {
                            // A server-side failure passes the whole response as the third
                            // argument. The error path below passes null there, which lets the
                            // listener tell a rejected request from a failed call.
                            loginListener.onVerifyFailure(userResponse.code,
                                    userResponse.msg, userResponse);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The stack trace is printed before the null check, so errors are logged
                        // even when no listener is set.
                        throwable.printStackTrace();
                        if (loginListener == null) {
                            return;
                        }
                        if (throwable instanceof ErrorResponse) {
                            ErrorResponse response = (ErrorResponse) throwable;
                            loginListener.onVerifyFailure(response.code, response.message, null);
                        } else {
                            loginListener.onVerifyFailure(2000,
                                    throwable.getMessage(), null);
                        }
                    }
                });

        compositeDisposable.add(disposable);
    }

    /**
     * Same arguments and the same loginListener callbacks as verifyAccount, but it goes through
     * model.getBind instead.
     */
    public void getBind(int type, String accessToken, String openId, String customAccount) {
        Disposable disposable = model.getBind(type, accessToken, openId, customAccount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UserResponse>() {
                    @Override
                    public void accept(UserResponse userResponse) throws Exception {
                        // As in verifyAccount, a missing login listener drops the result without
                        // any callback.
                        if (loginListener == null) {
                            return;
                        }
                        if (userResponse.isSuccess()) {
                            loginListener.onVerifySuccess(userResponse);
                        } else {
                            loginListener.onVerifyFailure(userResponse.code,
                                    userResponse.msg, userResponse);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Logged before the listener check, so the error still reaches the log
                        // when the result itself is dropped.
                        throwable.printStackTrace();
                        if (loginListener == null) {
                            return;
                        }
                        if (throwable instanceof ErrorResponse) {
                            ErrorResponse response = (ErrorResponse) throwable;
                            loginListener.onVerifyFailure(response.code, response.message, null);
                        } else {
                            loginListener.onVerifyFailure(2000,
                                    throwable.getMessage(), null);
                        }
                    }
                });

        compositeDisposable.add(disposable);
    }

    /**
     * Uses the four-argument model.loginByToken and reports through onAutoLoginSuccess and
     * onAutoLoginFailed instead of the verify callbacks used by the neighbouring login methods.
     */
    public void autoLogin(String userId, String loginToken,
                          int autoLoginType, String accessToken) {
        Disposable disposable = model.loginByToken(userId, loginToken, autoLoginType, accessToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UserResponse>() {
                    @Override
                    public void accept(UserResponse userResponse) throws Exception {
                        // A null loginListener drops the auto-login result with no callback.
                        if (loginListener == null) {
                            return;
                        }
                        if (userResponse.isSuccess()) {
                            loginListener.onAutoLoginSuccess(userResponse);
                        } else {
                            loginListener.onAutoLoginFailed(userResponse.code,
                                    userResponse.msg, userResponse);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        if (loginListener == null) {
                            return;
                        }
                        if (throwable instanceof ErrorResponse) {
                            ErrorResponse response = (ErrorResponse) throwable;
                            // Code and message come from the ErrorResponse itself; the response
                            // argument is null because no UserResponse was received.
                            loginListener.onAutoLoginFailed(response.code, response.message, null);
                        } else {
                            loginListener.onAutoLoginFailed(2000,
                                    throwable.getMessage(), null);
                        }
                    }
                });

        compositeDisposable.add(disposable);
    }


    /**
     * The listener is passed per call. Its success callback also gets the response code and msg,
     * unlike the other success callbacks, which get the response object.
     */
    public void cancelAccount(String userId, String loginToken, final HttpListener.CancelAccount listener) {
        Disposable disposable = model.cancelAccount(userId, loginToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse>() {
                    @Override
                    public void accept(BaseResponse baseResponse) throws Exception {
                        if (baseResponse.isSuccess()) {
                            listener.onCancelAccountSuccess(baseResponse.code, baseResponse.msg);
                        } else {
                            listener.onCancelAccountFailed(baseResponse.code, baseResponse.msg);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Unlike the login methods, this error path prints no stack trace before
                        // reporting.
                        if (throwable instanceof ErrorResponse) {
                            ErrorResponse response = (ErrorResponse) throwable;
                            listener.onCancelAccountFailed(response.code, response.message);
                        } else {
                            listener.onCancelAccountFailed(2000, throwable.getMessage());
                        }
                    }
                });

        compositeDisposable.add(disposable);
    }

    /**
     * The five values go unchanged to model.bindAccount, and the per-call listener receives either
     * the BindResponse or, on a stream error, null with the error's code and message.
     */
    public void bindAccount(String userId, String loginToken, int platformId, String authToken, String firstUserId, final HttpListener.BindAccount listener) {
        Disposable disposable = model.bindAccount(userId, loginToken, platformId, authToken, firstUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BindResponse>() {
                    @Override
                    public void accept(BindResponse bindResponse) throws Exception {
                        if (bindResponse.isSuccess()) {
                            listener.onBindSuccess(bindResponse);
                        } else {
                            // The failed BindResponse is passed along so the listener can read
                            // fields beyond code and msg.
                            listener.onBindFailed(bindResponse.code, bindResponse.msg, bindResponse);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        if (throwable instanceof ErrorResponse) {
                            ErrorResponse response = (ErrorResponse) throwable;
                            listener.onBindFailed(response.code, response.message, null);
                        } else {
                            listener.onBindFailed(2000, throwable.getMessage(), null);
                        }
                    }
                });

        compositeDisposable.add(disposable);
    }

    /**
     * Uses the two-argument model.loginByToken and reports through the BindAccount listener's
     * onAutoLoginSuccess and onAutoLoginFailed. The loginListener field is not involved, so
     * autoLogin and this method deliver to different listeners.
     */
    public void loginByToken(String userId, String loginToken, final HttpListener.BindAccount listener) {
        Disposable disposable = model.loginByToken(userId, loginToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UserResponse>() {
                    @Override
                    public void accept(UserResponse userResponse) throws Exception {
                        if (userResponse.isSuccess()) {
                            listener.onAutoLoginSuccess(userResponse);
                        } else {
                            // The full response accompanies a server-side failure, matching the
                            // null passed on the error path below.
                            listener.onAutoLoginFailed(userResponse.code, userResponse.msg, userResponse);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        if (throwable instanceof ErrorResponse) {
                            ErrorResponse response = (ErrorResponse) throwable;
                            listener.onAutoLoginFailed(response.code, response.message, null);
                        } else {
                            listener.onAutoLoginFailed(2000,
                                    throwable.getMessage(), null);
                        }
                    }
                });

        compositeDisposable.add(disposable);
    }

    /**
     * Takes no arguments and reports through the verify callbacks of loginListener without a null
     * check, so a login listener must already be set when the result arrives.
     */
    public void guestLogin() {
        Disposable disposable = model.guestLogin()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UserResponse>() {
                    @Override
                    public void accept(UserResponse userResponse) throws Exception {
                        // Success and failure go to the same callbacks as verifyAccount, so a
                        // caller running both cannot tell the two results apart by callback.
                        if (userResponse.isSuccess()) {
                            loginListener.onVerifySuccess(userResponse);
                        } else {
                            loginListener.onVerifyFailure(userResponse.code,
                                    userResponse.msg, userResponse);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        if (throwable instanceof ErrorResponse) {
                            ErrorResponse response = (ErrorResponse) throwable;
                            loginListener.onVerifyFailure(response.code, response.message, null);
                        } else {
                            loginListener.onVerifyFailure(2000,
                                    throwable.getMessage(), null);
                        }
                    }
                });

        compositeDisposable.add(disposable);
    }

    /**
     * Like guestLogin but calls model.getBindGuestLogin. It also reads loginListener without a
     * null check, so that listener must be set first.
     */
    public void getBindGuestLogin(){
        Disposable disposable = model.getBindGuestLogin()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UserResponse>() {
                    @Override
                    public void accept(UserResponse userResponse) throws Exception {
                        // Same onVerifySuccess and onVerifyFailure routing as guestLogin and
                        // verifyAccount.
                        if (userResponse.isSuccess()) {
                            loginListener.onVerifySuccess(userResponse);
                        } else {
                            loginListener.onVerifyFailure(userResponse.code,
                                    userResponse.msg, userResponse);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        if (throwable instanceof ErrorResponse) {
                            ErrorResponse response = (ErrorResponse) throwable;
                            loginListener.onVerifyFailure(response.code, response.message, null);
                        } else {
                            loginListener.onVerifyFailure(2000,
                                    throwable.getMessage(), null);
                        }
                    }
                });

        compositeDisposable.add(disposable);
    }

    /**
     * On failure the listener gets only code and message, not the response, whether the server
     * rejected the request or the call failed.
     */
    public void restoreAccount(String userId, String loginToken, final HttpListener.RestoreAccount listener) {
        Disposable disposable = model.restoreAccount(userId, loginToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UserResponse>() {
                    @Override
                    public void accept(UserResponse userResponse) throws Exception {
                        if (userResponse.isSuccess()) {
                            listener.onRestoreAccountSuccess(userResponse);
                        } else {
                            listener.onRestoreAccountFailed(userResponse.code, userResponse.msg);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (throwable instanceof ErrorResponse) {
                            ErrorResponse response = (ErrorResponse) throwable;
                            listener.onRestoreAccountFailed(response.code, response.message);
                        } else {
                            // Non-ErrorResponse errors are reported with the fixed code 2000 and
                            // the throwable's message, which may be null.
                            listener.onRestoreAccountFailed(2000, throwable.getMessage());
                        }
                    }
                });

        compositeDisposable.add(disposable);
    }

    //验证用户输入的数字是否能匹配
    public void verifyInputMigrateCode(String migrateCode) {
        // The migration code goes unchanged to model.verifyInputMigrateCode, and the result is
        // reported to migrateBindListener through its input-code callbacks.
        Disposable disposable = model.verifyInputMigrateCode(migrateCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CheckMigrateCodeResponse>() {
                    @Override
                    public void accept(CheckMigrateCodeResponse userResponse) throws Exception {
                        if (userResponse.isSuccess()) {
                            // The full CheckMigrateCodeResponse is passed on success, while the
                            // failure callbacks get only code and message.
                            migrateBindListener.onCheckInputMigrateCodeSuccess(userResponse);
                        } else {
                            migrateBindListener.onCheckInputMigrateCodeFail(userResponse.code, userResponse.msg);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (throwable instanceof ErrorResponse) {
                            ErrorResponse response = (ErrorResponse) throwable;
                            migrateBindListener.onCheckInputMigrateCodeFail(response.code, response.message);
                        } else {
                            migrateBindListener.onCheckInputMigrateCodeFail(2000, throwable.getMessage());
                        }
                    }
                });

        compositeDisposable.add(disposable);
    }

    //见数字绑定
    public void migrateBind(int type, String accessToken,
                            String openId, String customAccount, String migrateId) {
        // This five-argument overload omits deviceId. Both overloads report through the same
        // onMigrateBindSuccess and onMigrateBindFail callbacks, so the listener cannot tell which
        // overload produced a result.
        Disposable disposable = model.migrateBind(type, accessToken, openId, customAccount, migrateId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MigrateBindResponse>() {
                    @Override
                    public void accept(MigrateBindResponse userResponse) throws Exception {
                        if (userResponse.isSuccess()) {
                            migrateBindListener.onMigrateBindSuccess(userResponse);
                        } else {
                            // A server-side failure and a stream failure both arrive as code plus
                            // message, with no response object in either case.
                            migrateBindListener.onMigrateBindFail(userResponse.code, userResponse.msg);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (throwable instanceof ErrorResponse) {
                            ErrorResponse response = (ErrorResponse) throwable;
                            migrateBindListener.onMigrateBindFail(response.code, response.message);
                        } else {
                            migrateBindListener.onMigrateBindFail(2000, throwable.getMessage());
                        }
                    }
                });

        compositeDisposable.add(disposable);
    }

    //跨平台
    public void migrateBind(int type, String accessToken,
                            String openId, String customAccount, String migrateId, String deviceId) {
        // Same as the overload above, with deviceId added and passed to the six-argument
        // model.migrateBind.
        Disposable disposable = model.migrateBind(type, accessToken, openId, customAccount, migrateId, deviceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MigrateBindResponse>() {
                    @Override
                    public void accept(MigrateBindResponse userResponse) throws Exception {
                        if (userResponse.isSuccess()) {
                            migrateBindListener.onMigrateBindSuccess(userResponse);
                        } else {
                            migrateBindListener.onMigrateBindFail(userResponse.code, userResponse.msg);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (throwable instanceof ErrorResponse) {
                            ErrorResponse response = (ErrorResponse) throwable;
                            migrateBindListener.onMigrateBindFail(response.code, response.message);
                        } else {
                            // A stream error that is not an ErrorResponse becomes code 2000 with
                            // the throwable's message.
                            migrateBindListener.onMigrateBindFail(2000, throwable.getMessage());
                        }
                    }
                });

        compositeDisposable.add(disposable);
    }

    //检测绑定码
    public void checkMigrateCode(String migrateCode) {
        // The code goes to model.checkMigrateCode, and the result goes to
        // checkMigrateCodeListener, which is separate from the listener used by
        // verifyInputMigrateCode.
        Disposable disposable = model.checkMigrateCode(migrateCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CheckMigrateCodeResponse>() {
                    @Override
                    public void accept(CheckMigrateCodeResponse userResponse) throws Exception {
                        // The business code is logged before branching, so it appears in the log
                        // for both success and failure responses.
                        Log.i("checkMigrateCode", String.valueOf(userResponse.code));
                        if (userResponse.isSuccess()) {
                            Log.i("checkMigrateCode", "success");
                            checkMigrateCodeListener.onCheckMigrateCodeSuccess(userResponse);
                        } else {
                            checkMigrateCodeListener.onCheckMigrateCodeFail(userResponse.code, userResponse.msg);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (throwable instanceof ErrorResponse) {
                            ErrorResponse response = (ErrorResponse) throwable;
                            checkMigrateCodeListener.onCheckMigrateCodeFail(response.code, response.message);
                        } else {
                            // "fail" is logged only for errors that are not ErrorResponse. Errors
                            // that are ErrorResponse reach the listener without this log line.
                            Log.i("checkMigrateCode", "fail");
                            checkMigrateCodeListener.onCheckMigrateCodeFail(2000, throwable.getMessage());
                        }
                    }
                });

        compositeDisposable.add(disposable);
    }


}
