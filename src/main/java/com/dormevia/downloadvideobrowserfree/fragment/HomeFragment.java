/*
 * Builds the browser's home screen. It shows a themed page with a grid of recommended sites read
 * from remote config, a search box, and optional banner and interstitial ads. onCreateView does
 * all of the setup once and caches the inflated view. Tapping a tile or submitting a search goes
 * through the same gate: either an interstitial is shown and the navigation waits for its dismiss
 * callback, or BrowserActivity is called at once. Both interstitials read and write the static
 * Constants.lastInterstitialTime, so one throttle covers them both, and onDestroy releases every
 * ad object that was created.
 */
package com.dormevia.downloadvideobrowserfree.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.dormevia.downloadvideobrowserfree.R;
import com.dormevia.downloadvideobrowserfree.activity.BrowserActivity;
import com.dormevia.downloadvideobrowserfree.adapter.RecommendPageAdapter;
import com.dormevia.downloadvideobrowserfree.app.BrowserApp;
import com.dormevia.downloadvideobrowserfree.preference.PreferenceManager;

import java.util.ArrayList;

import javax.inject.Inject;

import org.json.JSONException;

import unnamed.AdUnitIds;
import unnamed.Constants;
import unnamed.OnRecommendPageClickListener;
import unnamed.RecommendPage;
import unnamed.RemoteConfig;

/**
 * Acts as its own listener for tile taps and for the search field's editor actions.
 */
public class HomeFragment extends Fragment implements OnRecommendPageClickListener, TextView.OnEditorActionListener {

    /**
     * Kept across onCreateView calls. Once it is set, the same view is returned and none of the
     * binding, injection or ad setup runs again.
     */
    public View rootView;
    public RecommendPageAdapter recommendAdapter;
    /**
     * Filled once in onCreateView. Its indices match the adapter positions that the tap handler
     * and the dismiss callback use to look up URLs.
     */
    public ArrayList<RecommendPage> recommendPages;

    @BindView(R.id.rv_recommend_page)
    public RecyclerView recyclerRecommendPage;

    @BindView(R.id.txt_home)
    public TextView txtHome;
    @BindView(R.id.txt_browser)
    public TextView txtBrowser;

    @BindView(R.id.txt_app_name)
    public TextView txtAppName;

    @BindView(R.id.home)
    public ScrollView home;

    @BindView(R.id.edt_search)
    public AutoCompleteTextView edtSearch;

    @Inject
    public PreferenceManager preferenceManager;

    @BindView(R.id.rl_ads)
    public RelativeLayout rlAds;

    public MoPubInterstitial recommendInterstitial;

    /**
     * Tile index saved just before the recommend interstitial is shown, so that its dismiss
     * callback opens the page that was tapped rather than a later one.
     */
    public int selectedPosition = 0;
    public boolean isIncognito;
    /**
     * True when the stored theme is anything other than 0, or when the fragment is incognito, so
     * incognito always gets the dark colours.
     */
    public boolean nightMode;

    public MoPubInterstitial searchInterstitial;

    public MoPubView bannerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Only the first call builds the view; later calls skip straight to returning the cached
        // rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
            ButterKnife.bind(this, rootView);

            // Injection must run before preferenceManager is read on the theme line below.
            BrowserApp.getAppComponent().inject(this);

            Bundle bundle = getArguments();
            // Reads the flag that newInstance stores under the same key.
            isIncognito = bundle.getBoolean("isIncognito");

            // For example, theme 0 with incognito false gives the light colours, while theme 0
            // with incognito true gives the dark ones.
            nightMode = preferenceManager.getTheme() != 0 || isIncognito;

            try {
                // The banner is created only when the remote flag is true. If the flag can't be
                // read, the catch below creates the banner anyway.
                if (RemoteConfig.getConfig().getBoolean(Constants.keyBannerAds)) {
                    initBannerAd(); // initial mopub banner ads
                }
            } catch (JSONException e) {
                e.printStackTrace();
                initBannerAd();
            }

            // Both interstitials follow the same rule as the banner: they are created when the
            // flag is true or when reading the flag throws.
            try {
                if (RemoteConfig.getConfig().getBoolean(Constants.keyInterstitialAds)) {
                    initRecommendInterstitial(); // initial mopub interstitial ads
                    initSearchInterstitial(); // initial mopub interstitial ads
                }
            } catch (JSONException e) {
                e.printStackTrace();
                initRecommendInterstitial(); // initial mopub interstitial ads
                initSearchInterstitial(); // initial mopub interstitial ads
            }

