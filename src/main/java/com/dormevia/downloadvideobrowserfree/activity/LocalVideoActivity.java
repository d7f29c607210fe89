/*
 * Plays a local video file in a VideoView with a MediaController for pausing and seeking, starting
 * as soon as onCreate runs; the path is read once from the launching intent and is not checked
 * before use.
 */
package com.dormevia.downloadvideobrowserfree.activity;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.dormevia.downloadvideobrowserfree.R;

/**
 * Plays the downloaded file at the "video_path" extra.
 */
public class LocalVideoActivity extends AppCompatActivity {

    public VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video);
        videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("video_path"));
        videoView.start();
    }
}
