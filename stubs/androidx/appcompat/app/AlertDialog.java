// Stand-in for androidx.appcompat's AlertDialog (not served by the registries here):
// Android's own android.app.AlertDialog, with just the Builder calls the app makes.
package androidx.appcompat.app;

import android.content.Context;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private View customTitle;
        private View view;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCustomTitle(View customTitle) {
            this.customTitle = customTitle;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (customTitle != null) dialog.setCustomTitle(customTitle);
            if (view != null) dialog.setView(view);
            return dialog;
        }
    }
}
