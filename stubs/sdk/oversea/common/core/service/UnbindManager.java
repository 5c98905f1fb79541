package sdk.oversea.common.core.service;

import android.os.Handler;
import android.os.Looper;

import com.velberia.xgoversea.android.network.base.BaseResponse;
import com.velberia.xgoversea.android.network.entity.BindResponse;

import sdk.oversea.common.core.api.request.LoginRequest;
import sdk.oversea.common.core.listener.passport.BindListener;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): binds the passport of a login or register
 * request to the current account, answering on the main thread.
 */
public class UnbindManager {

    private static final UnbindManager INSTANCE = new UnbindManager();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static UnbindManager getInstance() {
        return INSTANCE;
    }

    public void submit(final LoginRequest request, String extra, final BindListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BaseResponse answer = PassportBackend.bind(request);
                if (answer.isSuccess()) listener.onBindSuccess((BindResponse) answer);
                else listener.onBindError(answer.code, answer.msg, (BindResponse) answer);
            }
        });
    }
}
