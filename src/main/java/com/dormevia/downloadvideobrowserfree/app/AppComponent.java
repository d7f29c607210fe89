/*
 * Dagger component, built once as a singleton scope, that fills the @Inject fields of the listed
 * activities, fragments and download service. It also exposes PreferenceManager directly, for code
 * such as the passcode base activity that looks it up. Its bindings come from AppModule.
 */
package com.dormevia.downloadvideobrowserfree.app;

import com.dormevia.downloadvideobrowserfree.activity.BrowserActivity;
import com.dormevia.downloadvideobrowserfree.activity.PassCodeLockActivity;
import com.dormevia.downloadvideobrowserfree.fragment.FinishedFragment;
import com.dormevia.downloadvideobrowserfree.fragment.HomeFragment;
import com.dormevia.downloadvideobrowserfree.fragment.ProgressFragment;
import com.dormevia.downloadvideobrowserfree.preference.PreferenceManager;
import com.dormevia.downloadvideobrowserfree.service.DownloadService;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {
    PreferenceManager preferenceManager();

    void inject(BrowserActivity activity);

    void inject(PassCodeLockActivity activity);

    void inject(HomeFragment fragment);

    void inject(ProgressFragment fragment);

    void inject(FinishedFragment fragment);

    void inject(DownloadService service);
}
