/*
 * ListView without dividers. It runs a callback as scrolling nears the end and manages a footer
 * LoadingRetryView that can show loading, retry or text states. prepareFooter must be called
 * first, because the footer methods do nothing while the footer is null.
 */
package com.leaf.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.leaf.common.R;
import com.leaf.common.uiobject.LoadingRetryView;

public class MyListView extends ListView implements AbsListView.OnScrollListener{
	private Context ctx;
    private int lastNthItem;
    private Runnable almostScrolledBottomRunnable;
    private LoadingRetryView pbi;

    public MyListView(Context ctx){
        super(ctx);
        this.ctx = ctx;
        this.setDivider(null);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.ctx = context;
        this.setDivider(null);
    }
    
    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;
        this.setDivider(null);
    }

    public void setAlmostScrolledBottomRunnable(int last_nth_item_to_call_runnable, Runnable runnable){
        lastNthItem = last_nth_item_to_call_runnable;
        // Uses this view as its own scroll listener, replacing any other listener. A null runnable
        // removes the listener.
        setOnScrollListener(runnable == null ? null : this);
        almostScrolledBottomRunnable = runnable;
    }

    public void prepareFooter() {
        // prepare init the loading bar that will show up at the bottom
        if(pbi==null){
            // ctx must be an Activity, otherwise this cast throws.
            pbi = new LoadingRetryView((Activity) ctx, null);
        }

        addFooterView(pbi.toView());
        // Added hidden, so the footer only appears once a loading, retry or text state is
        // requested.
        pbi.toView().setVisibility(GONE);
    }

    public void showLoadingFooter(boolean show) {
        if(pbi==null) return;

        if(show){
            pbi.loading();
        } else {
            pbi.hide();
        }
    }

    public void showRetryFooter(Runnable runnerToRetry) {
        if(pbi==null) return;

        pbi.retry(false, runnerToRetry);
    }

    public void deleteFooter(){
        if(pbi!=null){
            // Posted so the removal runs on the UI thread after the current layout work.
            post(new Runnable() {
                @Override
                public void run() {
                    removeFooterView(pbi.toView());
                }
            });
        }
    }

    public void showNoneAtTheMomentFooter(boolean show){
        showTextFooter(show, ctx.getString(R.string.none_at_the_moment));
    }

    public void showTextFooter(boolean show, String text) {
        if(pbi==null) return;

        if(show){
            pbi.text(text);
        } else {
            pbi.hide();
        }
    }



	@Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(almostScrolledBottomRunnable!=null){
            // Fires while first + 1 + visible > total - lastNth. For example, with total 50,
            // lastNth 5 and visible 10, that means first + 11 > 45, so first is at least 35. It
            // runs on every scroll callback in that range, so the runnable must ignore repeat
            // calls itself.
            if(totalItemCount>0 && firstVisibleItem + 1 + visibleItemCount > (totalItemCount - lastNthItem)){
                almostScrolledBottomRunnable.run();
            }
        }
        
    }

    @Override
    public void onScrollStateChanged(AbsListView list, int scrollState) {

    }

}
