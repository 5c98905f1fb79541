package sdk.oversea.common.core.listener.passport;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): a captcha image, as base64 PNG.
 */
public interface CaptchaListener {
    void onCaptchaLoaded(String base64Image);

    void onCaptchaError(int code, String message);
}
