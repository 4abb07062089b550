/*
 * Shows a placeholder inside a parent view, in one of three states: a progress spinner, a message,
 * or a retry button. The view is inflated lazily by toView and tagged so that addToParent can find
 * and replace an earlier copy. Each public state change returns early while the owning Activity is
 * finishing and otherwise runs its work on the UI thread, so callers may use any thread. remove()
 * detaches the view and clears the context and parent, after which every later call does nothing.
 */
package com.leaf.common.uiobject;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leaf.common.R;

public class LoadingRetryView {
	private static final String TAG = "LoadingRetryView";
	private Context ctx;
	private ViewGroup parent;
	/**
	 * Created lazily by toView and cleared by remove.
	 */
	private View v = null;
	public LoadingRetryView(Context _ctx, ViewGroup _parent) {
		ctx = _ctx;
		parent = _parent;
	}
	/**
	 * Returns the cached view or inflates one that starts in the spinner state.
	 */
	public View toView() {
		if(v!=null) return v;
		v = LayoutInflater.from(ctx).inflate(R.layout.infl_loading_retry, parent, false);
		v.findViewById(R.id.loadingRetryBtn).setVisibility(View.GONE);
		v.findViewById(R.id.loadingProgressBar).setVisibility(View.VISIBLE);
		v.findViewById(R.id.loadingTextview).setVisibility(View.GONE);
		v.setTag(TAG);
		return v;
	}
	private void runOnUiThread(final Runnable task) {
		// Checked again on the UI thread, as remove() may have run since this was posted.
		Runnable r = new Runnable() {
			public void run() {
				if(ctx!=null) task.run();
			}
		};
		// With no context nothing is posted; a non-Activity context posts through the view's own
		// handler, which is why the view is created first.
		if(ctx!=null) {
			if(ctx instanceof Activity && ((Activity)ctx).isFinishing()) {
				return;
			}
			if(ctx instanceof Activity) {
				((Activity)ctx).runOnUiThread(r);
			}else {
				toView();
				v.post(r);
			}
		}
	}
	public void addToParent() {
		addToParent(-1);
	}
	/**
	 * An index of -1 appends; otherwise the view goes in at that position. The old tagged view is
	 * removed first, which also detaches this view when it is already added, so repeated calls do
	 * not add it twice.
	 */
	public void addToParent(final int index) {
		if(ctx!=null) {
			if(ctx instanceof Activity) {
				if(((Activity)ctx).isFinishing()) {
					return;
				}
			}
		}
		runOnUiThread(new Runnable() {
			public void run() {
				toView();
				View view = parent.findViewWithTag(TAG);
				if(view!=null) parent.removeView(view);
				if(index==-1) {
					parent.addView(v);
				}else {
					parent.addView(v, index);
				}
			}
		});
	}
	
	public void loading() {
		if(ctx!=null) {
			if(ctx instanceof Activity) {
				if(((Activity)ctx).isFinishing()) {
					return;
				}
			}
		}
		runOnUiThread(new Runnable() {
			public void run() {
				toView();
				v.setVisibility(View.VISIBLE);
				v.findViewById(R.id.loadingRetryBtn).setVisibility(View.GONE);
				v.findViewById(R.id.loadingProgressBar).setVisibility(View.VISIBLE);
				v.findViewById(R.id.loadingTextview).setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Resolves a string resource and shows it through text(String).
	 */
	public void text(int id) {
		text(ctx.getString(id));
	}
	
	public void text(final String str) {
		if(ctx!=null) {
			if(ctx instanceof Activity) {
				if(((Activity)ctx).isFinishing()) {
					return;
				}
			}
		}
		runOnUiThread(new Runnable() {
			public void run() {
				toView();
				v.setVisibility(View.VISIBLE);
				v.findViewById(R.id.loadingRetryBtn).setVisibility(View.GONE);
				v.findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);
				TextView tv = (TextView)v.findViewById(R.id.loadingTextview);
				tv.setVisibility(View.VISIBLE);
				tv.setText(str);
			}
		});
	}

	public void hide() {
		if(ctx!=null) {
			if(ctx instanceof Activity) {
				if(((Activity)ctx).isFinishing()) {
					return;
				}
			}
		}
		runOnUiThread(new Runnable() {
			public void run() {
				toView();
				v.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * After the view is removed, the context and parent are cleared, so runOnUiThread ignores all
	 * later calls.
	 */
	public void remove() {
		if(ctx!=null) {
			if(ctx instanceof Activity) {
				if(((Activity)ctx).isFinishing()) {
					return;
				}
			}
		}
		runOnUiThread(new Runnable() {
			public void run() {
				toView();
				if(parent!=null) parent.removeView(v);
				v = null;
				ctx = null;
				parent = null;
			}
		});
	}
	
	public void retry(Runnable retry_run) {
		retry(true, retry_run);
	}
	
	/**
	 * On click the placeholder is either removed for good or only hidden so it can be reused, and
	 * then retry_run runs on the UI thread.
	 */
	public void retry(final boolean remove, final Runnable retry_run) {
		if(ctx!=null) {
			if(ctx instanceof Activity) {
				if(((Activity)ctx).isFinishing()) {
					return;
				}
			}
		}
		runOnUiThread(new Runnable() {
			public void run() {
				toView();
				v.setVisibility(View.VISIBLE);
				v.findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);
				v.findViewById(R.id.loadingTextview).setVisibility(View.GONE);
				v.findViewById(R.id.loadingRetryBtn).setVisibility(View.VISIBLE);
				v.findViewById(R.id.loadingRetryBtn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(remove) {
							LoadingRetryView.this.remove();
						}else {
							LoadingRetryView.this.hide();
						}
						if(retry_run!=null) retry_run.run();
					}
				});
			}
		});
	}
}
