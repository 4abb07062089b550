/*
 * Shows a map of the user's own position, a home pin, other people, stores and emergency events,
 * all built from one server reply, plus places of server-chosen types found through the Places
 * nearby search. onCreate hands off to setupPage, which asks for location access before
 * realSetupPage requests the map and posts the main-page request. The map-ready callback and the
 * server reply can arrive in either order, so refreshMapItemsIfNeeded draws only when both the map
 * and mapObjJson exist and a newer reply has not been drawn yet. Marker taps are matched by
 * position in mapOnClick and handled in markerOnClick, which fills snippets and, for search
 * places, fetches a phone number on demand. Every marker collection is rebuilt on each draw and
 * dropped in onDestroy.
 */
package com.leaf.app;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.leaf.app.emergency.NearbyEmergencyEventDialog;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.OnInfoWindowElemTouchListener;
import com.leaf.app.store.ViewStoreActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MapWrapperLayout;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the map-ready callback and the click listener for the six overlay views wired in
 * realSetupPage; all map state lives in the fields below and is touched only from callbacks and
 * lifecycle methods.
 */
@SuppressWarnings("ResourceType")
public class ViewMapActivity extends LeafActivity implements View.OnClickListener, OnMapReadyCallback{
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while a map screen exists.
     */
    public static ViewMapActivity instance = null;
    /**
     * Single custom info window view, built once in reallySetupUpMap and refilled by
     * getInfoContents for whichever marker is being shown.
     */
    private ViewGroup infoWindow;
    private TextView infoTitle;
    private TextView infoSnippet;
    private ImageButton infoButton;
    /**
     * Touch listener on the info window's navigation button; getInfoContents hands it the current
     * marker before each window is shown.
     */
    private OnInfoWindowElemTouchListener infoButtonListener;
    private MapWrapperLayout mapWrapperLayout;

    /**
     * Null until onMapReady and again after clearMap; several methods return early while it is
     * null.
     */
    private GoogleMap map;
    /**
     * Created invisible at (0,0) and moved on the first location fix; while the user has an event
     * it is also stored in eventMarkers with a panic title and icon.
     */
    private Marker selfMarker;
    /**
     * Non-null only while the last reply held a "myhome" object.
     */
    private Marker homeMarker = null;
    /**
     * Last successful main-page reply; refreshMapItemsIfNeeded reads its "myhome", "people",
     * "stores" and "event" keys, and searchNearby reads "search".
     */
    private JSONObject mapObjJson;
    /**
     * Set by every reply, failed or not; refreshIf5MinsPassed reloads early while it is still
     * false.
     */
    private boolean mapitemsloaded = false;
    /**
     * True until the first location fix has centered the camera; resetViewToSelf and the location
     * listener branch on it.
     */
    private boolean reallyfirst=true;
    /**
     * True from the request in load_map_objects until its reply arrives; refreshIf5MinsPassed does
     * nothing meanwhile.
     */
    private boolean isloadingmap = false;
    /**
     * Allows one round of nearby searches per successful reply: the reply handler sets it,
     * searchNearby clears it after sending a round.
     */
    private boolean shouldSearch = true;
    /**
     * Time of the last reply in epoch seconds; 0 means no reply yet, which makes
     * refreshIf5MinsPassed return at once.
     */
    private long lastRefreshMapSecs = 0;
    private boolean justShown = false;
    /**
     * latestRefreshId counts replies and lastRefreshId records the reply last drawn; when they are
     * equal there is nothing new to draw.
     */
    int latestRefreshId = 0;
    int lastRefreshId = 0;
    /**
     * Last fix from the map's location listener; null until the first one, which is how the
     * listener detects its first call.
     */
    public Location lastMapLocation;
    /**
     * Every marker created during one draw, removed at the start of the next; the self marker and
     * the friend markers reused for events are not added here again.
     */
    private ArrayList<Marker> markers;
    /**
     * Markers from the current round of nearby searches, kept separate from markers because search
     * replies arrive on their own schedule.
     */
    private ArrayList<Marker> searchMarkers;
    /**
     * Search place details keyed by the place "id" of the search reply; placeDetailResponse looks
     * entries up by that id.
     */
    private LinkedHashMap<String, SearchMarkerContent> searchMarkerContents;
    /**
     * Event id to marker; the marker may be a new event pin, the self marker or a friend's marker.
     */
    public LinkedHashMap<Integer, Marker> eventMarkers;
    /**
     * User id to marker for people whose "visible" flag is "1"; these markers open chat from their
     * info window.
     */
    public LinkedHashMap<Integer, Marker> visibleFriendsMarkers;
    /**
     * Store id to marker, filled only for stores that pass the advertising-radius check.
     */
    public LinkedHashMap<Integer, Marker> storeMarkers;
    /**
     * Recreated on each draw that has events and released when a draw has none or the activity is
     * destroyed.
     */
    private NearbyEmergencyEventDialog eventDialog;
    /**
     * Set when a round of searches is sent so that the first reply of the round clears the
     * previous round's markers.
     */
    private boolean searchRoundStarted = false;
    /**
     * Event id to the snippet text shown in that event's info window.
     */
    private LinkedHashMap<Integer, String> eventContents;
    /**
     * Launch intent carrying a "type" extra, held until the first draw handles it and then
     * cleared.
     */
    private Intent pendingIntent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the static reference is already set during base-class
        // setup.
        instance = this;
        super.onCreate(savedInstanceState);
       // A map flag of 0 closes the screen before any layout or map work.
       if(Settings.enable_map == 0) {
            finish();
            return;
        }

        setContentView(R.layout.layout_view_map);

        // These three views start hidden; refreshMapItemsIfNeeded shows them only when the reply
        // has events or a home.
        findViewById(R.id.eventfitboundBtn).setVisibility(View.GONE);
        findViewById(R.id.eventCountTV).setVisibility(View.GONE);
        findViewById(R.id.gohomeBtn).setVisibility(View.GONE);

