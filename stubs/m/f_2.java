// Stand-in for the banner/rewarded ad SDK's banner size.
package m;

import android.content.Context;

public class f_2 {
    public static f_2 b(Context context) {
        return new f_2();
    }
}
