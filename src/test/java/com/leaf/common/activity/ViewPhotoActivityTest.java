package com.leaf.common.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.leaf.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.leaf.app.AppRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class ViewPhotoActivityTest {

    private static File photo(String name, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) img.setRGB(x, y, rgb);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(img, "png", f);
        return f;
    }

    /**
     * Width of the bitmap on the page once its photo, not the placeholder, is shown.
     */
    private static int loadedWidth(View page) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable d = ((ImageView) page).getDrawable();
            if (d != null && d.getIntrinsicWidth() == 40) return 40;
            Thread.sleep(20);
        }
        return -1;
    }

    @Test
    public void showsLocalPhotosAndPagesBetweenThem() throws Exception {
        File first = photo("p1.png", 0xCC0000), second = photo("p2.png", 0x0000CC);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPhotoActivity.class)
                .putExtra("theurl", "")
                .putExtra("cacheFile", first.getAbsolutePath() + "," + second.getAbsolutePath())
                .putExtra("caption", "Lobby");
        ViewPhotoActivity activity = Robolectric.buildActivity(ViewPhotoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        View page0 = pager.findViewWithTag("0");
        assertEquals(40, loadedWidth(page0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sharebtn).getVisibility());
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.currentNumTextView)).getText().toString());
        assertEquals("Lobby", ((TextView) activity.findViewById(R.id.captionTV)).getText().toString());

        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page1 = pager.findViewWithTag("1");
        assertEquals(40, loadedWidth(page1));
        assertEquals("2/2", ((TextView) activity.findViewById(R.id.currentNumTextView)).getText().toString());
    }
}
