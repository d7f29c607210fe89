/*
 * Supplies the Context binding that Dagger cannot construct itself, returning the value given to
 * the constructor when the component is built.
 */
package com.dormevia.downloadvideobrowserfree.app;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application context to PreferenceManager and DownloadRepository.
 */
@Module
public class AppModule {
    public final Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    @Provides
    public Context provideContext() {
        return context;
    }
}
