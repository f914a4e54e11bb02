package unnamed;

import android.window.OnBackInvokedCallback;

import com.obnovio.rezerve.MainActivity;

/**
 * Asks the Dart side to go back over the navigation channel. Unless it answers true, the activity
 * finishes, as a plain back press would.
 */
public final class BackPressHandler implements OnBackInvokedCallback {
    private final MainActivity activity;

    public BackPressHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.navigationChannel.invoke("back", null, new ChannelResult() {
            @Override
            public void success(Object handled) {
                if (!Boolean.TRUE.equals(handled)) {
                    activity.finish();
                }
            }

            @Override
            public void error(String code, String message, Object details) {
                activity.finish();
            }

            @Override
            public void notImplemented() {
                activity.finish();
            }
        });
    }
}
