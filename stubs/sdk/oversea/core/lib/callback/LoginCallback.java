package sdk.oversea.core.lib.callback;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): the result of a channel login,
 * verified with the SDK server.
 */
public interface LoginCallback {
    void onLoginSuccess(int channel, String account, String uid, String token);

    void onLoginFailed(int channelType, int code, String msg);
}
