package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The person at the device: taps views of the dialog on top, and goes through the screen the
 * host last opened for a result, whose result then reaches the host.
 */
public final class Screens {

    private Screens() {
    }

    public static Dialog top() {
        return ShadowDialog.getLatestDialog();
    }

    /** The view of a showing dialog, or null. */
    public static View view(Dialog dialog, String idName) {
        if (dialog == null || !dialog.isShowing()) return null;
        int id = dialog.getContext().getResources().getIdentifier(idName, "id", dialog.getContext().getPackageName());
        return dialog.findViewById(id);
    }

    /** The text of a view of the dialog on top. */
    public static String text(String idName) {
        return ((TextView) view(top(), idName)).getText().toString();
    }

    /** The text a screen shows. */
    public static String text(Activity screen) {
        return ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    public static void tap(String idName) {
        view(top(), idName).performClick();
        MainLoop.runUntil(() -> true);
    }

    /** Opens the screen the host last started. */
    @SuppressWarnings("unchecked")
    public static Activity open(Activity host) throws Exception {
        MainLoop.runUntil(() -> true);
        Intent started = shadowOf(host).getNextStartedActivity();
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, started).setup().get();
        MainLoop.runUntil(() -> true);
        return screen;
    }

    /** Types into a field of a screen and taps one of its buttons. */
    public static void fill(Activity screen, String... idsAndTexts) {
        for (int i = 0; i + 1 < idsAndTexts.length; i += 2) {
            ((TextView) find(screen, idsAndTexts[i])).setText(idsAndTexts[i + 1]);
        }
        find(screen, idsAndTexts[idsAndTexts.length - 1]).performClick();
        MainLoop.runUntil(() -> true);
    }

    public static View find(Activity screen, String idName) {
        return screen.findViewById(screen.getResources().getIdentifier(idName, "id", screen.getPackageName()));
    }

    /**
     * Plays the browser the host opened: loads the page, which redirects, and opens the redirect
     * in the activity the manifest has for it.
     */
    @SuppressWarnings("unchecked")
    public static void browse(Activity host) throws Exception {
        String url = shadowOf(host).getNextStartedActivity().getDataString();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setInstanceFollowRedirects(false);
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        page.disconnect();
        ResolveInfo target = host.getPackageManager().resolveActivity(redirect, 0);
        Robolectric.buildActivity((Class<? extends Activity>) Class.forName(target.activityInfo.name), redirect).setup();
        MainLoop.runUntil(() -> true);
    }

    /** Goes through the screen the host opened for a result and returns its result to the host. */
    @SuppressWarnings("unchecked")
    public static Activity finishStarted(Activity host) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, started.intent).setup().get();
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        MainLoop.runUntil(() -> true);
        return screen;
    }
}
