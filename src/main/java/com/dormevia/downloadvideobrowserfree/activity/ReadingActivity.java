/*
 * Fetches and parses the page with Jsoup on a new thread, because network work is not allowed on
 * the main thread, then posts the title and body text back with runOnUiThread. On any exception
 * the body shows the load-failed string instead. ButterKnife fills both TextViews before the
 * thread starts, so the posted updates find them set.
 */
package com.dormevia.downloadvideobrowserfree.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dormevia.downloadvideobrowserfree.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Reading view of a page: its title and its text, loaded off the main thread from the "url"
 * extra.
 */
public class ReadingActivity extends AppCompatActivity {

    @BindView(R.id.read_title)
    public TextView mTitle;

    @BindView(R.id.read_body)
    public TextView mBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading);
        ButterKnife.bind(this);
        final String url = getIntent().getStringExtra("url");
        new Thread(() -> {
            try {
                Document document = Jsoup.connect(url).get();
                runOnUiThread(() -> {
                    mTitle.setText(document.title());
                    // A document with no body shows empty text instead of throwing.
                    mBody.setText(document.body() == null ? "" : document.body().text());
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> mBody.setText(getString(R.string.page_load_failed)));
            }
        }).start();
    }
}
