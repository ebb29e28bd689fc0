package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog, under the short names the app calls. Its
 * builder c.a keeps its settings in the field a and hands them on to the platform AlertDialog.
 */
public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    /** The builder's settings: a = context, f = title, l = negative text, n = negative listener. */
    public static final class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }

    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** The message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** The positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            }
            if (a.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
