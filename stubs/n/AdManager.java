// Stand-in for the banner/rewarded ad SDK's manager: no ad is ever ready, nothing is shown.
package n;

import android.app.Activity;

public class AdManager {
    public interface Callback {
    }

    public boolean a() {
        return false;
    }

    public void h(Activity activity, Callback callback) {
    }
}
