package sdk.oversea.common.core.event;

import com.velberia.xgoversea.android.network.entity.UserResponse;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): a passport login, posted on the event bus.
 */
public class LoginEvent {
    public final int code;
    public final UserResponse response;

    public LoginEvent(int code, UserResponse response) {
        this.code = code;
        this.response = response;
    }
}
