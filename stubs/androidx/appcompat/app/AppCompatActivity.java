// Stand-in for androidx.appcompat's AppCompatActivity (not served by the registries here):
// a plain android.app.Activity, with none of AppCompat's theming or back-porting.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
