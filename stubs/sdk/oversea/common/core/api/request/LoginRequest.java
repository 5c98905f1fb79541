package sdk.oversea.common.core.api.request;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): a passport login, with a captcha once
 * the backend asks for one.
 */
public class LoginRequest {
    public final String passportId;
    public final String password;
    public String captcha;

    public LoginRequest(String passportId, String password) {
        this.passportId = passportId;
        this.password = password;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
