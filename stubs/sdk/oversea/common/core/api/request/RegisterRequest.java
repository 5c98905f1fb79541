package sdk.oversea.common.core.api.request;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): a new passport, logged in once registered.
 */
public class RegisterRequest extends LoginRequest {
    public RegisterRequest(String passportId, String password) {
        super(passportId, password);
    }
}
