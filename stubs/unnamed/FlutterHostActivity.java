// Stand-in for the Flutter embedding's host activity: the Flutter engine can't run here, so this
// plain Activity plays its part for MainActivity. Not the embedding's code.
package unnamed;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.window.OnBackInvokedCallback;

public abstract class FlutterHostActivity extends Activity {
    public FlutterHostFragment flutterFragment;
    private final BackDispatcher backDispatcher = new BackDispatcher();

    /** Called once the engine exists, so that the app can set up its channels on it. */
    public abstract void configureFlutterEngine(EngineInstance flutterEngine);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragments = getHostFragmentManager();
        flutterFragment = (FlutterHostFragment) fragments.findFragmentByTag("flutter_fragment");
        if (flutterFragment == null) {
            flutterFragment = new FlutterHostFragment();
            fragments.beginTransaction().add(flutterFragment, "flutter_fragment").commitNow();
        }
        configureFlutterEngine(new EngineInstance());
    }

    public FragmentManager getHostFragmentManager() {
        return getFragmentManager();
    }

    public BackDispatcher getBackDispatcher() {
        return backDispatcher;
    }

    @Override
    public void onBackPressed() {
        if (backDispatcher.callback != null) {
            backDispatcher.callback.onBackInvoked();
        } else {
            super.onBackPressed();
        }
    }

    /** Hands the activity's back press to the newest callback added, or to the activity when none is. */
    public static final class BackDispatcher {
        private OnBackInvokedCallback callback;

        public void addCallback(Activity owner, OnBackInvokedCallback callback) {
            this.callback = callback;
        }
    }
}
