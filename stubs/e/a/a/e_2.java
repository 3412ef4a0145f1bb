package e.a.a;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the outside toast library, which no registry serves: success (d), error (b) and
 * info (f) toasts are plain Android toasts here.
 */
public class e_2 {
    public static Toast d(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast b(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast f(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
