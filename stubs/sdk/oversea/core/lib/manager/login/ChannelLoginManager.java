package sdk.oversea.core.lib.manager.login;

import android.app.Activity;
import android.content.Intent;

import com.velberia.xgoversea.android.activity.passport.PassportConnectTipsActivity;
import com.velberia.xgoversea.android.activity.passport.PassportLoginActivity;
import com.velberia.xgoversea.android.listener.HttpListener;
import com.velberia.xgoversea.android.listener.OverseaCallback;
import com.velberia.xgoversea.android.manager.common.ChannelManager;
import com.velberia.xgoversea.android.network.entity.UserResponse;
import com.velberia.xgoversea.android.presenter.UserPresenter;

import java.util.Collections;
import java.util.Map;

import sdk.oversea.common.core.event.LoginEvent;
import sdk.oversea.core.lib.manager.SdkManager;
import sdk.oversea.core.lib.callback.LoginCallback;
import sdk.oversea.core.lib.callback.user.LoginListener;
import sdk.oversea.core.lib.channel.ActivityResultListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): channel logins, handed on to this
 * project's ChannelManager and verified with its UserPresenter; passport logins and binds, which
 * open the passport screens and end in their LoginEvent or their saved bind.
 */
public class ChannelLoginManager {

    private static final ChannelLoginManager INSTANCE = new ChannelLoginManager();

    private LoginCallback loginCallback;
    private LoginListener passportListener;

    public static ChannelLoginManager getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity, int channelType, LoginCallback callback) {
        loginCallback = callback;
        ChannelManager.getInstance().login(activity, channelType, new OverseaCallback.Login() {
            @Override
            public void onLoginSuccess(final int channel, String accessToken, final String openId, String extra) {
                UserPresenter presenter = new UserPresenter();
                presenter.setLoginListener(new Verified(channel, openId));
                presenter.verifyAccount(channel, accessToken, openId, extra);
            }

            @Override
            public void onLoginFailed(int channel, int code, String msg) {
                if (loginCallback != null) loginCallback.onLoginFailed(channel, code, msg);
            }
        });
    }

    public void unregister(LoginCallback callback) {
        if (loginCallback == callback) loginCallback = null;
    }

    public Map<Integer, ActivityResultListener> getChannels() {
        return Collections.<Integer, ActivityResultListener>singletonMap(0, new ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                ChannelManager.getInstance().onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    public void loginPassport(Activity activity, LoginListener listener) {
        listen(listener);
        activity.startActivity(new Intent(activity, PassportLoginActivity.class));
    }

    public void bindPassport(Activity activity, LoginListener listener) {
        listen(listener);
        activity.startActivity(new Intent(activity, PassportConnectTipsActivity.class));
    }

    /** A passport bind that was saved reaches the bind's listener. */
    public void onPassportBound(UserResponse response) {
        LoginListener listener = passportListener;
        passportListener = null;
        if (listener != null) listener.onSuccess(response);
    }

    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        onPassportBound(event.response);
    }

    private void listen(LoginListener listener) {
        passportListener = listener;
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    private class Verified implements HttpListener.Login {
        private final int channel;
        private final String openId;

        Verified(int channel, String openId) {
            this.channel = channel;
            this.openId = openId;
        }

        @Override
        public void onVerifySuccess(UserResponse data) {
            SdkManager.getInstance().save(data, channel);
            if (loginCallback != null) loginCallback.onLoginSuccess(channel, openId, data.uid, data.token);
        }

        @Override
        public void onVerifyFailure(int code, String message, UserResponse data) {
            if (loginCallback != null) loginCallback.onLoginFailed(channel, code, message);
        }

        @Override
        public void onAutoLoginSuccess(UserResponse data) {
        }

        @Override
        public void onAutoLoginFailed(int code, String message, UserResponse data) {
        }
    }
}
