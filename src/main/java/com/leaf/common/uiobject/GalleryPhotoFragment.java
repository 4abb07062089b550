/*
 * Shows one photo in a MyImageView, for use as a gallery page. newInstance packs the photo source
 * into the fragment arguments, onCreate reads them back into fields, and onActivityCreated
 * configures the image view from them. The image comes from a local file, a cache entry, or a
 * numeric resource id, tried in that order. A click either goes to the supplied listener with the
 * page index or opens a photo viewer for an existing local file. Later resumes regenerate a
 * missing image, and onDestroy releases the bitmap.
 */
package com.leaf.common.uiobject;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.R;
import com.leaf.common.view.MyImageView;

import java.io.File;
import java.lang.ref.WeakReference;

public class GalleryPhotoFragment extends Fragment {
	/**
	 * Argument keys shared by newInstance and onCreate.
	 */
	private static final String IMAGE_URL = "theurl";
	private static final String IMAGE_CACHEPREFIX = "cacheprefix";
	private static final String IMAGE_FOLDERPATH = "folderpath";
	private static final String IMAGE_FILEPATH = "filepath";
	private static final String IMAGE_SCALETYPE = "scaletype";
	private static final String IMAGE_SAMPLEADD = "sampleadd";

    private WeakReference<MyImageView> mImageViewRef;
    public PhotoGalleryView.PhotoGalleryViewOnPhotoClick onPhotoClickListener;
	private String photoUrl;
	private String cachePrefix;
	private String folderPath;
	private String filePath;
	/**
	 * -1 means no sample setting was given, so onActivityCreated chooses one by API level.
	 */
	private int sampleAdd = -1;
	/**
	 * Null leaves the layout's own scale type in place.
	 */
	private ImageView.ScaleType scaleType = null;
	private int index;
	
