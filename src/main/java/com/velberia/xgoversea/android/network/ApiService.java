/*
 * Retrofit declaration of the server calls RetrofitManager makes. Each method POSTs a JSON
 * RequestBody to a path relative to the base URL RetrofitManager passes in, which it forces to end
 * in a slash. Every call but one returns an Observable; marvelousGetBind returns a Single and goes
 * to the Marvelous server URL instead.
 */
package com.velberia.xgoversea.android.network;

import com.velberia.xgoversea.android.network.base.BaseResponse;
import com.velberia.xgoversea.android.network.entity.BindResponse;
import com.velberia.xgoversea.android.network.entity.CheckMigrateCodeResponse;
import com.velberia.xgoversea.android.network.entity.ConfigResponse;
import com.velberia.xgoversea.android.network.entity.MarvelousUserData;
import com.velberia.xgoversea.android.network.entity.MigrateBindResponse;
import com.velberia.xgoversea.android.network.entity.UserResponse;

import io.reactivex.Observable;
import io.reactivex.Single;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The SDK server's and the Marvelous server's requests; each takes a signed JSON body.
 */
public interface ApiService {

    @POST("sdk/config")
    Observable<ConfigResponse> getConfig(@Body RequestBody body);

    @POST("sdk/verify")
    Observable<UserResponse> verifyAccount(@Body RequestBody body);

    @POST("sdk/getBind")
    Observable<UserResponse> getBind(@Body RequestBody body);

    @POST("sdk/bind")
    Observable<BindResponse> bindAccount(@Body RequestBody body);

    @POST("sdk/guest")
    Observable<UserResponse> guestLogin(@Body RequestBody body);

    @POST("sdk/getBindGuest")
    Observable<UserResponse> getBindGuestLogin(@Body RequestBody body);

    @POST("sdk/loginByToken")
    Observable<UserResponse> loginByToken(@Body RequestBody body);

    /**
     * The answer carries only code and msg, so isSuccess() is all a caller can test.
     */
    @POST("sdk/cancel")
    Observable<BaseResponse> cancelAccount(@Body RequestBody body);

    @POST("sdk/restore")
    Observable<UserResponse> restoreAccount(@Body RequestBody body);

    /**
     * Shares CheckMigrateCodeResponse with checkMigrateCode below; RetrofitManager sends both the
     * same fields.
     */
    @POST("sdk/verifyMigrateCode")
    Observable<CheckMigrateCodeResponse> verifyInputMigrateCode(@Body RequestBody body);

    @POST("sdk/migrateBind")
    Observable<MigrateBindResponse> migrateBind(@Body RequestBody body);

    @POST("sdk/checkMigrateCode")
    Observable<CheckMigrateCodeResponse> checkMigrateCode(@Body RequestBody body);

    @POST("marvelous/getBind")
    Single<MarvelousUserData> marvelousGetBind(@Body RequestBody body);
}
