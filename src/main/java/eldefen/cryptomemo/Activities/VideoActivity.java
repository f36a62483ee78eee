/*
 * Activity with no overridden methods; it holds one static AdManager, created when the class
 * loads.
 */
package eldefen.cryptomemo.Activities;

import androidx.appcompat.app.AppCompatActivity;

import n.AdManager;

public class VideoActivity extends AppCompatActivity {
    public static AdManager casManager = new AdManager();
}