	public static Fragment newInstance(int index, String imageUrl, String cachePrefix, String folderPath, String filePath, PhotoGalleryView.PhotoGalleryViewOnPhotoClick onPhotoClickListener) {
		// Passes no scale type and -1, so both use their defaults.
		return newInstance(index, imageUrl, cachePrefix, folderPath, filePath, onPhotoClickListener, null, -1);
	}
	public static Fragment newInstance(int index, String imageUrl, String cachePrefix, String folderPath, String filePath, PhotoGalleryView.PhotoGalleryViewOnPhotoClick onPhotoClickListener, ImageView.ScaleType scaleType, int sampleAdd) {
		final GalleryPhotoFragment f = new GalleryPhotoFragment();
		final Bundle args = new Bundle();
		args.putString(IMAGE_URL, imageUrl);
		args.putString(IMAGE_CACHEPREFIX, cachePrefix);
		args.putString(IMAGE_FOLDERPATH, folderPath);
		args.putString(IMAGE_FILEPATH, filePath);
		// Stored as the enum's string form; onCreate maps back only CENTER_INSIDE, and any other
		// value leaves scaleType null.
		args.putString(IMAGE_SCALETYPE, scaleType!=null ? scaleType.toString() : null);
		args.putInt(IMAGE_SAMPLEADD, sampleAdd);
		f.setArguments(args);
		f.onPhotoClickListener = onPhotoClickListener;
		f.index = index;
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments each string falls back to "".
		photoUrl = getArguments() != null ? getArguments().getString(IMAGE_URL) : "";
		cachePrefix = getArguments() != null ? getArguments().getString(IMAGE_CACHEPREFIX) : "";
		folderPath = getArguments() != null ? getArguments().getString(IMAGE_FOLDERPATH) : "";
		filePath = getArguments() != null ? getArguments().getString(IMAGE_FILEPATH) : "";
		String scaletypestr = getArguments() != null ? getArguments().getString(IMAGE_SCALETYPE) : "";
		if(scaletypestr!=null && scaletypestr.length()>0) {
			if(scaletypestr.equals(ImageView.ScaleType.CENTER_INSIDE.toString())) {
				scaleType = ImageView.ScaleType.CENTER_INSIDE;
			}
		}
		// newInstance always stores this key, so the 0 returned for a missing key only arises when
		// arguments were set elsewhere.
		sampleAdd = getArguments() != null ? getArguments().getInt(IMAGE_SAMPLEADD) : -1;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.infl_full_imageview, container, false);
        // Only a weak reference to the image view is kept; the view itself belongs to the inflated
        // layout.
        mImageViewRef = new WeakReference<MyImageView>((MyImageView) v.findViewById(R.id.image_view));
        return v;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Nothing is configured when the view was never created or no URL was given.
        if(this.mImageViewRef==null || this.photoUrl==null) return;
        mImageViewRef.get().setTag(photoUrl);
        // Defaults to 0, or 2 below Honeycomb, and any non-negative argument overrides both, e.g.
        // an argument of 1 gives 1 on every API level.
        int sampleadd = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	sampleadd = 2;
        }
        if(this.sampleAdd >= 0){
        	sampleadd = this.sampleAdd;
        }
        // Images are bounded by the screen width and 240 dp of height.
        int maxheight_dp = 240;
        int maxheightpx = LeafUI.convertDpToPx(getActivity(), maxheight_dp);
        int maxwidth = LeafUI.getScreenWidth(getActivity());
        mImageViewRef.get().sampleAdd = sampleadd;
        mImageViewRef.get().runAsync = false;
        if(this.scaleType != null) {
        	mImageViewRef.get().setScaleType(this.scaleType);
        }
        // A folder path selects the local source, preferring an explicit file path over the folder
        // plus the file name from the URL. Otherwise a cache prefix selects the cache. Otherwise
        // the URL is read as a resource number and shown only if above 0, so anything else shows
        // nothing.
        if(folderPath != null) {
        	mImageViewRef.get().setupUrlPhoto_LocalOnly(photoUrl, 0, (filePath != null) ? new File(filePath) : new File(folderPath, LeafUtility.getFilenameFromPath(photoUrl)), maxwidth, maxheightpx);
        }else if(cachePrefix != null) {
        	mImageViewRef.get().setupUrlPhoto_CacheOnly(photoUrl, 0, cachePrefix, maxwidth, maxheightpx);
        }else {
        	int photonumber = LeafUtility.parseIntOrZero(photoUrl);
        	if(photonumber > 0) {
            	mImageViewRef.get().setupResourcePhoto(photonumber, maxwidth, maxheightpx);
        	}
        }
        mImageViewRef.get().isShowingImage = false;
        // The lookup here checks cache prefix, then file path, then folder path, a different order
        // from the loading above; the viewer opens only when that file exists.
        mImageViewRef.get().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(onPhotoClickListener!=null) {
					onPhotoClickListener.onPhotoClick(index, photoUrl);
				}else {
					final String cachefilename = LeafUtility.getFilenameFromPath(photoUrl);
					final File cachefile = (cachePrefix != null) ? new File(getActivity().getCacheDir(), cachePrefix + cachefilename) : ((filePath != null) ? new File(filePath) : ((folderPath != null) ? new File(folderPath, cachefilename) : null));
					if(cachefile != null) {
						if(cachefile.exists()) {
							LeafUtility.openViewPhotoActivity_WebPhoto(getActivity(), photoUrl, cachefile);
						}
					}
				}
			}
		});
    }

    /**
     * The first resume follows the setup in onActivityCreated, so only later resumes ask the view
     * to regenerate a missing image.
     */
    int resumecount = 0;
	public void onResume() {
     	if(++resumecount > 1) {
        	mImageViewRef.get().regenerateIfNoImage();
     	}
		super.onResume();
	}
	
	/**
	 * Releases drawing resources: detaches the background callback, recycles the bitmap when the
	 * drawable is a BitmapDrawable, and clears the image; exceptions from either step are ignored.
	 */
	public void onDestroy(){
		super.onDestroy();
		if(mImageViewRef==null || mImageViewRef.get()==null) return;
		mImageViewRef.get().isShowingImage = false;
		if(mImageViewRef.get().getBackground() != null){
			mImageViewRef.get().getBackground().setCallback(null); 
		}
		try {
			((BitmapDrawable)mImageViewRef.get().getDrawable()).getBitmap().recycle();
		}catch(Exception e) {
			
		}
		try {
			mImageViewRef.get().setImageDrawable(null);
		}catch(Exception e) {
			
		}
	}
}
