// Stand-in for Google Maps (com.google.android.gms.maps): a map with no tiles. It keeps the markers, the camera
// (Web Mercator projection, zoom 2 to 21, bearing and tilt kept but not drawn) and the listeners, and shows them on a
// plain View: a dot per visible marker, the info window (the adapter's view drawn as an image, as the real map does),
// the my-location dot and button. A tap hits the my-location button, then the shown info window (info window click),
// then a marker (marker click; unless the listener takes it, the marker's info window opens and the camera goes to
// it), else the map (map click, the info window closes). The my-location layer follows the device's location
// providers and needs a location permission.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Positions map to pixels through Web Mercator world coordinates, scaled by tileSize() times
 * 2^zoom and centred on the camera target, and drawing and tap hit-testing both use that
 * projection. Unlike Google Maps, the camera moves only through code and taps, never through
 * dragging or pinching.
 */
public class GoogleMap {
	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final Context context;
	final View view;
	private final float density;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings(this);
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private CancelableCallback animation;
	private Runnable animationEnd;
	private Marker infoMarker;
	private Bitmap infoImage;
	private boolean myLocationEnabled;
	private Location myLocation;
	private OnMyLocationChangeListener myLocationChangeListener;
	private OnMyLocationButtonClickListener myLocationButtonClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			redraw();
			if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
		}
	};

	private final Marker.Owner owner = new Marker.Owner() {
		public void changed(Marker marker) {
			if (marker == infoMarker && !marker.isVisible()) hideInfoWindow();
			redraw();
		}

		public void remove(Marker marker) {
			markers.remove(marker);
			if (marker == infoMarker) hideInfoWindow();
			redraw();
		}

		public void showInfoWindow(Marker marker) {
			if (markers.contains(marker) && marker.isVisible()) openInfoWindow(marker);
		}

		public boolean isInfoWindowShown(Marker marker) {
			return marker == infoMarker;
		}
	};

	GoogleMap(Context context) {
		this.context = context;
		density = context.getResources().getDisplayMetrics().density;
		view = new View(context) {
			private float downX, downY;

			@Override
			protected void onDraw(Canvas canvas) {
				draw(canvas);
			}

			@Override
			public boolean onTouchEvent(MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					downX = e.getX();
					downY = e.getY();
				} else if (e.getAction() == MotionEvent.ACTION_UP
						&& Math.hypot(e.getX() - downX, e.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					tap(e.getX(), e.getY());
				}
				return true;
			}
		};
		view.setBackgroundColor(Color.rgb(0xe8, 0xe4, 0xd8));
	}

	// ---- projection: world coordinates in [0, 1) at scale 1, in pixels at scale tileSize() * 2^zoom

	int width() {
		return view.getWidth();
	}

	int height() {
		return view.getHeight();
	}

	double tileSize() {
		return 256 * density;
	}

	CameraPosition camera() {
		return camera;
	}

	double[] world(LatLng p, double scale) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
		return new double[]{(p.longitude + 180) / 360 * scale, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale};
	}

	LatLng fromWorld(double x, double y, double scale) {
		double n = Math.PI - 2 * Math.PI * y / scale;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / scale * 360 - 180);
	}

	private double scale() {
		return tileSize() * Math.pow(2, camera.zoom);
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	float[] toScreen(LatLng p) {
		double s = scale();
		double[] c = world(camera.target, s), w = world(p, s);
		return new float[]{(float) (w[0] - c[0] + width() / 2.0), (float) (w[1] - c[1] + height() / 2.0)};
	}

	private LatLng fromScreen(float x, float y) {
		double s = scale();
		double[] c = world(camera.target, s);
		return fromWorld(c[0] + x - width() / 2.0, c[1] + y - height() / 2.0, s);
	}

	void redraw() {
		view.postInvalidate();
	}

	// ---- markers and info windows

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(owner, options);
		markers.add(m);
		redraw();
		return m;
	}

	public void clear() {
		markers.clear();
		hideInfoWindow();
		redraw();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** The adapter's window, else its contents in a plain frame, else the title and snippet; none without a title. */
	private void openInfoWindow(Marker m) {
		View v = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(m);
		if (v == null) {
			View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(m);
			if (contents == null) {
				if (m.getTitle() == null || m.getTitle().length() == 0) return;
				LinearLayout text = new LinearLayout(context);
				text.setOrientation(LinearLayout.VERTICAL);
				TextView title = new TextView(context);
				title.setText(m.getTitle());
				title.setTypeface(Typeface.DEFAULT_BOLD);
				text.addView(title);
				if (m.getSnippet() != null && m.getSnippet().length() > 0) {
					TextView snippet = new TextView(context);
					snippet.setText(m.getSnippet());
					text.addView(snippet);
				}
				contents = text;
			}
			FrameLayout frame = new FrameLayout(context);
			frame.setBackgroundColor(Color.WHITE);
			int pad = (int) (8 * density);
			frame.setPadding(pad, pad, pad, pad);
			if (contents.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) contents.getParent()).removeView(contents);
			frame.addView(contents);
			v = frame;
		}
		int maxW = width() > 0 ? width() : context.getResources().getDisplayMetrics().widthPixels;
		v.measure(View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		infoImage = null;
		if (v.getMeasuredWidth() > 0 && v.getMeasuredHeight() > 0) {
			infoImage = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(infoImage));
		}
		infoMarker = m;
		redraw();
	}

	private void hideInfoWindow() {
		infoMarker = null;
		infoImage = null;
	}

	// ---- camera

	public void moveCamera(CameraUpdate update) {
		CameraPosition to = update.apply(this);
		stopAnimation();
		setCamera(to);
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 300, null);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		animateCamera(update, 300, callback);
	}

	/** The camera gets to the new position when durationMs have passed on the main thread; a later move cancels it. */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		final CameraPosition to = update.apply(this);
		stopAnimation();
		animation = callback;
		animationEnd = new Runnable() { public void run() {
			animation = null;
			animationEnd = null;
			setCamera(to);
			if (callback != null) callback.onFinish();
		}};
		handler.postDelayed(animationEnd, Math.max(durationMs, 0));
	}

	private void stopAnimation() {
		if (animationEnd == null) return;
		handler.removeCallbacks(animationEnd);
		CancelableCallback c = animation;
		animation = null;
		animationEnd = null;
		if (c != null) c.onCancel();
	}

	private void setCamera(CameraPosition p) {
		camera = new CameraPosition(p.target, Math.max(2, Math.min(21, p.zoom)), Math.max(0, Math.min(90, p.tilt)), p.bearing);
		redraw();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	// ---- my location

	public void setMyLocationEnabled(boolean enabled) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (enabled) {
			if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
			}
			if (myLocationEnabled) return;
			myLocationEnabled = true;
			for (String provider : lm.getProviders(true)) {
				if (provider.equals(LocationManager.PASSIVE_PROVIDER)) continue;
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) myLocation = last;
				lm.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
			}
			if (myLocation != null) {
				final Location first = myLocation;
				handler.post(new Runnable() { public void run() {
					if (myLocationEnabled && myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(first);
				}});
			}
		} else if (myLocationEnabled) {
			myLocationEnabled = false;
			myLocation = null;
			lm.removeUpdates(locationListener);
		}
		redraw();
	}

	/** Stops the location updates when the map's view goes. */
	void release() {
		if (myLocationEnabled) setMyLocationEnabled(false);
		stopAnimation();
	}

	public Location getMyLocation() {
		if (!myLocationEnabled) throw new IllegalStateException("MyLocation layer not enabled");
		return myLocation;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationButtonClickListener = listener;
	}

	// ---- taps

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	private RectF myLocationButton() {
		float size = 40 * density, margin = 12 * density;
		return new RectF(width() - margin - size, margin, width() - margin, margin + size);
	}

	private RectF markerRect(Marker m) {
		float[] p = toScreen(m.getPosition());
		return new RectF(p[0] - 20 * density, p[1] - 40 * density, p[0] + 20 * density, p[1]);
	}

	/** The info window's image sits centred above the marker's dot. */
	private RectF infoRect() {
		if (infoMarker == null || infoImage == null) return null;
		float[] p = toScreen(infoMarker.getPosition());
		float left = p[0] - infoImage.getWidth() / 2f, top = p[1] - 59 * density - infoImage.getHeight();
		return new RectF(left, top, left + infoImage.getWidth(), top + infoImage.getHeight());
	}

	private void tap(float x, float y) {
		if (myLocationEnabled && uiSettings.myLocationButton && myLocationButton().contains(x, y)) {
			boolean taken = myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick();
			if (!taken && myLocation != null) {
				animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
						new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), camera.zoom, camera.tilt, camera.bearing)));
			}
			return;
		}
		RectF info = infoRect();
		if (info != null && info.contains(x, y)) {
			if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoMarker);
			return;
		}
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker m = markers.get(i);
			if (!m.isVisible() || !markerRect(m).contains(x, y)) continue;
			if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) {
				m.showInfoWindow();
				animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(m.getPosition(), camera.zoom, camera.tilt, camera.bearing)));
			}
			return;
		}
		if (infoMarker != null) {
			hideInfoWindow();
			redraw();
		}
		if (mapClickListener != null) mapClickListener.onMapClick(fromScreen(x, y));
	}

	// ---- drawing

	private void draw(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float r = 8 * density;
		// Every visible marker gets the same red pin, and its icon is never drawn, whereas Google
		// Maps draws the marker's bitmap.
		for (Marker m : markers) {
			if (!m.isVisible()) continue;
			float[] p = toScreen(m.getPosition());
			paint.setColor(Color.rgb(0xd3, 0x2f, 0x2f));
			canvas.drawCircle(p[0], p[1] - r * 2, r, paint);
			canvas.drawLine(p[0], p[1] - r, p[0], p[1], paint);
		}
		if (myLocationEnabled && myLocation != null) {
			float[] p = toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
			paint.setColor(Color.rgb(0x19, 0x76, 0xd2));
			canvas.drawCircle(p[0], p[1], r, paint);
		}
		// Only the my-location button is drawn; the compass and zoom controls never appear,
		// whatever UiSettings holds, unlike Google Maps.
		if (myLocationEnabled && uiSettings.myLocationButton) {
			paint.setColor(Color.WHITE);
			canvas.drawRect(myLocationButton(), paint);
			paint.setColor(Color.rgb(0x19, 0x76, 0xd2));
			canvas.drawCircle(myLocationButton().centerX(), myLocationButton().centerY(), r / 2, paint);
		}
		RectF info = infoRect();
		if (info != null) canvas.drawBitmap(infoImage, info.left, info.top, null);
	}
}
