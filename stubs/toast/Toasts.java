package toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the outside toast library, which no registry serves: success, error and info
 * toasts are plain Android toasts here.
 */
public class Toasts {
    public static Toast success(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast error(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast info(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
