package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in: the options of a client.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null);

    final String clientId;

    private GoogleSignInOptions(String clientId) {
        this.clientId = clientId;
    }

    public static final class Builder {
        private String clientId;

        public Builder(GoogleSignInOptions options) {
            clientId = options.clientId;
        }

        /**
         * Only sets the client id; the real builder also flags the id token request.
         */
        public Builder requestIdToken(String serverClientId) {
            clientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            clientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(clientId);
        }
    }
}
