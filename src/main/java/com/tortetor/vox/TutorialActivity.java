/*
 * Walks the user through a fixed six-page tutorial, with one activity instance per page. Each
 * instance reads its page number from the "page" intent extra. It fills the title, description and
 * button text through TorteTor.getLocalizedString and shows either a still image or a looping
 * video. onClick starts a fresh instance for the next page with animations suppressed and finishes
 * the current one. Past the last page it instead records "hasShownTutorial", so later launches
 * close at once.
 */
package com.tortetor.vox;

import app.resources.ids.ColorRes;
import commonres.DrawableIds;

import voxres.DrawableRes;
import voxres.LayoutIds;
import voxres.ResourceIds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tortetor.utils.TorteTor;
import com.tortetor.utils.PermissionUtils;

public class TutorialActivity extends Activity {

    /**
     * Immutable description of one page. title, descriptionKey and buttonLabel are all passed to
     * TorteTor.getLocalizedString, and the resource type of mediaRes decides between image and
     * video in onCreate.
     */
    private static class TutorialPage {

        public TutorialPage(String title, String descriptionKey, String buttonLabel, int mediaRes) {
            this.title = title;
            this.descriptionKey = descriptionKey;
            this.buttonLabel = buttonLabel;
            this.mediaRes = mediaRes;
        }

        final String title;
        final String descriptionKey;
        final String buttonLabel;
        final int mediaRes;
    }

    /**
     * Array order is page order, because the "page" extra indexes this array. Valid pages are
     * therefore 0 to 5, and onCreate keys the fade-in on index 0 and the permission request on
     * index 5.
     */
    public static final TutorialPage[] pages =
    {
        new TutorialPage("TorteTor VOX", "GhostTubeVoxTutotial1Description", "Next", DrawableRes.hauntd),
        new TutorialPage("How it works?", "GhostTubeVoxTutotial2Description", "Next", DrawableRes.hauntd),
        new TutorialPage("How is it used?", "GhostTubeVoxTutorial3Description", "Next", DrawableRes.hauntd),
        new TutorialPage("Debunking your evidence", "DebunkTipOriginal", "Next", DrawableRes.hauntd),
        new TutorialPage("You're nearly ready", "PermissionDescription", "Next", DrawableIds.video_recorder),
        new TutorialPage("YoureReadySLS", "VoxFinishTutorialDescription", "Next", DrawableIds.your_team_materials),
    };

    /**
     * Callback for TorteTor.performCheckIn; finishing the tutorial needs no follow-up once the
     * check-in completes.
     */
    static private void doNothing()
    {}

    /**
     * Runs once the VideoView has loaded its source. Looping plus seekTo(0) makes the clip start
     * from the beginning and repeat for as long as the page is shown.
     */
    private void onVideoPrepared(VideoView vv, MediaPlayer mp) {
        mp.setLooping(true);
        vv.seekTo(0);
        vv.start();

        reverbPlayer = new ReverbPlayer();

        reverbPlayer.setRoomSize(0.5f);
        reverbPlayer.setDelayRatio(0.5f);
        reverbPlayer.setAuxSendLevel(1f);

        mp.setVolume(1.0f, 1.0f);
    }

    /**
     * Advances one page. Example: on page 5, nextPage is 6, which equals pages.length, so the
     * tutorial ends; on page 2 a new instance is started with extra 3.
     */
    public void onClick(View v)
    {
        int nextPage = pageIndex + 1;
        if (nextPage >= pages.length)
        {
            TorteTor.performCheckIn(true, false, TutorialActivity::doNothing);

            // Persists the flag that onCreate checks, so the tutorial is not shown on later
            // launches.
            TorteTor.saveBoolean("hasShownTutorial", true);
            finish();
        }
        else {
            // Each page gets a new instance. NO_ANIMATION on the intent and
            // overridePendingTransition(0, 0) here and in onCreate keep the switch from visibly
            // animating.
            Intent myIntent = new Intent(this, TutorialActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            myIntent.putExtra("page", nextPage);
            startActivity(myIntent);
            overridePendingTransition(0, 0);
            finish();
       }
    }

    ReverbPlayer reverbPlayer = null;
    Sensor magneticSensor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_tutorial);

        overridePendingTransition(0,0);

        // Hide the navigation bar
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // API 30+ hides the navigation bar through WindowInsetsController and lets it reappear
            // briefly on a swipe. Older versions get the same effect from the system UI flags with
            // sticky immersive mode.
            getWindow().setDecorFitsSystemWindows(false);
            if (getWindow().getInsetsController() != null) {
                getWindow().getInsetsController().setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                getWindow().getInsetsController().hide(WindowInsets.Type.navigationBars());
            }
        } else {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        // The tutorial was already completed. finish() only schedules the close, so the rest of
        // onCreate still runs for this instance.
        if (TorteTor.getBoolean("hasShownTutorial", false))
        {
            finish();
        }

        getWindow().setNavigationBarColor(getColor(ColorRes.backgroundColor));

        // Precondition: the extra must lie in 0..pages.length-1. The first launch passes none and
        // starts at 0.
        pageIndex = getIntent().getIntExtra("page", 0);

        TextView description = findViewById(ResourceIds.tutorialDescription);
        description.setText(TorteTor.getLocalizedString(this, pages[pageIndex].descriptionKey));

        TextView title = findViewById(ResourceIds.tutorialTitle);
        title.setText(TorteTor.getLocalizedString(this, pages[pageIndex].title));

        TextView nextButton = findViewById(ResourceIds.nextLabel);
        nextButton.setText(TorteTor.getLocalizedString(this, pages[pageIndex].buttonLabel));

        // The resource type name chooses the media kind. A "drawable" is shown in the ImageView
        // and the VideoView is hidden; any other type is played as video from an android.resource
        // URI built from the package name and the numeric id.
        if (getResources().getResourceTypeName(pages[pageIndex].mediaRes).equals("drawable"))
        {
            (findViewById(ResourceIds.videoPlayer)).setVisibility(View.GONE);
            (findViewById(ResourceIds.imagePlayer)).setVisibility(View.VISIBLE);
            ImageView imageView = findViewById(ResourceIds.imagePlayer);
            imageView.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(this, pages[pageIndex].mediaRes));
        }
        else {
            (findViewById(ResourceIds.imagePlayer)).setVisibility(View.GONE);
            VideoView videoView = findViewById(ResourceIds.videoPlayer);
            videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + pages[pageIndex].mediaRes));
            videoView.setOnPreparedListener(mp -> onVideoPrepared(videoView, mp));
        }

        // First page only: title, description and next label start transparent and fade to opaque
        // together over 300 ms after an 800 ms delay.
        if (pageIndex == 0)
        {
            View titleView = (findViewById(ResourceIds.tutorialTitle));
            View descriptionView = (findViewById(ResourceIds.tutorialDescription));
            View nextLabel = (findViewById(ResourceIds.nextLabel));

            titleView.setAlpha(0f);
            titleView.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .setStartDelay(800)
                    .start();

            descriptionView.setAlpha(0f);
            descriptionView.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .setStartDelay(800)
                    .start();

            nextLabel.setAlpha(0f);
            nextLabel.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .setStartDelay(800)
                    .start();

        }

        // Index 5 is the final page, so the permission request happens while its text is shown,
        // before onClick ends the tutorial.
        if (pageIndex == 5)
        {
            PermissionUtils.requestMissingPermissions(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Looked up on every resume. It falls back to the uncalibrated magnetic field sensor when
        // no calibrated one is reported, and stays null if neither exists.
        SensorManager mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

        magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magneticSensor == null) {
            magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    int pageIndex = 0;
}
