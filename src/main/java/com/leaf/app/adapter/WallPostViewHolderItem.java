/*
 * Holds references to the child views of one inflated wall post row. They are looked up by id once
 * per inflation, and the adapter keeps the holder in the row's tag, so reused rows skip
 * findViewById.
 */
package com.leaf.app.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;

/**
 * Public fields are set once by the constructor and then read and changed by the adapter on every
 * bind.
 */
public class WallPostViewHolderItem {
    public RelativeLayout mainRL;
    public LinearLayout replywrapLL, replyLL;
    public TextView nametv, datetv, msgtv, seemoretv, likecnttv, replytv;
    public ImageView likecntimg;
    public MyImageView userimg, optionimg;
    public AsymmetricGridView wallImageGridView;
    public ImageButton likebtn;
    public RelativeLayout wallModerationRL;
    public Button approvebtn, rejectbtn;
    
    /**
     * Each cast must match the widget type in the layout. A view missing from the layout leaves
     * its field null.
     */
    public WallPostViewHolderItem(View v) {
        mainRL = (RelativeLayout)v.findViewById(R.id.mainRL);
        replywrapLL = (LinearLayout)v.findViewById(R.id.replywrapLL);

        replyLL = (LinearLayout)v.findViewById(R.id.replyLL);
        nametv = (TextView)v.findViewById(R.id.nametv);
        datetv = (TextView)v.findViewById(R.id.datetv);
        msgtv = (TextView)v.findViewById(R.id.msgtv);
        seemoretv = (TextView)v.findViewById(R.id.seemoretv);
        likecnttv = (TextView)v.findViewById(R.id.likecnttv);
        likecntimg = (ImageView)v.findViewById(R.id.likecntimg);
        replytv = (TextView)v.findViewById(R.id.replytv);
        userimg = (MyImageView)v.findViewById(R.id.userimg);
        optionimg = (MyImageView)v.findViewById(R.id.optionimg);
        wallImageGridView = (AsymmetricGridView)v.findViewById(R.id.wallImageGridView);
        likebtn = (ImageButton)v.findViewById(R.id.likebtn);
        wallModerationRL = (RelativeLayout)v.findViewById(R.id.wallModerationRL);
        approvebtn = (Button)v.findViewById(R.id.approvebtn);
        rejectbtn = (Button)v.findViewById(R.id.rejectbtn);        
    }
}
