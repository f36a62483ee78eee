// Stand-in for the banner/rewarded ad SDK's banner view: never fills, shows nothing.
package n;

import android.content.Context;
import android.view.View;

import m.f_2;

public class b extends View {
    public b(Context context, AdManager manager) {
        super(context);
    }

    public void setAutoloadEnabled(boolean enabled) {
    }

    public void setRefreshInterval(int seconds) {
    }

    public void setSize(f_2 size) {
    }

    public void k() {
    }
}
