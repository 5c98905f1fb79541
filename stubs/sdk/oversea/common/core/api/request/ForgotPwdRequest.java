package sdk.oversea.common.core.api.request;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): a reset code sent to the passport's email;
 * without a captcha it sends a pending reset's code again.
 */
public class ForgotPwdRequest {
    public final String passportId;
    public final String captcha;

    public ForgotPwdRequest(String passportId, String captcha) {
        this.passportId = passportId;
        this.captcha = captcha;
    }
}
