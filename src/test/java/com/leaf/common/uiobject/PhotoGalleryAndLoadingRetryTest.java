package com.leaf.common.uiobject;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.common.R;
import com.leaf.common.view.MyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.leaf.app.AppRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class PhotoGalleryAndLoadingRetryTest {

    private MyActivity activity;
    private LinearLayout main;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        main = new LinearLayout(activity);
        activity.setContentView(main);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void galleryPagesThroughItsPhotosByHandAndByTimer() throws Exception {
        PhotoGalleryView gallery = new PhotoGalleryView(activity, main);
        assertEquals(View.GONE, gallery.view.getVisibility());
        gallery.setPhotosFromResource(new ArrayList<>(Arrays.asList(R.drawable.icon_save, R.drawable.icon_share, R.drawable.horizontal_3dots_white)));
        idle();
        assertEquals(View.VISIBLE, gallery.view.getVisibility());
        assertEquals(3, gallery.awesomePager.getAdapter().getCount());
        TextView bullets = gallery.view.findViewById(R.id.imgCountTV);
        assertEquals("\u25CF \u25CB \u25CB", bullets.getText().toString());

        gallery.awesomePager.setCurrentItem(2, false);
        idle();
        assertEquals("\u25CB \u25CB \u25CF", bullets.getText().toString());

        // The background task marks the resource photos ready and starts the 3 s timer, which
        // wraps from the last photo to the first.
        for (int i = 0; i < 100 && gallery.awesomePager.getCurrentItem() == 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gallery.switchPhotoDelayMs));
        }
        assertEquals(0, gallery.awesomePager.getCurrentItem());
        assertEquals("\u25CF \u25CB \u25CB", bullets.getText().toString());
    }

    @Test
    public void loadingRetryViewShowsRetryAndCallsBack() {
        LoadingRetryView lrv = new LoadingRetryView(activity, main);
        lrv.addToParent();
        idle();
        View v = main.getChildAt(0);
        assertEquals(View.VISIBLE, v.findViewById(R.id.loadingProgressBar).getVisibility());

        final int[] retried = {0};
        lrv.retry(new Runnable() {
            @Override
            public void run() {
                retried[0]++;
            }
        });
        idle();
        assertEquals(View.GONE, v.findViewById(R.id.loadingProgressBar).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.loadingRetryBtn).getVisibility());

        v.findViewById(R.id.loadingRetryBtn).performClick();
        idle();
        assertEquals(1, retried[0]);
        assertEquals(0, main.getChildCount());
    }
}
