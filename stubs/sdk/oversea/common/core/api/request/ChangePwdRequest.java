package sdk.oversea.common.core.api.request;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): a new password, with the emailed code.
 */
public class ChangePwdRequest {
    public final String password;
    public final String email;
    public final String code;

    public ChangePwdRequest(String password, String email, String code) {
        this.password = password;
        this.email = email;
        this.code = code;
    }
}
