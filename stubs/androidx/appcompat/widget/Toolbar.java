// Stand-in for androidx.appcompat's Toolbar (not served by the registries here):
// Android's own android.widget.Toolbar under the AppCompat name, so layouts can inflate it.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
