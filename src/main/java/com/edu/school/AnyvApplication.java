/*
 * Holds the running Application in a static field, set in onCreate, for code that has no Context.
 */
package com.edu.school;

import android.app.Application;

public class AnyvApplication extends Application {

    private static AnyvApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static AnyvApplication getApplicationInstance() {
        return mInstance;
    }
}
