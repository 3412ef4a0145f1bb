package c.f.a;

import android.app.Application;

/**
 * Stand-in for an outside SDK that the launcher starts with an app key. No registry serves it;
 * starting it does nothing here.
 */
public class t {
    public static void f(Application application, String appKey) {
    }
}