            home.setBackgroundColor(nightMode ? getResources().getColor(R.color.dark_theme) : getResources().getColor(R.color.new_theme));
            txtHome.setTextColor(nightMode ? getResources().getColor(R.color.white) : getResources().getColor(R.color.toolbar_text));
            txtBrowser.setTextColor(nightMode ? getResources().getColor(R.color.white) : getResources().getColor(R.color.toolbar_text));
            txtAppName.setTextColor(nightMode ? getResources().getColor(R.color.white) : getResources().getColor(R.color.toolbar_text));

            recommendPages = new ArrayList<>();
            // Looks up entries under the keys "1" to "6" inside the recommend-pages object and
            // keeps them in that order.
            for (int i = 1; i <= 6; i++) {
                try {
                    RecommendPage recommendPage = new RecommendPage();
                    recommendPage.setIconUrl(RemoteConfig.getConfig().getJSONObject(Constants.keyRecommendPages).getJSONObject(i + "").getString("icon_url"));
                    recommendPage.setName(RemoteConfig.getConfig().getJSONObject(Constants.keyRecommendPages).getJSONObject(i + "").getString("name"));
                    recommendPage.setUrl(RemoteConfig.getConfig().getJSONObject(Constants.keyRecommendPages).getJSONObject(i + "").getString("url"));
                    // isAds is optional and defaults to false when the entry lacks it; icon_url,
                    // name and url are required.
                    if (RemoteConfig.getConfig().getJSONObject(Constants.keyRecommendPages).getJSONObject(i + "").has("isAds")) {
                        recommendPage.setAds(RemoteConfig.getConfig().getJSONObject(Constants.keyRecommendPages).getJSONObject(i + "").getBoolean("isAds"));
                    } else recommendPage.setAds(false);

                    recommendPages.add(recommendPage);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The first entry that is missing or malformed ends the loop. For example, if
                    // key "3" fails, only pages 1 and 2 are kept, even if keys 4 to 6 are valid.
                    break;
                }
            }

            // Names are matched in lower case. A known name has its URL and icon replaced by a
            // fixed address and an icon bundled in the app's assets, while any other name keeps
            // the values from the config.
            for (int i = 0; i < recommendPages.size(); i++) {
                switch (recommendPages.get(i).getName().toLowerCase()) {
                    case "facebook":
                        recommendPages.get(i).setUrl("https://www.facebook.com/");
                        recommendPages.get(i).setIconUrl("file:///android_asset/ic_fb.png");
                        break;

                    case "google":
                        recommendPages.get(i).setUrl("https://www.google.com/");
                        recommendPages.get(i).setIconUrl("file:///android_asset/ic_google.png");
                        break;

                    case "vimeo":
                        recommendPages.get(i).setUrl("https://vimeo.com/");
                        recommendPages.get(i).setIconUrl("file:///android_asset/ic_vimeo.png");
                        break;

                    case "dailymotion":
                        recommendPages.get(i).setUrl("https://www.dailymotion.com/");
                        recommendPages.get(i).setIconUrl("file:///android_asset/ic_dailymotion.png");
                        break;

                    case "tubidy":
                        recommendPages.get(i).setUrl("https://tubidy.mobi/");
                        recommendPages.get(i).setIconUrl("file:///android_asset/ic_tubidy.png");
                        break;

                    case "instagram":
                        recommendPages.get(i).setUrl("https://www.instagram.com/");
                        recommendPages.get(i).setIconUrl("file:///android_asset/instagram.png");
                        break;

                    case "twitter":
                        recommendPages.get(i).setUrl("https://twitter.com/");
                        recommendPages.get(i).setIconUrl("file:///android_asset/ic_twitter.png");
                        break;
                }
            }

            // The column count equals the page count, so every tile sits in one row. For example,
            // four pages give a grid of four columns. An empty list falls back to 6 columns,
            // because a span of 0 can't be used.
            if (recommendPages.size() > 0)
                recyclerRecommendPage.setLayoutManager(new GridLayoutManager(getContext(), recommendPages.size()));
            else recyclerRecommendPage.setLayoutManager(new GridLayoutManager(getContext(), 6));
            recommendAdapter = new RecommendPageAdapter(recommendPages, getContext());
            recyclerRecommendPage.setAdapter(recommendAdapter);

