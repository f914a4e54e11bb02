// Stand-in for the Flutter embedding's host fragment, in which the host activity keeps the engine.
// Not the embedding's code.
package unnamed;

import android.app.Fragment;

public class FlutterHostFragment extends Fragment {
    public final Delegate delegate = new Delegate();

    public static final class Delegate {
        // True when the engine came ready-made from a host that registered its plugins; the host
        // activity here always makes its own.
        public boolean engineFromHost;
    }
}