        // The map itself is set up later through setupPage, not here.
        __delaySetupPage();
    }

    @Override
    protected void setupPage() {
        // Without location permission the user is asked first; in both prompt styles accepting
        // continues to realSetupPage and refusing finishes the activity, so the map is never set
        // up without an answer.
        if (!F.hasLocationPermission(ctx)) {
            if (F.api23above()) {
                __requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, new Runnable() {
                    @Override
                    public void run() {
                        realSetupPage();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, R.string.ask_allow_get_location, true);
            } else {
                LeafUI.showPrompt(ctx, R.string.allow_location_access, R.string.ask_allow_get_location, R.string.allow, R.string.dont_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records the user's consent in default shared preferences under
                        // "allow_get_location" before continuing.
                        F.getDefaultSharedPreferences(ctx).edit().putBoolean("allow_get_location", true).apply();
                        realSetupPage();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        } else {
            realSetupPage();
        }
    }

    private void realSetupPage() {
        // The map arrives later in onMapReady, so the reallySetupUpMap call below does nothing
        // while map is still null and onMapReady repeats it.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapfragment);
        mapFragment.getMapAsync(this);

        findViewById(R.id.nolocationTV).setOnClickListener(this);
        findViewById(R.id.closemapBtn).setOnClickListener(this);
        findViewById(R.id.eventfitboundBtn).setOnClickListener(this);
        findViewById(R.id.gohomeBtn).setOnClickListener(this);
        findViewById(R.id.fitboundBtn).setOnClickListener(this);
        findViewById(R.id.refreshBtn).setOnClickListener(this);
        // a "type" extra is handled once the map items have loaded
        if (getIntent().getStringExtra("type") != null) {
            // Kept until refreshMapItemsIfNeeded has drawn the reply, since the requested event
            // may only exist in that data.
            pendingIntent = getIntent();
            LeafUtility.toast(ctx, R.string.pleasewait);
        }
        reallySetupUpMap();
        // The server request starts at once, in parallel with the map loading.
        load_map_objects();
    }

    /**
     * Shared starting point for resetViewToSelf and goToMarker; callers add the target and may
     * change the zoom.
     */
    private CameraPosition.Builder defaultCameraPosition() {
        return new CameraPosition.Builder()
                .zoom(16)
                .bearing(0) // direction: North is up; clockwise from North
                .tilt(20); // viewing angle in degrees
    }

    private void load_map_objects() {
        // Blocks refreshIf5MinsPassed from starting a second request until the reply clears this
        // flag.
        isloadingmap = true;

        String params = "from_map=1";
        API.postAsync(ctx, "user/get-main-page-v2.php", params, getMainPageResponse(), 0, false);

        // Swapped back by the reply handler whether or not the request succeeded.
        findViewById(R.id.refreshBtn).setVisibility(View.GONE);
        findViewById(R.id.map_loading).setVisibility(View.VISIBLE);
    }

    /**
     * Handles the main-page reply: records timing and counters for every reply, but replaces
     * mapObjJson and redraws only on success, so a failed reply keeps the previous markers.
     */
    private API.APIResponseHandler getMainPageResponse() {
        return new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                try {
                    // The activity may be gone by the time the reply arrives; without this return
                    // the view lookups below would run on a destroyed screen.
                    if (ctx == null) return;

                    mapitemsloaded = true;
                    // A new id makes refreshMapItemsIfNeeded treat the reply as not yet drawn.
                    latestRefreshId++;

                    isloadingmap = false;
                    lastRefreshMapSecs = System.currentTimeMillis() / 1000;

                    findViewById(R.id.refreshBtn).setVisibility(View.VISIBLE);
                    findViewById(R.id.map_loading).setVisibility(View.GONE);

                    if (response.ok()) {
                        mapObjJson = response.obj;
                        // Allows a fresh round of nearby searches once the new reply has been
                        // drawn.
                        shouldSearch = true;
                        // If the map is not ready yet this returns early and the draw waits for a
                        // later call, such as the one after the first camera move.
                        refreshMapItemsIfNeeded();
                    } else {
                        response.toastError(ctx);
                    }
                } catch (Exception e) {e.printStackTrace();}    
            }
        };
    }

    /**
     * Returns pixels for 25 dp, e.g. 50 px at density 2.0. The two helpers below work the same way.
     */
    private int peopleIconSizePx() {
        return LeafUI.convertDpToPx(ctx, 25);
    }

    private int profilePhotoSizePx() {
        return LeafUI.convertDpToPx(ctx, 37);
    }

    private int emergencyPhotoSizePx() {
        return LeafUI.convertDpToPx(ctx, 65);
    }

    /**
     * Handles one Places nearby-search reply; searchNearby sends one request per type, so several
     * of these run per round and each appends its results.
     */
    private LeafHttp.PostResponse searchMapNearbyResponse() {
        return new LeafHttp.PostResponse() {
            @Override
            public void processResponse(String responseStr) {
                if (ctx == null) return;

                // Only the first reply of a round clears the old search markers; with two types,
                // the first reply to arrive wipes the previous round and the second appends to the
                // new lists.
                if (searchRoundStarted) {
                    searchRoundStarted = false;
                    if (searchMarkers != null) {
                        for (Marker m : searchMarkers) {
                            m.remove();
                        }
                    }

                    searchMarkers = new ArrayList<Marker>();
                    searchMarkerContents = new LinkedHashMap<String, SearchMarkerContent>();
                }

                try {
                    JSONObject responseObj = new JSONObject(responseStr);
                    // Only status "OK" adds markers; the clearing above has already happened, so a
                    // round whose replies are all non-OK leaves no search markers.
                    if (responseObj.optString("status").length() > 0 && responseObj.getString("status").equals("OK")) {
                        JSONArray resultArr = responseObj.getJSONArray("results");
                        if (resultArr.length() > 0) {
                            // Icon cache for this reply only, so each of the two icons is decoded
                            // at most once per reply.
                            LinkedHashMap<String, BitmapDescriptor> bitmapCaches = new LinkedHashMap<String, BitmapDescriptor>();

                            for (int i = 0; i<resultArr.length(); i++) {
                                JSONObject result = resultArr.getJSONObject(i);

                                double lat = result.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                                double lng = result.getJSONObject("geometry").getJSONObject("location").getDouble("lng");

                                String snippet = "";
                                // The vicinity becomes the base snippet plus a newline;
                                // markerOnClick later appends a phone number to it.
                                if (result.optString("vicinity").length() > 0 && result.getString("vicinity") != null) {
                                    snippet += result.getString("vicinity")+"\n";
                                }

                                LatLng location = new LatLng(lat, lng);
                                // The marker starts with the map's default pin and only hospital
                                // or police results get a custom icon below.
                                Marker m = map.addMarker(new MarkerOptions()
                                        .position(location));

                                BitmapDescriptor bitmapDescriptor = null;

                                // join quotes each string element, so a types array like
                                // ["police","point_of_interest"] becomes
                                // "\"police\",\"point_of_interest\"" and the quoted test matches
                                // whole type names only.
                                String typesStr = result.getJSONArray("types").join(",");
                                if (typesStr.contains("\"hospital\"")) {
                                    if(bitmapCaches.get("hospital") == null) {
                                        bitmapCaches.put("hospital", BitmapDescriptorFactory.fromBitmap(LeafUI.decodeSampledBitmapFromResource(getResources(),
                                                R.drawable.map_hospital, peopleIconSizePx(), peopleIconSizePx())));
                                    }
                                    bitmapDescriptor = bitmapCaches.get("hospital");
                                }
                                else if (typesStr.contains("\"police\"")) {
                                    if(bitmapCaches.get("police") == null) {
                                        bitmapCaches.put("police", BitmapDescriptorFactory.fromBitmap(LeafUI.decodeSampledBitmapFromResource(getResources(),
                                                R.drawable.map_police, peopleIconSizePx(), peopleIconSizePx())));
                                    }
                                    bitmapDescriptor = bitmapCaches.get("police");
                                }

                                if (bitmapDescriptor != null) {
                                    m.setIcon(bitmapDescriptor);
                                }

                                m.setTitle(result.getString("name"));
                                // Keyed by place id; a place returned under two types gets two
                                // markers while this map keeps only the later entry.
                                searchMarkerContents.put(result.getString("id"), new SearchMarkerContent(m, snippet, result.getString("reference")));
                                searchMarkers.add(m);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Handles a Place details reply requested by markerOnClick and stores the phone number on the
     * matching search entry.
     */
    private LeafHttp.PostResponse placeDetailResponse() {
        return new LeafHttp.PostResponse() {
            @Override
            public void processResponse(String responseStr) {
                if (ctx == null) return;

                try {
                    JSONObject responseObj = new JSONObject(responseStr);
                    if (responseObj.optString("status").length() > 0 && responseObj.getString("status").equals("OK")) {
                        JSONObject resultObj = responseObj.getJSONObject("result");

                        // Stays empty when the reply has no phone number; it is still stored, so
                        // the entry's phonenumber becomes non-null and markerOnClick stops
                        // requesting details for it.
                        String phonenumber = "";
                        if (resultObj.optString("formatted_phone_number").length() > 0 && resultObj.getString("formatted_phone_number") != null) {
                            phonenumber += resultObj.getString("formatted_phone_number");
                        }

                        if (resultObj.optString("id").length() > 0 && resultObj.getString("id") != null) {
                            SearchMarkerContent content = searchMarkerContents.get(resultObj.getString("id"));
                            // The id may belong to a round of search markers that has since been
                            // replaced; such replies are dropped.
                            if (content == null) return;
                            Marker marker = content.marker;
                            content.phonenumber = phonenumber;

                            // refresh the open info window so the phone number shows
                            if (phonenumber.length() > 0 && marker.isInfoWindowShown()) {
                                // Safe from looping: phonenumber is now non-null, so markerOnClick
                                // only rebuilds the snippet and sends no new request.
                                markerOnClick(marker);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Centers the camera on the user, using the live fix when there is one and otherwise the saved
     * Settings.lastlocation string; setBearing is not read.
     */
    private void resetViewToSelf(boolean setBearing) {
        if (map == null) return;

        LatLng coor = F.splitCoordinatesToLatLng(Settings.lastlocation);
        if (map.getMyLocation() != null) {
            coor = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
        }

        CameraPosition.Builder cameraPosition = defaultCameraPosition().target(coor);

        // After the first fix the camera animates over 500 ms at zoom 16; a pending justShown
        // first jumps there at zoom 15 so the animation is a short zoom-in.
        if (reallyfirst==false) {
            if (justShown) {
                justShown = false;
                cameraPosition.zoom(15f);
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()));
            }

            cameraPosition.zoom(16f);
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()), 500, null);
        } else {
            // On the first centering the draw is retried when the animation finishes, which covers
            // a server reply that arrived while the map was still null.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    refreshMapItemsIfNeeded();
                }

                @Override
                public void onCancel() {}
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        reallySetupUpMap();
    }

    /**
     * One-time map setup: info window views, map UI, the self marker and every map listener; any
     * exception inside is dropped and setup is not retried while mapWrapperLayout is set.
     */
    private void reallySetupUpMap() {
        try {
            // only set up once, after the map is available
            if (map != null && mapWrapperLayout == null) {
                mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map);
                mapWrapperLayout.init(map, LeafUI.convertDpToPx(this, 59));

                // One inflated view serves all info windows, so getInfoContents must set every
                // part's visibility on each call.
                infoWindow = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_custom_infowindow, null);
                infoTitle = (TextView)infoWindow.findViewById(R.id.title);
                infoSnippet = (TextView)infoWindow.findViewById(R.id.snippet);
                infoButton = (ImageButton)infoWindow.findViewById(R.id.button);             
                infoButtonListener = new OnInfoWindowElemTouchListener(infoButton) {
                    @Override
                    protected void onClickConfirmed(View v, Marker marker) {
                        LeafUtility.toast(ctx, R.string.navigation);
                        // The directions link leaves the start address empty and uses the marker's
                        // coordinates as the destination.
                        LeafUtility.openExternalURL(ctx, "http://maps.google.com/maps?saddr=&daddr=" + marker.getPosition().latitude + "," + marker.getPosition().longitude);
                    }
                };

                infoButton.setOnTouchListener(infoButtonListener);
                try {
                    // Without location permission this call can throw; the exception is ignored
                    // and the map then runs without the my-location layer.
                    map.setMyLocationEnabled(true);
                } catch (Exception e) {
                }

                UiSettings uiSettings = map.getUiSettings();

                uiSettings.setCompassEnabled(false);
                uiSettings.setZoomControlsEnabled(false);
                // The my-location button stays enabled, but its default action is replaced by the
                // listener set below.
                uiSettings.setMyLocationButtonEnabled(true);

                // When no bitmap comes back, icon stays null and the marker uses the map's default
                // pin.
                Bitmap bm = UI.getProfilePhotoBitmap(ctx, Settings.userid, profilePhotoSizePx(), true, true, false);
                BitmapDescriptor icon = null;
                if (bm != null) {
                    icon = BitmapDescriptorFactory.fromBitmap(bm);
                }

                // Placed at (0,0) and hidden until a real position is known; searchNearby treats
                // that (0,0) position as "not known yet".
                selfMarker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(0, 0))
                        .title(Settings.name)
                        .icon(icon)
                        .visible(false));

                try {
                    // The map may already hold a fix from an earlier session, which shows the self
                    // marker before the first change callback.
                    Location loc = map.getMyLocation();
                    if (loc != null) {
                        selfMarker.setPosition(new LatLng(loc.getLatitude(), loc.getLongitude()));
                        selfMarker.setVisible(true);
                    }
                } catch (Exception e) {}

                map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location location) {
                    	 // True only for the first fix after the activity starts, because
                    	 // lastMapLocation is set right after and not cleared until onDestroy.
                    	 boolean firstTime = lastMapLocation==null;
                        lastMapLocation = location;
                        selfMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                        selfMarker.setVisible(true);
                    
                        // Saved as "latitude,longitude,accuracy", e.g. "1.3,103.8,20.0";
                        // resetViewToSelf and the store distance check read this string back.
                        Settings.lastlocation = location.getLatitude()+","+location.getLongitude()+","+location.getAccuracy();
                        // The first fix centers the camera and reports the position to the server
                        // once; reallyfirst turns false so later fixes only move the marker.
                        if (firstTime && reallyfirst) {
                            resetViewToSelf(false);
                            reallyfirst=false;
                           
                            if (F.hasLocationPermission(ctx)) {
                                String params = "lat="+location.getLatitude()+"&long="+location.getLongitude()+"&acc="+location.getAccuracy();
                                API.postAsync(ctx, "user/save-location.php", params, null);
                            }
                          
                        }

                        // Runs on every fix but sends requests only while shouldSearch is set, so
                        // one round goes out per loaded reply once a position exists.
                        searchNearby();
                    }
                });

                map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        // Returning true suppresses the map's own camera move, leaving
                        // resetViewToSelf to do it and then open the self marker's window.
                        resetViewToSelf(false);
                        markerOnClick(selfMarker);
                        return true;
                    }
                });

                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                   
                        // Events are checked first, so a friend marker that also carries an event
                        // opens the event dialog rather than chat.
                        if (eventMarkers != null && eventMarkers.size() > 0) {
                            for (Map.Entry<Integer, Marker> mk : eventMarkers.entrySet()) {
                                // Markers are matched by their position string; when two markers
                                // share a position, the first category checked wins.
                                if (marker.getPosition().toString().equals(mk.getValue().getPosition().toString())) {
                                    int eventId = mk.getKey();
                                    if (eventContents != null && eventContents.containsKey(eventId)) {
                                        eventDialog.show(eventId);
                                    }
                                    return;
                                }
                            }
                        }

                        if (visibleFriendsMarkers != null && visibleFriendsMarkers.size() > 0) {
                            for (Map.Entry<Integer, Marker> mk : visibleFriendsMarkers.entrySet()) {
                                if (mk.getValue().getPosition().toString().equals(marker.getPosition().toString())) {
                                    int userid = mk.getKey();
                                    F.openChatActivity(ctx, userid, false);
                                    return;
                                }
                            }
                        }

                        if (homeMarker != null && marker.getPosition().toString().equals(homeMarker.getPosition().toString())) {
                            // The home window opens an external directions view with the home
                            // coordinates as destination.
                            Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?saddr=&daddr=" + homeMarker.getPosition().latitude
                                            + ","
                                            + homeMarker.getPosition().longitude));
                            startActivity(i);
                            return;
                        }

                        // Store windows open the store screen with the store id as extra; search
                        // and plain self markers have no window action.
                        if (storeMarkers != null && storeMarkers.size() > 0) {
                            for (Map.Entry<Integer, Marker> mk : storeMarkers.entrySet()) {
                                if (mk.getValue().getPosition().toString().equals(marker.getPosition().toString())) {
                                    int storeid = mk.getKey();
                                    Intent i = new Intent(ctx, ViewStoreActivity.class);
                                    i.putExtra("storeid", storeid);
                                    startActivity(i);
                                    return;
                                }
                            }
                        }
                    }
                });

                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning true stops the map's default handling, so mapOnClick alone
                        // decides which window to open and the camera does not move.
                        mapOnClick(marker.getPosition());
                        return true;
                    }
                });

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // Taps on the map go through the same position matching as marker taps.
                        mapOnClick(latLng);
                    }
                });

                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        // Return null here, so that getInfoContents() is called next.
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        // Markers without a title, such as people whose visible flag is not "1",
                        // get no custom content.
                        if (marker.getTitle() == null || marker.getTitle().length() <= 0)
                            return null;
                        if (marker.getTitle() != null && marker.getTitle().length() > 0) {
                            infoTitle.setText(marker.getTitle());
                            infoWindow.findViewById(R.id.title).setVisibility(View.VISIBLE);
                        } else {
                            infoWindow.findViewById(R.id.title).setVisibility(View.GONE);
                        }
                        if (marker.getSnippet() != null && marker.getSnippet().length() > 0) {
                            infoWindow.findViewById(R.id.snippet).setVisibility(View.VISIBLE);
                            infoSnippet.setText(marker.getSnippet());
                        } else {
                            infoWindow.findViewById(R.id.snippet).setVisibility(View.GONE);
                        }
                        // The button listener needs the marker whose window is shown, since its
                        // onClickConfirmed builds the directions link from a marker's position.
                        infoButtonListener.setMarker(marker);
                        // the navigation button is shown only for event, friend, search and store markers
                        if ((eventMarkers != null && eventMarkers.containsValue(marker)) || 
                                (visibleFriendsMarkers != null && visibleFriendsMarkers.containsValue(marker)) ||
                                (searchMarkers != null && searchMarkers.contains(marker)) ||
                                (storeMarkers != null && storeMarkers.containsValue(marker))
                                ) {
                            infoWindow.findViewById(R.id.button).setVisibility(View.VISIBLE);
                            infoWindow.findViewById(R.id.border).setVisibility(View.VISIBLE);
                            infoWindow.findViewById(R.id.border2).setVisibility(View.VISIBLE);
                        } else {
                            infoWindow.findViewById(R.id.button).setVisibility(View.GONE);
                            infoWindow.findViewById(R.id.border).setVisibility(View.GONE);
                            infoWindow.findViewById(R.id.border2).setVisibility(View.GONE);
                        }
                        // The wrapper layout is given the marker and its window each time a window
                        // is built.
                        mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);

                        // The map renders this view as a snapshot, so later changes to it appear
                        // only when the window is rebuilt, e.g. by showInfoWindow again.
                        return infoWindow;
                    }
                });
            }
        } catch (Exception e) { }
    }

    /**
     * Default tap: for an event marker this also opens the event dialog.
     */
    public boolean markerOnClick(Marker marker) {
        return markerOnClick(marker, true);
    }

    /**
     * Dispatches by the category the marker belongs to, testing events first, then search places,
     * then everything else; returns false only for an event marker whose content is missing.
     */
    public boolean markerOnClick(Marker marker, boolean autoOpenDialog) {
        if (eventMarkers !=null && eventMarkers.containsValue(marker)) {
            int eventid = 0;

            // Reverse lookup of the event id by marker equality; the id stays 0 if no entry
            // matches.
            for (Map.Entry<Integer,Marker> mk : eventMarkers.entrySet()) {
                if (marker.equals(mk.getValue())) {
                    eventid = mk.getKey();
                    break;
                }
            }

            if (eventid != 0 && eventContents != null && eventContents.containsKey(eventid)) {
                if (autoOpenDialog) {
                    eventDialog.show(eventid);
                }

                // The snippet is rebuilt from eventContents on every tap, so it always reflects
                // the latest draw.
                marker.setSnippet(eventContents.get(eventid) + "\n("+getString(R.string.moreinfo)+")");
                marker.showInfoWindow();
                return true;
            } else {
                return false;
            }
        } else if (searchMarkers!= null && searchMarkers.contains(marker)) {
            SearchMarkerContent content = null;

            // Reverse lookup by identity, since searchMarkerContents is keyed by place id, not by
            // marker.
            for (Map.Entry<String, SearchMarkerContent> mk : searchMarkerContents.entrySet()) {
                if (mk.getValue().marker == marker) {
                    content = mk.getValue();
                    break;
                }
            }

            if (content != null) {
                String snippet = content.snippet;
                if (content.phonenumber != null && content.phonenumber.length() > 0) {
                    // With phone "123", snippet "Main St\n" becomes "Main St\n\n<phone label>:
                    // 123\n".
                    snippet += "\n"+getString(R.string.phone_number)+": " + content.phonenumber + "\n";
                }
                marker.setSnippet(snippet);
                marker.showInfoWindow();

                // phone number not fetched yet: ask for the place details
                if (content.phonenumber == null) {
                    // phonenumber becomes non-null once a details reply with a matching id
                    // arrives, so this runs once per place; a failed or non-OK reply leaves it
                    // null and the next tap asks again.
                    String url = "https://maps.googleapis.com/maps/api/place/details/json?reference="+content.reference+"&sensor=true&key="+F.getGoogleMapApiKey();
                    LeafHttp.postAsync(ctx, url, "", placeDetailResponse());
                }
            }

            return true;
        } else {
            // Self, home, store and plain people markers need only their existing title and
            // snippet.
            marker.showInfoWindow();
            return true;
        }
    }

    /**
     * Finds the marker whose position string equals the tapped point, checking self, home, stores,
     * search places, events and friends in that order; markerOnClick then dispatches by category
     * regardless of which loop found it.
     */
    private boolean mapOnClick(LatLng latLng) {
        if (selfMarker!=null && selfMarker.getPosition().toString().equals(latLng.toString())) {
            markerOnClick(selfMarker);
            return true;
        } else if (homeMarker!=null && homeMarker.getPosition().toString().equals(latLng.toString())) {
            markerOnClick(homeMarker);
            return true;
        } else {
            if (storeMarkers != null && storeMarkers.size() > 0) {
                for (Map.Entry<Integer, Marker> mk : storeMarkers.entrySet()) {
                   if (mk.getValue().getPosition().toString().equals(latLng.toString())) {
                        markerOnClick(mk.getValue());
                        return true;
                    }
                }
            }

            if (searchMarkers != null && searchMarkers.size() > 0) {
                for (Marker mk : searchMarkers) {
                    if (mk.getPosition().toString().equals(latLng.toString())) {
                        markerOnClick(mk);
                        return true;
                    }
                }
            }

            if (eventMarkers != null && eventMarkers.size() > 0) {
                for (Map.Entry<Integer, Marker> mk : eventMarkers.entrySet()) {
                    if (mk.getValue().getPosition().toString().equals(latLng.toString())) {
                        markerOnClick(mk.getValue());
                        return true;
                    }
                }
            }

            if (visibleFriendsMarkers != null && visibleFriendsMarkers.size() > 0) {
                for (Map.Entry<Integer, Marker> mk : visibleFriendsMarkers.entrySet()) {
                    if (mk.getValue().getPosition().toString().equals(latLng.toString())) {
                        markerOnClick(mk.getValue());
                        return true;
                    }
                }
            }
        }
        
        // No marker sits exactly at the given point, so nothing is opened.
        return false;
    }

    /**
     * Rebuilds every server-driven marker from mapObjJson and then handles any pending launch
     * intent; a JSON error stops the rebuild at that point and only prints the trace.
     */
    private void refreshMapItemsIfNeeded() {
        try {
            // Both inputs are needed; callers on the other path (reply handler or first camera
            // move) retry later.
            if (mapObjJson == null || map == null) return;
            // Draws each reply at most once: after reply 3 both ids are 3, so the second call from
            // the camera callback returns here.
            if (lastRefreshId == latestRefreshId) return;
            lastRefreshId = latestRefreshId;
            // The old home marker, people, stores and new event pins were all in markers, so this
            // clears them from the map.
            if (markers != null) {
                for (Marker marker : markers) {
                    marker.remove();
                }
            }

            // Must be read before eventMarkers is replaced below, to learn whether the self marker
            // carried an event in the previous draw.
            boolean selfWasPanic = false;
            if (eventMarkers != null &&  eventMarkers.containsValue(selfMarker)) {
                selfWasPanic = true;
            }

            markers = new ArrayList<Marker>();
            storeMarkers = new LinkedHashMap<Integer, Marker>();
            visibleFriendsMarkers = new LinkedHashMap<Integer, Marker>();
            eventMarkers = new LinkedHashMap<Integer, Marker>();
            eventContents = new LinkedHashMap<Integer, String>();

            // A home entry shows the go-home button and a fresh home pin; without one the button
            // hides and homeMarker becomes null, so home taps stop matching.
            JSONObject myhome = F.getSingleJsonObjectByKey(mapObjJson, "myhome");
            if (myhome != null) {
                findViewById(R.id.gohomeBtn).setVisibility(View.VISIBLE);

                LatLng location = F.splitCoordinatesToLatLng(myhome.getString("lat")+","+myhome.getString("lng"));
                Bitmap icon = LeafUI.decodeSampledBitmapFromResource(getResources(), R.drawable.map_home, peopleIconSizePx(), peopleIconSizePx());
                if (homeMarker != null) {
                    markers.remove(homeMarker);
                }

                homeMarker = map.addMarker(new MarkerOptions()
                        .position(location)
                        .title(getString(R.string.home))
                        .snippet("("+getString(R.string.tap_to_navigate)+")")
                        .icon(BitmapDescriptorFactory.fromBitmap(icon)));

                markers.add(homeMarker);
            } else {
                findViewById(R.id.gohomeBtn).setVisibility(View.GONE);

                markers.remove(homeMarker);
                homeMarker = null;
            }

            // Every entry gets a marker; only entries with "visible" equal to "1" get a photo,
            // title, chat snippet and a place in visibleFriendsMarkers.
            JSONArray people = mapObjJson.getJSONArray("people");

            if (people.length() > 0) {
                // The generic people icon is decoded once per draw and shared by all non-visible
                // entries.
                BitmapDescriptor icon = null;

                for (int i=0; i<people.length(); i++) {
                    JSONObject item = people.getJSONObject(i);
                    LatLng location = F.splitCoordinatesToLatLng(item.getString("lat")+","+item.getString("lng"));

                    Marker m = map.addMarker(new MarkerOptions()
                            .position(location));
                   
                    if (item.getString("visible").equals("1")) {
                        Bitmap bm = UI.getProfilePhotoBitmap(ctx, item.getInt("userid"), profilePhotoSizePx(), true, true, false);
                        if (bm != null) {
                            m.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                        }

                        m.setTitle(item.getString("nickname"));
                        m.setSnippet("("+getString(R.string.tap_to_chat)+")");
                        visibleFriendsMarkers.put(item.getInt("userid"), m);
                    } else {
                        if (icon == null) {
                            icon = BitmapDescriptorFactory.fromBitmap(LeafUI.decodeSampledBitmapFromResource(getResources(), R.drawable.map_people, peopleIconSizePx(), peopleIconSizePx()));
                        }

                        m.setIcon(icon);
                    }

                    markers.add(m);
                }
            }

            JSONArray stores = mapObjJson.getJSONArray("stores");
            // Stores are drawn only while the store setting equals 1.
            if (stores.length() > 0 && Settings.enable_stores==1) {
                for (int i=0; i<stores.length(); i++) {
                    JSONObject store = stores.getJSONObject(i);
                    double lat = store.getDouble("lat");
                    double lng = store.getDouble("lng");
                    LatLng location = F.splitCoordinatesToLatLng(lat+","+lng);

                    double advertisekm = store.getDouble("advertisekm");

                    // stores with an advertising radius are only shown when within it
                    boolean shouldAdd = true;
                    // A positive advertisekm limits the store to users within that many
                    // kilometres: with a radius of 5, a distance of 5.0 shows it and 5.1 hides it.
                    if (advertisekm > 0) {
                        // Without a saved position, or for a store at latitude or longitude 0, a
                        // limited store is hidden.
                        if (Settings.lastlocation.length() > 0 && lat!=0 && lng!=0) {
                            LatLng selfCoor = F.splitCoordinatesToLatLng(Settings.lastlocation);
                            double distance = LeafUtility.getDistanceFromLatLonInKm(selfCoor.latitude, selfCoor.longitude, location.latitude, location.longitude);

                            shouldAdd = !(distance > advertisekm);
                        } else {
                            shouldAdd = false;
                        }
                    }

                    if (shouldAdd) {
                        Marker m = map.addMarker(new MarkerOptions()
                                .position(location));

                        String mapicon = store.getString("mapicon");
                        int storeiconid = 0;
                        if (mapicon != null && mapicon.length() > 0) {
                            String filename = LeafUtility.getFilenameFromPath(mapicon, false);
                            // The icon is looked up by the file name taken from the "mapicon"
                            // path; a result of 0 or below falls back to the default store
                            // drawable.
                            storeiconid = LeafUtility.getDrawableIdByString(ctx, filename);//try to get icon according to the name
                        }
                        if (storeiconid <= 0) storeiconid = R.drawable.iwantto_yellow;

                        Bitmap icon = LeafUI.decodeSampledBitmapFromResource(getResources(), storeiconid, peopleIconSizePx(), peopleIconSizePx());

                        // The sampled decode may not hit the exact size, so the bitmap is scaled
                        // to the icon size before the border is added.
                        icon = Bitmap.createScaledBitmap(icon, peopleIconSizePx(), peopleIconSizePx(), true);
                        icon = LeafUI.bitmapAddWhiteBorder(ctx, icon, 3);

                        m.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                        m.setTitle(store.getString("name"));
                        // The description is cut with a limit of 100 before the "more info" line
                        // is appended.
                        m.setSnippet(LeafUtility.getStringExcerpt(store.getString("desc"), 100)+"\n\n("+getString(R.string.moreinfo)+")");

                        markers.add(m);
                        storeMarkers.put(store.getInt("id"), m);
                    }
                }
            }

            JSONArray event = mapObjJson.getJSONArray("event");
            boolean selfPanic = false;
            if (event.length() > 0) {
                // The previous dialog is dismissed and released before a new one is built from
                // this draw's event array.
                if (eventDialog != null) {
                    if (eventDialog.isShowing()) {eventDialog.dismiss();}
                    
                    eventDialog.clearMem();
                    eventDialog = null;
                }
                eventDialog = new NearbyEmergencyEventDialog(ctx, event, true);
                findViewById(R.id.eventfitboundBtn).setVisibility(View.VISIBLE);
                findViewById(R.id.eventCountTV).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.eventCountTV)).setText(""+event.length());

                // Each event kind's icon is decoded at most once per draw and shared by all events
                // of that kind.
                BitmapDescriptor iconFire = null;
                BitmapDescriptor iconAmbu = null;
                BitmapDescriptor iconEmer = null;
                BitmapDescriptor iconThie = null;

                for (int i=0; i<event.length(); i++) {
                    JSONObject eventobj = event.getJSONObject(i);
                    int userid = eventobj.getInt("userid");

                    // the user's own or a friend's marker already carries another event
                    boolean alreadyMarked = false;
                    // A user with two events: the first claims their own or their friend marker,
                    // the second finds that marker already in eventMarkers and gets a separate pin
                    // at the event's coordinates.
                    if ((userid == Settings.userid && eventMarkers != null && eventMarkers.containsValue(selfMarker)) ||
                            (visibleFriendsMarkers != null && visibleFriendsMarkers.containsKey(userid) && eventMarkers != null && eventMarkers.containsValue(visibleFriendsMarkers.get(userid)))) {
                        alreadyMarked = true;
                    }

                    Marker m;
                    // The user's own event reuses the self marker, and selfPanic records that it
                    // is still in panic for the restore check below.
                    if (!alreadyMarked && userid == Settings.userid) {
                        m = selfMarker;
                        m.setTitle(getString(R.string.i_am_panic));
                        selfPanic = true;
                    } else if (!alreadyMarked && visibleFriendsMarkers != null && visibleFriendsMarkers.containsKey(userid)) {
                        m = visibleFriendsMarkers.get(userid);
                        m.setTitle(String.format(getString(R.string.x_is_panic), eventobj.getString("nickname")));
                    } else {
                        // Events from other users, and repeat events of the same user, get a new
                        // pin whose icon depends on "msg"; any value other than the three names
                        // gets the generic emergency icon.
                        LatLng location = F.splitCoordinatesToLatLng(eventobj.getString("lat")+","+eventobj.getString("lng"));
                        m = map.addMarker(new MarkerOptions()
                                .position(location)
                                .title(getString(R.string.emergency_event)));

                        if (eventobj.getString("msg").equals("Fire")) {
                            if (iconFire == null) {
                                Bitmap icon = LeafUI.decodeSampledBitmapFromResource(getResources(), R.drawable.map_fire, emergencyPhotoSizePx(), emergencyPhotoSizePx());

                                icon = Bitmap.createScaledBitmap(icon, emergencyPhotoSizePx(), emergencyPhotoSizePx(), true);

                                iconFire = BitmapDescriptorFactory.fromBitmap(icon);
                            }

                            m.setIcon(iconFire);
                        } else if (eventobj.getString("msg").equals("Ambulance")) {
                            if (iconAmbu == null) {
                                Bitmap icon = LeafUI.decodeSampledBitmapFromResource(getResources(), R.drawable.map_ambulance, emergencyPhotoSizePx(), emergencyPhotoSizePx());

                                icon = Bitmap.createScaledBitmap(icon, emergencyPhotoSizePx(), emergencyPhotoSizePx(), true);

                                iconAmbu = BitmapDescriptorFactory.fromBitmap(icon);
                            }

                            m.setIcon(iconAmbu);
                        } else if (eventobj.getString("msg").equals("Burglar")) {
                            if (iconThie == null) {
                                Bitmap icon = LeafUI.decodeSampledBitmapFromResource(getResources(), R.drawable.map_thief, emergencyPhotoSizePx(), emergencyPhotoSizePx());

                                icon = Bitmap.createScaledBitmap(icon, emergencyPhotoSizePx(), emergencyPhotoSizePx(), true);

                                iconThie = BitmapDescriptorFactory.fromBitmap(icon);
                            }

                            m.setIcon(iconThie);
                        } else {
                            if (iconEmer == null) {
                                Bitmap icon = LeafUI.decodeSampledBitmapFromResource(getResources(), R.drawable.map_emergency, emergencyPhotoSizePx(), emergencyPhotoSizePx());

                                icon = Bitmap.createScaledBitmap(icon, emergencyPhotoSizePx(), emergencyPhotoSizePx(), true);

                                iconEmer = BitmapDescriptorFactory.fromBitmap(icon);
                            }

                            m.setIcon(iconEmer);
                        }

                        // Only new pins go into markers; the self and friend markers must survive
                        // until the next draw and the people loop already added friends.
                        markers.add(m);
                    }

                    String eventSnippet = "";
                    eventSnippet += getString(R.string.triggered_by)+" " + eventobj.getString("nickname") + "\n";
                    eventSnippet += LeafUtility.convertToSmartDateTime(ctx, eventobj.getString("date")) + "\n";

                    // Small square icons used for the overlay on self and friend markers, chosen
                    // by the same "msg" values.
                    int emericonid = R.drawable.map_emergency_sq;
                    if (eventobj.getString("msg").equals("Fire")) {
                        emericonid = R.drawable.map_fire_sq;
                    } else if (eventobj.getString("msg").equals("Ambulance")) {
                        emericonid = R.drawable.map_ambulance_sq;
                    } else if (eventobj.getString("msg").equals("Burglar")) {
                        emericonid = R.drawable.map_thief_sq;
                    }

                    // Self and friend markers that took this event get their photo with the event
                    // icon on top.
                    if (!alreadyMarked && (userid == Settings.userid || (visibleFriendsMarkers != null && visibleFriendsMarkers.containsKey(userid)))) {
                        int dp = LeafUI.convertDpToPx(ctx, 32);
                        Bitmap emericon = LeafUI.decodeSampledBitmapFromResource(getResources(), emericonid, dp, dp);
                        emericon = Bitmap.createScaledBitmap(emericon, dp, dp, true);

                        Bitmap bm = UI.getProfilePhotoBitmap(ctx, userid, profilePhotoSizePx(), true, true, false);

                        // profile photo with the emergency icon drawn over its top-left corner
                        if (bm != null) {
                            // At density 2, dp is 64 px and the photo 74 px, so the canvas is 106
                            // px square, the photo is drawn at (32,32) and the 64 px icon at (0,0)
                            // overlaps its top-left corner.
                            Bitmap bmOverlay = Bitmap.createBitmap(bm.getWidth()+dp/2, bm.getHeight()+dp/2, bm.getConfig());
                            Canvas canvas = new Canvas(bmOverlay);
                            canvas.drawColor(Color.TRANSPARENT);

                            Paint paint = new Paint();
                            // CLEAR empties the canvas to transparent, and SRC then copies the
                            // photo and the icon pixels as they are.
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            canvas.drawPaint(paint);

                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                            canvas.drawBitmap(bm, dp/2, dp/2, paint);
                            canvas.drawBitmap(emericon, 0, 0, paint);

                            m.setIcon(BitmapDescriptorFactory.fromBitmap(bmOverlay));
                        }
                    }

                    // Keyed by event id, so a repeated id in the reply replaces the earlier entry.
                    eventContents.put(eventobj.getInt("eventid"), eventSnippet);
                    eventMarkers.put(eventobj.getInt("eventid"), m);
                }
            } else {
                // No events: the event button and count hide and any dialog is released, so
                // eventfitboundBtn clicks return early.
                findViewById(R.id.eventfitboundBtn).setVisibility(View.GONE);
                findViewById(R.id.eventfitboundBtn).clearAnimation();

                findViewById(R.id.eventCountTV).setVisibility(View.GONE);

                if (eventDialog != null) {
                    if (eventDialog.isShowing()) {eventDialog.dismiss();}

                    eventDialog.clearMem();
                    eventDialog = null;
                }
            }

            // restore the self marker once the user's own event is gone
            if (selfWasPanic && selfPanic == false) {
                Bitmap bm = UI.getProfilePhotoBitmap(ctx, Settings.userid, profilePhotoSizePx(), true, true, false);
                // Falls back to the default pin when no profile bitmap is available.
                selfMarker.setIcon(bm != null ? BitmapDescriptorFactory.fromBitmap(bm) : BitmapDescriptorFactory.defaultMarker());
                selfMarker.setSnippet("");
                selfMarker.setTitle(Settings.name);
            }

            // Runs after the draw so a fresh reply can trigger a new search round once a position
            // is known.
            searchNearby();

            // A "nearby" intent opens the event list if there are events; a "share_event" intent
            // centers on the given event and opens its window; either way the intent is then
            // cleared so it is handled once.
            if (pendingIntent != null) {
                if (pendingIntent.getStringExtra("type").equals("nearby")) {
                    if (eventMarkers.size() > 0) {
                        // Goes through onClick, which opens the event dialog.
                        findViewById(R.id.eventfitboundBtn).performClick();
                    } else {
                        LeafUtility.toast(ctx, R.string.event_not_found);
                    }
                } else if (pendingIntent.getStringExtra("type").equals("share_event")) {
                    // An intent without "eventid" looks up id 0 and reports the event as not found
                    // unless such an id exists.
                    int findid = pendingIntent.getIntExtra("eventid", 0);

                    if (eventMarkers == null || eventMarkers.containsKey(findid) == false) {
                        LeafUtility.toast(ctx, R.string.event_not_found);
                    } else {
                        Marker m = eventMarkers.get(findid);
                        goToMarker(m);
                        markerOnClick(m);
                    }
                }

                pendingIntent = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void goToMarker(Marker marker) {
        goToMarker(marker, true);
    }

    /**
     * Centers on the marker at the default zoom, bearing and tilt, either animated or as an
     * immediate jump.
     */
    public void goToMarker(Marker marker, boolean animateCamera) {
        if (map == null) return;

        CameraPosition cameraPosition = defaultCameraPosition().target(marker.getPosition()).build();
        if (animateCamera) {
           map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Sends one Places nearby-search request per type listed under the reply's "search" object,
     * centered on the self marker, with the reply's radius.
     */
    private void searchNearby()
    {
        // Each guard makes the call a no-op; the location listener and refreshMapItemsIfNeeded
        // call again later.
        if (shouldSearch == false || mapObjJson == null || selfMarker == null) return;

        try {
            JSONObject search = mapObjJson.getJSONObject("search");
            if (search.length() > 0) {
                int radius = search.getInt("radius");
                JSONArray types = search.getJSONArray("types");

                // The self marker still at its initial (0,0) produces "0.0,0.0", meaning no fix
                // has arrived yet.
                String location = selfMarker.getPosition().latitude+","+selfMarker.getPosition().longitude;
                // own position not known yet
                if (location.equals("0.0,0.0")) return;

                if (types.length() > 0) {
                    // Marks a new round so the first reply clears the previous round's markers.
                    searchRoundStarted = true;
                    for (int i=0; i<types.length(); i++) {
                        String url = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location="+location+"&radius="+radius+"&types="+types.getString(i)+"&sensor=false&key="+F.getGoogleMapApiKey();
                        LeafHttp.postAsync(ctx, url, "", searchMapNearbyResponse());
                    }

                    // Cleared only when requests were sent; with an empty types array nothing is
                    // sent and the flag stays set.
                    shouldSearch = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the map data on return to the screen when the last reply is more than five minutes
     * old or no reply has been received.
     */
    public void refreshIf5MinsPassed() {
        // Nothing happens before the first reply, during a load, or while a launch intent still
        // waits to be handled.
        if (lastRefreshMapSecs == 0 || isloadingmap || pendingIntent != null) return;
        long diffSecs = (System.currentTimeMillis()/1000) - lastRefreshMapSecs;
        F.log("last refresh = "+diffSecs);

        // 5*60 is 300 seconds: a reply at 1000 s reloads from 1301 s on.
        if (diffSecs > 5*60 || (!isloadingmap && !mapitemsloaded)) {
            load_map_objects();

            // An open event dialog would show stale data once the new reply is drawn, so it is
            // closed first.
            if (eventDialog != null && eventDialog.isShowing()) {
                eventDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nolocationTV) {
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }  else if (v.getId() == R.id.closemapBtn) {
            finish();
        }  else if (v.getId() == R.id.fitboundBtn) {
            // Frames all visible friends plus the self marker; nothing happens when there are no
            // visible friends.
            if (visibleFriendsMarkers == null || visibleFriendsMarkers.size() == 0) return;
            LatLngBounds.Builder builder = LatLngBounds.builder();

            for (Map.Entry<Integer, Marker> vfm : this.visibleFriendsMarkers.entrySet()) {
                builder.include(vfm.getValue().getPosition());
            }
            if (selfMarker != null) builder.include(selfMarker.getPosition());

            // 150 is the padding in pixels between the bounds and the map edges.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
        } else if (v.getId() == R.id.eventfitboundBtn) {
        	// Opens the event list; the dialog exists whenever the last draw had events.
        	if (eventMarkers == null || eventMarkers.size() == 0) return;

            if (eventDialog != null) {
                eventDialog.show();
            }
        } else if (v.getId() == R.id.gohomeBtn) {
            // Moves to the home pin and opens its window; nothing happens when the reply had no
            // home.
            if (homeMarker != null) {
                goToMarker(homeMarker);
                markerOnClick(homeMarker);
            }
        } else if (v.getId() == R.id.refreshBtn) {
            load_map_objects();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The provider check and the age-based reload run only once resumeCount exceeds 1.
        if (resumeCount > 1) {
            checkLocationProvider();
            refreshIf5MinsPassed();
        }
    }

    /**
     * Shows the no-location notice when neither GPS nor network location is enabled; a provider
     * whose check throws is treated as off.
     */
    private void checkLocationProvider() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean gpsProvider = false;
        try {
            gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {}

        boolean networkProvider = false;
        try {
            networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {}

        if (!gpsProvider && !networkProvider) {
            findViewById(R.id.nolocationTV).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.nolocationTV).setVisibility(View.GONE);
        }
    }

    /**
     * Detaches every listener before clearing the map so no callback reaches this activity once
     * map is null.
     */
    private void clearMap() {
        if (map != null) {
            map.setOnInfoWindowClickListener(null);
            map.setInfoWindowAdapter(null);
            map.setOnMapClickListener(null);
            map.setOnMarkerClickListener(null);
            map.setOnMyLocationChangeListener(null);
            map.clear();
            map = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

       // A dialog whose events field is null after restore is dismissed.
       if (eventDialog != null && eventDialog.events == null) 
       {
           eventDialog.dismiss();
       }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared first so the static reference never outlives the activity.
        instance = null;
        if (eventDialog != null) {
            if (eventDialog.isShowing()) {eventDialog.dismiss();}

            // The dialog is released even when it is not showing.
            eventDialog.clearMem();
        }
        eventDialog = null;

        try{
            clearMap();

            mapObjJson = null;
            markers = null;
            searchMarkers = null;
            storeMarkers = null;
            searchMarkerContents = null;
            selfMarker = null;
            homeMarker = null;
            eventMarkers = null;
            visibleFriendsMarkers = null;
            eventContents = null;
            lastMapLocation = null;
            pendingIntent = null;

        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Details for one search place: its marker, the vicinity snippet, the reference used for the
     * details request, and the phone number once fetched.
     */
    private class SearchMarkerContent {
    	
		private Marker marker;
		private String snippet;
		/**
		 * Null until a details reply arrives, then the number or an empty string; markerOnClick
		 * uses null to decide whether to request details.
		 */
		private String phonenumber;
		/**
		 * Taken from the search reply's "reference" field and sent as the details request's
		 * reference parameter.
		 */
		private String reference;

        public SearchMarkerContent(Marker marker, String snippet, String reference) {
            this.marker = marker;
            this.snippet = snippet;
            this.reference = reference;
        }
    }
}
