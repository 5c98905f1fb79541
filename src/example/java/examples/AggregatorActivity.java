package examples;

import android.app.Activity;
import android.content.Intent;

import com.syverio.client.inner.XGChannel;

/**
 * A game's activity under the aggregator: it forwards activity results to the channel.
 */
public class AggregatorActivity extends Activity {

    public static XGChannel channel;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        channel.onActivityResult(this, requestCode, resultCode, data);
    }
}
