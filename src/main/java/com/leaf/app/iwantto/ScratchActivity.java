/*
 * Fills the screen with a scratch surface on a guest background and logs each coverage percentage
 * it reports.
 */
package com.leaf.app.iwantto;

import android.app.Activity;
import android.os.Bundle;

import com.leaf.app.util.F;
import com.leaf.app.view.ScratchView;
import com.leaf.appsdk.R;

public class ScratchActivity extends Activity {

    ScratchView dv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dv = new ScratchView(this);
        dv.setBackgroundResource(R.drawable.guest_background);
        // The percentage is only logged; nothing else reacts to it.
        dv.setOnPercentageChangeListener(new ScratchView.OnPercentageChangeListener() {
            @Override
            public void newPercentage(float per) {
                F.log("new percentage=" + per);
            }
        });
        setContentView(dv);
    }


}
