package sdk.oversea.common.core.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import com.velberia.xgoversea.android.entity.AccountData;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.base.BaseResponse;
import com.velberia.xgoversea.android.network.entity.BindResponse;
import com.velberia.xgoversea.android.network.entity.UserResponse;
import com.velberia.xgoversea.android.network.entity.passport.ForgotPasswordResponse;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import sdk.oversea.common.core.api.request.ChangePwdRequest;
import sdk.oversea.common.core.api.request.ForgotPwdRequest;
import sdk.oversea.common.core.api.request.LoginRequest;
import sdk.oversea.common.core.api.request.RegisterRequest;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): the passport backend, in memory. It
 * answers from the passports registered: a login needs the right password; after three failures
 * it answers 251 until the login carries the captcha last shown for the passport. A forgot-password
 * request (with the captcha shown on that screen) sends a reset code to the passport's email,
 * which the passport id is; a wrong code answers 601. A bind attaches the passport to the current
 * account. Answers carry code 0, or the failure's code.
 */
public class PassportBackend {

    private static final Map<String, Passport> PASSPORTS = new HashMap<>();
    private static final Map<String, String> CAPTCHAS = new HashMap<>();
    private static final Map<String, String> SENT_CODES = new HashMap<>();
    private static final Random RANDOM = new Random();
    private static int uids = 50000;

    private static class Passport {
        String password;
        String uid;
        String token = UUID.randomUUID().toString();
        String type = "6";
        int failures;
    }

    /** The captcha the screen for this passport ("" on the forgot-password screen) shows. */
    public static synchronized String shownCaptcha(String passportId) {
        return CAPTCHAS.get(passportId);
    }

    /** The reset code last emailed to this address. */
    public static synchronized String sentCode(String email) {
        return SENT_CODES.get(email);
    }

    static synchronized String captcha(String passportId) {
        String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        CAPTCHAS.put(passportId, code);
        Bitmap image = Bitmap.createBitmap(80, 30, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.rgb(0xEE, 0xEE, 0xEE));
        Paint paint = new Paint();
        paint.setTextSize(22);
        canvas.drawText(code, 12, 23, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    static synchronized BaseResponse login(LoginRequest request) {
        Passport passport = PASSPORTS.get(request.passportId);
        if (request instanceof RegisterRequest) {
            if (passport != null) return failure(new UserResponse(), 252, "This passport is already registered.");
            passport = new Passport();
            passport.password = request.password;
            passport.uid = String.valueOf(++uids);
            PASSPORTS.put(request.passportId, passport);
        } else if (passport == null) {
            return failure(new UserResponse(), 250, "No passport " + request.passportId + ".");
        } else if (passport.failures >= 3 && (request.captcha == null || !request.captcha.equals(CAPTCHAS.get(request.passportId)))) {
            return failure(new UserResponse(), 251, "Too many failed logins. Log in with a captcha?");
        } else if (!passport.password.equals(request.password)) {
            passport.failures++;
            return passport.failures >= 3 ? failure(new UserResponse(), 251, "Too many failed logins. Log in with a captcha?")
                    : failure(new UserResponse(), 253, "Wrong password.");
        }
        passport.failures = 0;
        CAPTCHAS.remove(request.passportId);
        UserResponse user = new UserResponse();
        user.uid = passport.uid;
        user.token = passport.token;
        user.type = passport.type;
        return user;
    }

    static synchronized BaseResponse bind(LoginRequest request) {
        BaseResponse login = login(request);
        if (!login.isSuccess()) return failure(new BindResponse(), login.code, login.msg);
        Passport passport = PASSPORTS.get(request.passportId);
        AccountData account = DataManager.getInstance().getAccountData();
        passport.uid = account.uid;
        passport.token = account.token;
        passport.type = account.accountType == null || account.accountType.isEmpty() ? "6" : account.accountType + ",6";
        BindResponse bound = new BindResponse();
        bound.uid = passport.uid;
        bound.token = passport.token;
        bound.type = passport.type;
        return bound;
    }

    static synchronized BaseResponse forgotPassword(ForgotPwdRequest request) {
        if (!PASSPORTS.containsKey(request.passportId)) {
            return failure(new ForgotPasswordResponse(null), 250, "No passport " + request.passportId + ".");
        }
        if (request.captcha == null ? !SENT_CODES.containsKey(request.passportId) : !request.captcha.equals(CAPTCHAS.get(""))) {
            return failure(new ForgotPasswordResponse(null), 602, "Wrong captcha.");
        }
        SENT_CODES.put(request.passportId, String.valueOf(100000 + RANDOM.nextInt(900000)));
        return new ForgotPasswordResponse(request.passportId);
    }

    static synchronized BaseResponse changePassword(ChangePwdRequest request) {
        String code = SENT_CODES.get(request.email);
        if (code == null || !code.equals(request.code)) return failure(new UserResponse(), 601, "Wrong code.");
        SENT_CODES.remove(request.email);
        Passport passport = PASSPORTS.get(request.email);
        passport.password = request.password;
        passport.failures = 0;
        UserResponse user = new UserResponse();
        user.uid = passport.uid;
        user.token = passport.token;
        user.type = passport.type;
        return user;
    }

    private static <T extends BaseResponse> T failure(T response, int code, String msg) {
        response.code = code;
        response.msg = msg;
        return response;
    }
}
