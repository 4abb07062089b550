/*
 * Builds one form screen that sends one of three kinds of request, chosen by the "action" intent
 * extra: create a community group, create a store account, or join a nearby residential group.
 * setupPage shows the matching content sections, pre-fills name, email and phone from Settings,
 * and wires the submit button. The submit handler checks the visible fields, builds a parameter
 * string and posts it to groups/request-community-v2.php. For the join path setupPage runs twice:
 * first it syncs the country, state and city data and returns, then its success callback sets
 * refreshedAddress and calls setupPage again, which loads nearby groups into a spinner and fills
 * gids in the same order.
 */
package com.leaf.app.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.AddressInputView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestCommunityActivity extends LeafActivity {

    /**
     * The three request kinds; setupPage picks one from the action extra and the submit handler
     * branches on it.
     */
    private enum RequestType {
        JoinTaman,
        Community,
        Store
    };
    private RequestType requestType;
    private AddressInputView addressInputView;
    /**
     * Latest ids reported by the country, state and city spinner callbacks; they stay 0 until a
     * callback fires, and a zero id_country blocks the join submit.
     */
    private int id_country, id_state, id_city;
    /**
     * Set only after the location sync succeeds, so the second setupPage pass skips the sync and
     * builds the join form.
     */
    private boolean refreshedAddress;
    /**
     * Group ids parallel to the spinner entries: gids[i] belongs to the name shown at spinner
     * position i, so a selected position maps straight to an id.
     */
    private int[] gids;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_request_community);

        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle("");

        // setupPage holds all view wiring because it is also re-entered from the sync callbacks.
        setupPage();
    }

    @Override
    protected void setupPage() {
        // Each of the values "community", "store" and "taman" sets requestType and decides which
        // of the four content sections is visible.
        String action = getIntent().getStringExtra("action");
        if (action.equals("community")) {
            requestType = RequestType.Community;
            __updateWindowTitle(getString(R.string.create_community_group));
            ((TextView)findViewById(R.id.exp)).setText(R.string.submit_we_contact_you);
            // Tapping the explanation text opens an external page.
            findViewById(R.id.exp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LeafUtility.openExternalURL(ctx, "http://community-portal.example");
                }
            });

            // The home address section stays hidden here, so the address pre-fill further down is
            // skipped for this request type.
            findViewById(R.id.communityContent).setVisibility(View.VISIBLE);
            findViewById(R.id.tamanContent).setVisibility(View.GONE);
            findViewById(R.id.storeContent).setVisibility(View.GONE);
            findViewById(R.id.homeaddressContent).setVisibility(View.GONE);
        }
        else if (action.equals("store")) {
            requestType = RequestType.Store;
            __updateWindowTitle(getString(R.string.create_store_acc));
            ((TextView)findViewById(R.id.exp)).setText(R.string.submit_we_contact_you);
            findViewById(R.id.exp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LeafUtility.openExternalURL(ctx, "http://community-portal.example");
                }
            });

            findViewById(R.id.communityContent).setVisibility(View.GONE);
            findViewById(R.id.tamanContent).setVisibility(View.GONE);
            findViewById(R.id.storeContent).setVisibility(View.VISIBLE);
            findViewById(R.id.homeaddressContent).setVisibility(View.GONE);
        }
        else if (action.equals("taman")) {
            requestType = RequestType.JoinTaman;
            __updateWindowTitle(getString(R.string.join_my_residential_community));
            // The form stays hidden until the nearby group list arrives; loadNearbyTamans makes it
            // visible on a successful response.
            findViewById(R.id.form).setVisibility(View.GONE);

            // First pass: sync the location data for the user's country, then re-run setupPage
            // from the success callback; on failure a center button lets the user call setupPage
            // again. The return below stops this pass before any field or button wiring, so that
            // wiring happens only on the post-sync pass.
            if (!refreshedAddress) {
                //refresh address (country, state & city) from remote db
                __showLoadingIndicator(true);
                __hideCenterButton();
                API.syncAllStateCityDB(ctx, Settings.id_country, true, new Runnable() {
                    @Override
                    public void run() {
                        refreshedAddress = true;
                        setupPage();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        //error
                        __hideLoadingIndicator();
                        __showCenterButton(new Runnable() {
                            @Override
                            public void run() {
                                setupPage();
                            }
                        });
                    }
                });
                return;
            }
            // Clears the indicator and retry button left by the first pass.
            __hideLoadingIndicator();
            __hideCenterButton();

            loadNearbyTamans();

            ((EditText)findViewById(R.id.emailET)).setEnabled(false);
            ((TextView)findViewById(R.id.exp)).setText(R.string.submit_wait_management_contact);

            // The email field is shown but disabled, and the join branch of the submit handler
            // never reads it.
            findViewById(R.id.communityContent).setVisibility(View.GONE);
            findViewById(R.id.tamanContent).setVisibility(View.VISIBLE);
            findViewById(R.id.storeContent).setVisibility(View.GONE);
            findViewById(R.id.homeaddressContent).setVisibility(View.VISIBLE);
        }

        ((TextView)findViewById(R.id.fullnameET)).setText(Settings.legalname);
        ((TextView)findViewById(R.id.emailET)).setText(Settings.email);
        ((TextView)findViewById(R.id.phoneET)).setText(Settings.phonenumber);

        //pre-fill home address
        addressInputView = new AddressInputView(ctx);
        // Address pre-fill and the location spinners are set up only when the home address section
        // is visible, which here is only the join path.
        if (findViewById(R.id.homeaddressContent).getVisibility()==View.VISIBLE) {
            addressInputView.address1ET.getEditText().setText(Settings.address1);
            addressInputView.address2ET.getEditText().setText(Settings.address2);
            addressInputView.postcodeET.getEditText().setText(Settings.postcode);
            // Each callback stores its id in the activity fields read by the join branch of the
            // submit handler.
            UI.buildCountryStateCitySpinners(ctx, addressInputView.countrySpinner, false, addressInputView.stateSpinner, addressInputView.citySpinner, new UI.OnCountryStateCitySpinnerChange() {
                @Override
                public void onCountryChanged(int id_country) {
                    RequestCommunityActivity.this.id_country = id_country;
                }
                @Override
                public void onStateChanged(int id_state) {
                    RequestCommunityActivity.this.id_state = id_state;
                }
                @Override
                public void onCityChanged(int id_city) {
                    RequestCommunityActivity.this.id_city = id_city;
                }
            });
        }

        // Re-registered on every pass of setupPage; setOnClickListener replaces any earlier
        // listener on the button.
        findViewById(R.id.submitbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Name and phone are required for every request type and start the parameter
                // string.
                String fullname = ((EditText)findViewById(R.id.fullnameET)).getText().toString();
                String phone_number = ((EditText)findViewById(R.id.phoneET)).getText().toString();
                if (fullname.length()==0 || phone_number.length()==0) {
                    LeafUI.showMessageBox(ctx, R.string.sorry, R.string.all_fields_required, null);
                    return;
                }

                String params = "&legalname="+F.urlEncode(fullname);
                params+="&phonenumber="+F.urlEncode(phone_number);

                if (requestType==RequestType.Community) {
                    // The spinner position indexes the community_types string array, so the array
                    // must list entries in the spinner's order; the type text is sent, not the
                    // index. Example: position 2 sends the array's third string.
                    int communitytypeID = ((Spinner)findViewById(R.id.communitytypeSpinner)).getSelectedItemPosition();
                    String communitytype = getResources().getStringArray(R.array.community_types)[communitytypeID];
                    String communityname = ((EditText)findViewById(R.id.communitynameET)).getText().toString();
                    String communityaddress = ((EditText)findViewById(R.id.communityaddressET)).getText().toString();
                    String email = ((EditText)findViewById(R.id.emailET)).getText().toString();

                    // All four community fields must be non-empty; the first empty one stops the
                    // submit with the same message.
                    if (communityname.length()==0 || communitytype.length()==0 || communityaddress.length()==0 || email.length()==0) {
                        LeafUI.showMessageBox(ctx, R.string.sorry, R.string.all_fields_required, null);
                        return;
                    }

                    params+="&action=community";
                    params+="&community_name="+F.urlEncode(communityname);
                    params+="&community_type="+F.urlEncode(communitytype);
                    params+="&address="+F.urlEncode(communityaddress);
                    params+="&email="+F.urlEncode(email);

                } else if (requestType==RequestType.Store) {
                    String storeaddress = ((EditText)findViewById(R.id.storeaddressET)).getText().toString();
                    String email = ((EditText)findViewById(R.id.emailET)).getText().toString();
                    String storename = ((EditText)findViewById(R.id.storenameET)).getText().toString();
                    String storecat = ((EditText)findViewById(R.id.storecatET)).getText().toString();

                    // All four store fields must be non-empty before anything is posted.
                    if (storename.length()==0 || storecat.length()==0 || storeaddress.length()==0 || email.length()==0) {
                        LeafUI.showMessageBox(ctx, R.string.sorry, R.string.all_fields_required, null);
                        return;
                    }

                    params+="&action=store";
                    params+="&store_name="+F.urlEncode(storename);
                    params+="&store_type="+F.urlEncode(storecat);
                    params+="&address="+F.urlEncode(storeaddress);
                    params+="&email="+F.urlEncode(email);

                } else {
                    String homeaddress1 = addressInputView.address1ET.getValue();
                    String homeaddress2 = addressInputView.address2ET.getValue();
                    String postcode = addressInputView.postcodeET.getValue();
                    if (homeaddress1.length()==0 || id_country==0) {
                        LeafUI.showMessageBox(ctx, R.string.sorry, R.string.all_fields_required, null);
                        return;
                    }

                    //request to join taman
                    Spinner tamanNames = (Spinner)findViewById(R.id.tamanSpinner);
                    // The selected position is mapped through gids; for example position 1 with
                    // gids {12, 40} sends groupid=40.
                    int groupID = gids[tamanNames.getSelectedItemPosition()];

                    params+="&action=jointaman";
                    params+="&groupid="+groupID;
                    params+="&address1="+F.urlEncode(homeaddress1);
                    params+="&address2="+F.urlEncode(homeaddress2);
                    params+="&postcode="+F.urlEncode(postcode);
                    // The location ids are appended as plain ints, so a state or city never chosen
                    // is sent as 0.
                    params+="&id_city="+id_city;
                    params+="&id_state="+id_state;
                    params+="&id_country="+id_country;
                }

                // Shown before the post and hidden again in the response handler.
                __showLoadingIndicator(false);
                API.postAsync(ctx, "groups/request-community-v2.php", params, new API.APIResponseHandler() {
                    @Override
                    public void processResponse(API.APIResponse response) {
                        // If ctx has become null by the time the response arrives, nothing on
                        // screen is touched.
                        if (ctx==null)
                            return;
                        __hideLoadingIndicator();

                        if (response.ok()) {
                            LeafUI.showMessageBox(ctx, R.string.success, R.string.request_sent, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runs when the success dialog is dismissed: the join path
                                    // refreshes settings, the other paths hide the submit button
                                    // so the same request cannot be sent again from this screen.
                                    if (requestType==RequestType.JoinTaman)
                                        API.refreshSettingsAsync(ctx, null, null);
                                    else {
                                        //requestType==RequestType.Community || requestType==RequestType.Store
                                        findViewById(R.id.submitbtn).setVisibility(View.GONE);
                                    }
                                }
                            }, false);
                        } else {
                            // Any failed response shows its error popup and leaves the form as it
                            // is, so the user can submit again.
                            response.popupError(ctx);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches nearby groups with a retry button and fills tamanSpinner and gids from the "groups"
     * array; an empty list, a JSON parse failure or status -2 shows a message whose dismissal
     * closes the activity.
     */
    private void loadNearbyTamans() {
        API.postAsyncWithRetryButton(ctx, "groups/nearby-taman.php", null, new API.APIResponseHandler() {

            @Override
            public void processResponse(API.APIResponse response) {
                if (response.ok()) {
                    findViewById(R.id.form).setVisibility(View.VISIBLE);

                    try {
                        JSONArray groupArray = response.obj.getJSONArray("groups");
                        // Both arrays are sized and filled in one loop so names and ids share each
                        // index.
                        if (groupArray.length()>0) {
                            String[] groups = new String[groupArray.length()];
                            gids = new int[groupArray.length()];
                            for (int i=0; i<groupArray.length(); i++) {
                                JSONObject group = groupArray.getJSONObject(i);

                                int groupID = group.getInt("groupid");
                                String groupName = group.getString("groupname");
                                groups[i] = groupName;
                                gids[i] = groupID;
                            }

                            ((Spinner)findViewById(R.id.tamanSpinner)).setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, groups));

                        } else {
                            //no result. show error msg
                            LeafUI.showMessageBox(ctx, R.string.sorry, R.string.no_taman_nearby, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }, false);
                        }
                    } catch (JSONException e) {
                        // A missing or malformed group entry is treated like an empty list: the
                        // message is shown and the activity closes.
                        e.printStackTrace();
                        //error
                        LeafUI.showMessageBox(ctx, R.string.sorry, R.string.no_taman_nearby, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, false);
                    }

                } else {
                    // Only status -2 shows the message and closes the screen; other failures show
                    // nothing here.
                    if (response.statusCode(-2)) {
                        LeafUI.showMessageBox(ctx, R.string.sorry, R.string.no_taman_nearby, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, false);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeCount>0) {

        }
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs only when __onBackPressedBehaviors returns true.
        if (!__onBackPressedBehaviors())
            return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
