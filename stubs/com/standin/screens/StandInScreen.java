package com.standin.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the screens of the sign-in and share services (Google, Facebook, Twitter, Apple):
 * the device's user acts at once and the screen finishes with its result. The user completes the
 * screen, unless test code has set next to CANCEL or FAIL for the next screen.
 */
public abstract class StandInScreen extends Activity {

    public enum Outcome {
        COMPLETE,
        CANCEL,
        FAIL
    }

    public static Outcome next = Outcome.COMPLETE;

    /** The tokens the completed screens issued, with the account each stands for. */
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

    private static final Random RANDOM = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(describe());
        setContentView(text);
        Outcome outcome = next;
        next = Outcome.COMPLETE;
        if (outcome == Outcome.CANCEL) {
            setResult(RESULT_CANCELED);
        } else if (outcome == Outcome.FAIL) {
            setResult(RESULT_OK, failed());
        } else {
            setResult(RESULT_OK, complete());
        }
        finish();
    }

    /** What the screen shows. */
    protected abstract String describe();

    /** The result of the completed screen. */
    protected abstract Intent complete();

    /**
     * The provider's token check, as its server asks it: the account a token was issued for, or
     * null for a token never issued.
     */
    public static String accountOf(String token) {
        return token == null ? null : ISSUED.get(token);
    }

    protected static String issue(String token, String account) {
        ISSUED.put(token, account);
        return token;
    }

    /** The result of a failed screen. */
    protected Intent failed() {
        return new Intent().putExtra("error", getClass().getSimpleName() + " failed");
    }

    protected static String digits(int count) {
        StringBuilder digits = new StringBuilder().append(1 + RANDOM.nextInt(9));
        while (digits.length() < count) digits.append(RANDOM.nextInt(10));
        return digits.toString();
    }
}
