package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

    public static View view(Dialog dialog, String idName) {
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