            // Taps on tiles go to onRecommendPageSelected with the adapter position.
            recommendAdapter.setListener(this::onRecommendPageSelected);

            // Search submission is handled in onEditorAction.
            edtSearch.setOnEditorActionListener(this::onEditorAction);

        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Each ad object below is null when its remote flag was off or when its creation threw.
        super.onDestroy();
        // Either interstitial, or the banner, can be null if the remote flag was off or creation
        // threw.
        if (recommendInterstitial != null) recommendInterstitial.destroy();
        if (searchInterstitial != null) searchInterstitial.destroy();
        if (bannerView != null) bannerView.destroy();
    }

    @Override
    public void onRecommendPageSelected(int position) {
        // Interstitials are only shown once the minimum interval since the last one has passed
        if (System.currentTimeMillis() - Constants.lastInterstitialTime > Constants.interstitialInterval) {
            if (recommendInterstitial != null && recommendInterstitial.isReady()) {
                // Must be set before show(), because the page is opened later from
                // onInterstitialDismissed.
                selectedPosition = position;
                recommendInterstitial.show();
            } else {
                ((BrowserActivity) getActivity()).openUrl(recommendPages.get(position).getUrl());
            }
        } else ((BrowserActivity) getActivity()).openUrl(recommendPages.get(position).getUrl());
    }

    /**
     * Creates and starts loading the interstitial used for tile taps. Any exception is caught and
     * only printed, which leaves the field null or unloaded, and the tap handler then opens pages
     * directly.
     */
    public void initRecommendInterstitial() {
        try {
            recommendInterstitial = new MoPubInterstitial(getActivity(), AdUnitIds.interstitialAdUnitId);
            recommendInterstitial.load();
            recommendInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

                }

                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                    // Starts the throttle window, preloads the next ad, and then performs the
                    // navigation that the tap postponed.
                    Constants.lastInterstitialTime = System.currentTimeMillis();
                    recommendInterstitial.load();
                    ((BrowserActivity) getActivity()).openUrl(recommendPages.get(selectedPosition).getUrl());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of initRecommendInterstitial for the search box. Here the dismiss callback runs
     * the search instead of opening a page.
     */
    public void initSearchInterstitial() {
        try {
            searchInterstitial = new MoPubInterstitial(getActivity(), AdUnitIds.interstitialAdUnitId);
            searchInterstitial.load();
            searchInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

                }

                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                    // Same shared timestamp as the recommend interstitial, so a search ad also
                    // delays the next tile ad.
                    Constants.lastInterstitialTime = System.currentTimeMillis();
                    searchInterstitial.load();
                    ((BrowserActivity) getActivity()).search(edtSearch.getText().toString());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // banner ad mopub
    private void initBannerAd() {

        // The banner is created detached. It is added to rlAds only after an ad has loaded, so the
        // slot stays empty when loading fails.
        bannerView = new MoPubView(getContext());
        bannerView.setAdUnitId(AdUnitIds.bannerAdUnitId);
        bannerView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                try {
                    // Wrapped because the banner may already have a parent if the load callback
                    // fires again. That exception is printed and ignored.
                    rlAds.addView(bannerView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {

            }

            @Override
            public void onBannerClicked(MoPubView banner) {

            }

            @Override
            public void onBannerExpanded(MoPubView banner) {

            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {

            }
        });

        // Loading starts only after the listener is set, so onBannerLoaded can't be missed.
        bannerView.loadAd();
    }

    /**
     * Preferred way to create the fragment, because onCreateView reads isIncognito from these
     * arguments.
     */
    public static HomeFragment newInstance(boolean isIncognito) {
        HomeFragment homeFragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("isIncognito", isIncognito);
        homeFragment.setArguments(args);
        return homeFragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action is handled. The keyboard is hidden first, and then the
        // same throttle as for tile taps decides between showing an ad and searching directly.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);

            if (System.currentTimeMillis() - Constants.lastInterstitialTime > Constants.interstitialInterval) {
                if (searchInterstitial != null && searchInterstitial.isReady()) {
                    searchInterstitial.show();
                } else
                    ((BrowserActivity) getActivity()).search(edtSearch.getText().toString());
            } else {
                ((BrowserActivity) getActivity()).search(edtSearch.getText().toString());
            }

            // Returning true consumes the action. Any other action returns false so the default
            // handling still runs.
            return true;
        }

        return false;
    }
}
