// Stand-in for androidx.appcompat's AppCompatActivity (no registry here serves androidx):
// the framework Activity does all the work.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends Activity directly; the androidx class extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
