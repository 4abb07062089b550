/*
 * Shows a PDF inside the app, either from a local path passed in the intent or from a URL that is
 * first downloaded to a local file. onCreate reads the extras, works out the local file, and loads
 * it into the PDFView at once if it already exists; otherwise it downloads it asynchronously and
 * loads it on the UI thread when the download finishes. showShareButton adds a top Share button
 * only when sharing is allowed and the file exists. If the layout cannot be inflated, the URL is
 * handed to an external app instead.
 */
package com.leaf.app.view;

import android.os.Bundle;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;

import java.io.File;

public class ViewPDFActivity extends LeafActivity {
	private File localPdfFile;
	private String pdffilepath, pdfname, pdfurl;
	private boolean allowShare = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pdfname       = getIntent().getStringExtra("pdf_name");
		pdfurl        = getIntent().getStringExtra("pdf_url");
		// A missing extra gives false, which replaces the field's initial true.
		allowShare    = getIntent().getBooleanExtra("allow_share", false);
		pdffilepath   = getIntent().getStringExtra("pdf_filepath");

		try {
			setContentView(R.layout.layout_view_pdf);
		} catch (Exception ex) {  // if the layout can't be set up, open the url with an external app instead
			finish();
			F.openExternalURL( ctx, pdfurl );
			return;
		}
		
		__setSideMenuAndBackBtn(false, false);
		__setupWindowTitle(pdfname);

		findViewById(R.id.pdfView).setVisibility(View.VISIBLE);
		PDFView pdfView = (PDFView)findViewById(R.id.pdfView);

		// --- Prepare local file path ---
		if (pdffilepath != null) {
			localPdfFile = new File(pdffilepath);
		} else{   //path url
			// A shareable copy goes under F.SHAREDFILE_FOLDER_PATH, while a non-shareable one goes
			// in the app cache with an "sf-" prefix, so the same URL can end up in two different
			// places.
			if( allowShare ) localPdfFile = new File(F.SHAREDFILE_FOLDER_PATH, F.getFilenameFromPath(pdfurl));
			else                  localPdfFile = new File(ctx.getCacheDir(), "sf-" + F.getFilenameFromPath(pdfurl));			
		}
		
		// An existing file is reused without any network call, so a copy left by an earlier
		// download opens immediately.
		if (localPdfFile.exists()) {
			pdfView.fromFile(localPdfFile).enableSwipe(true).swipeHorizontal(false).scrollHandle(new DefaultScrollHandle(ctx)).load();
			showShareButton();
			
		}else {
			F.toast( ctx, R.string.pleasewait );
			__showLoadingIndicator(false);
			LeafHttp.downloadFileAsync(ctx, pdfurl, localPdfFile, null,
			    new Runnable(){
				    @Override
				    public void run() {
					    // The activity context may have been cleared by the time the download
					    // ends, and then nothing is touched.
					    if (ctx == null) return;
					    __hideLoadingIndicator();
					    runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
							    // A download that reports success but leaves no file is treated
							    // like a failure: an error toast, then the activity closes.
							    if (localPdfFile.exists()) {
								    pdfView
									    .fromFile(localPdfFile)
									    .enableSwipe(true)
									    .swipeHorizontal(false)
									    .scrollHandle(new DefaultScrollHandle(ctx))
									    .load();
								    showShareButton();
							    } else {
								    F.toast(ctx, R.string.error);
								    finish();
							    }
						    }
					    });
				    }
			    },	new Runnable(){
				    @Override
				    public void run() {
					    if (ctx == null) return;
					    __hideLoadingIndicator();
					    F.toast( ctx, R.string.error );
					    finish();
				    }
			});
		}
		
	}
	@Override
	protected void setupPage() { // nothing to set up
	}
	
	public void showShareButton() {
		if(!allowShare) return;
		// This is also called when a cached file is loaded, so the button appears on both paths.
		if( localPdfFile!=null && localPdfFile.exists() ) 
			__setupTopTextButton(1, getString(R.string.share), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					F.shareFile(ctx, localPdfFile.getAbsolutePath(), "application/pdf");
				}
			});
	}
	
}
