// Stand-in for Firebase's FirebaseApp (firebase-common). The real SDK reads the project's
// google-services settings; here it only keeps the application context for the other stand-ins.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    /**
     * Makes the default app on the first call; later calls return it unchanged.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            // The SDK returns null when no Firebase options are found; this always creates the
            // app.
            sDefault = new FirebaseApp(context.getApplicationContext());
        }
        return sDefault;
    }

    /**
     * The default app; like the real one, it fails while initializeApp has not run.
     */
    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
