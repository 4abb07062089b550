/*
 * Binds the address form widgets that already exist in an activity's layout: three text form items
 * are created with empty values and attached to their containers, and the city, state and country
 * spinners are looked up by id. The fields are public for callers to read and fill.
 */
package com.leaf.app.uiobject;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.leaf.appsdk.R;
import com.leaf.common.uiobject.EditTextFormItem;

public class AddressInputView {

    public EditTextFormItem address1ET;
    public EditTextFormItem address2ET;
    public EditTextFormItem postcodeET;
    public Spinner citySpinner;
    public Spinner stateSpinner;
    public Spinner countrySpinner;

    /**
     * The activity's content view must already hold these ids; findViewById returns null for a
     * missing id, leaving the matching spinner null.
     */
    public AddressInputView(Activity activity){

        address1ET = new EditTextFormItem(activity, null, activity.getString(R.string.street_address1), "", "");
        address1ET.setViewGroupFromXml((ViewGroup)activity.findViewById(R.id.address1FormItem));

        address2ET = new EditTextFormItem(activity, null, activity.getString(R.string.street_address2), "", "");
        address2ET.setViewGroupFromXml((ViewGroup)activity.findViewById(R.id.address2FormItem));

        postcodeET = new EditTextFormItem(activity, null, activity.getString(R.string.postcode), "", "");
        postcodeET.setViewGroupFromXml((ViewGroup)activity.findViewById(R.id.postcodeFormItem));

        citySpinner = (Spinner)activity.findViewById(R.id.citySpinner);
        stateSpinner = (Spinner)activity.findViewById(R.id.stateSpinner);
        countrySpinner = (Spinner)activity.findViewById(R.id.countrySpinner);

    }


}
