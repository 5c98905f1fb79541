package sdk.oversea.core.lib.service;

import com.velberia.xgoversea.android.listener.HttpListener;
import com.velberia.xgoversea.android.presenter.UserPresenter;

import sdk.oversea.core.lib.callback.UserCenterListener;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): cancelling an account, handed on to
 * this project's UserPresenter.
 */
public class UnbindManager {

    private static final UnbindManager INSTANCE = new UnbindManager();

    public static UnbindManager getInstance() {
        return INSTANCE;
    }

    public void unbind(String uid, String token, final UserCenterListener listener) {
        new UserPresenter().cancelAccount(uid, token, new HttpListener.CancelAccount() {
            @Override
            public void onCancelAccountSuccess(int code, String message) {
                listener.onCancelAccountSuccess(code, message);
            }

            @Override
            public void onCancelAccountFailed(int code, String message) {
                listener.onCancelAccountFailed(code, message);
            }
        });
    }
}
