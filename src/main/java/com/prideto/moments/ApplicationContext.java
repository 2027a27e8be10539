package com.prideto.moments;

import android.content.Context;

/**
 * Keeps the application context for the classes that are not handed one (FilepathManager,
 * FFmpegCall). MainActivity calls init once the app starts.
 */
public class ApplicationContext {

    private static ApplicationContext singletonInstance = null;
    private Context context;

    private ApplicationContext() {}

    public static ApplicationContext getInstance() {
        if(singletonInstance == null) {
            synchronized (ApplicationContext.class) {
                if(singletonInstance == null) {
                    singletonInstance = new ApplicationContext();
                }
            }
        }
        return singletonInstance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public static Context get() {
        return getInstance().context;
    }
}
