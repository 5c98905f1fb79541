package sdk.oversea.common.core.api.request;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): a captcha for a passport ("" for the
 * forgot-password screen).
 */
public class CaptchaRequest {
    public final String passportId;

    public CaptchaRequest(String passportId) {
        this.passportId = passportId;
    }
}
