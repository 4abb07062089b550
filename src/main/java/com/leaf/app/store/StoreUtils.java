/*
 * Fills three cascading spinners (country, state, city) from a flat list of delivery locations and
 * reports the chosen location through a DeliveryLocationSelected callback. Countries are listed
 * once per id. Choosing a country refills the state spinner, choosing a state refills the city
 * spinner, and choosing a city resolves the matching location. A location with an empty city name
 * stands for every area of its state and appears as the last city entry. Default names are matched
 * case-insensitively to preselect entries, and the callback is invoked from whichever level has no
 * further list to show.
 */
package com.leaf.app.store;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.leaf.app.obj.StoreDeliveryLocation;
import com.leaf.appsdk.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class StoreUtils
{
    /**
     * Only sets up spinners and listeners; the callback fires later as selections occur. The
     * listeners match locations by country, state and city names, while the country and state
     * lists are keyed by ids. The callback may receive null when no location matches.
     */
    public static void buildDeliveryLocationSpinners(final Context context, final ArrayList<StoreDeliveryLocation> listoflocations, String defaultcountry, final String defaultstate, final String defaultcity, final Spinner spinnercountry, final Spinner spinnerstate, final Spinner spinnercity, final DeliveryLocationSelected select, final boolean includeallareastext)
    {
        // The maps are keyed by id strings and keep insertion order, so position i in a spinner
        // equals index i of values().toArray(). The state and city listeners depend on this to
        // turn a position back into a name.
        final LinkedHashMap<String, String> countrylist = new LinkedHashMap<String, String>();
        final LinkedHashMap<String, String> statelist = new LinkedHashMap<String, String>();
        final ArrayList<String> citylist = new ArrayList<String>();

        // List of countries
        for(StoreDeliveryLocation location : listoflocations)
        {
            // Only the first name seen for each country id is kept.
            if(!countrylist.containsKey("" + location.countryId)) { countrylist.put("" + location.countryId, location.countryName); }
        }

        // Load countries
        ArrayAdapter<String> countryadapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, countrylist.values().toArray(new String[0]));
        spinnercountry.setVisibility(View.VISIBLE);
        spinnercountry.setAdapter(countryadapter);

        // Country spinner on select
        spinnercountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Show states
                String selectedcountryname = (String) countrylist.values().toArray()[position];
                statelist.clear();
                StoreDeliveryLocation checkeddeliverylocation = null;
                for(StoreDeliveryLocation location : listoflocations)
                {
                    if(location.countryName.equals(selectedcountryname))
                    {
                        if(!statelist.containsKey("" + location.stateId)) { statelist.put("" + location.stateId, location.stateName); }
                        // The last matching location is kept and reported only in the branch where
                        // no states were collected.
                        checkeddeliverylocation = location;
                    }
                }
                if(statelist.size() > 0)
                {
                    ArrayAdapter<String> stateadapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, statelist.values().toArray(new String[0]));
                    spinnerstate.setAdapter(stateadapter);
                    spinnerstate.setVisibility(View.VISIBLE);
                    // Auto choose previous state
                    if(defaultstate != null && defaultstate.length() > 0)
                    {
                        // The first state whose name matches the default, ignoring case, is
                        // selected, which in turn fires the state listener.
                        for(int ix = 0; ix < stateadapter.getCount(); ix++)
                        {
                            String statename = stateadapter.getItem(ix).toString();
                            if(statename.toLowerCase().equals(defaultstate.toLowerCase()))
                            {
                                spinnerstate.setSelection(ix);
                                break;
                            }
                        }
                    }
                }
                else
                {
                    spinnerstate.setVisibility(View.GONE);
                    spinnercity.setVisibility(View.GONE);
                    // Notify the selected location
                    if(select != null) { select.onSelected(checkeddeliverylocation); }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Auto choose previous country
        if(defaultcountry != null && defaultcountry.length() > 0)
        {
            // The country listener is attached above before this selection, so choosing the
            // default country fills the state spinner.
            for(int ix = 0; ix < countryadapter.getCount(); ix++)
            {
                String countryname = countryadapter.getItem(ix).toString();
                if(countryname.toLowerCase().equals(defaultcountry.toLowerCase()))
                {
                    spinnercountry.setSelection(ix);
                    break;
                }
            }
        }

        // State spinner on select
        spinnerstate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Show cities
                String selectedcountryname = (String) countrylist.values().toArray()[spinnercountry.getSelectedItemPosition()];
                // The country name is read from the country spinner's current position, so it
                // always reflects the current country selection.
                String selectedstatename = (String) statelist.values().toArray()[position];
                citylist.clear();
                boolean hasallareas = false;
                StoreDeliveryLocation checkeddeliverylocation = null;
                for(StoreDeliveryLocation location : listoflocations)
                {
                    if(location.countryName.equals(selectedcountryname) && location.stateName.equals(selectedstatename))
                    {
                        // An empty city name marks a location covering the whole state, so it is
                        // not added as a named city.
                        if(location.cityName.length() == 0) { hasallareas = true; }
                        else { if (!citylist.contains(location.cityName)) { citylist.add(location.cityName); } }
                        checkeddeliverylocation = location;
                    }
                }
                // For example, cities "A" and "B" plus an empty-city location give ["A", "B",
                // other cities]; an empty-city location alone gives [all cities].
                if(hasallareas)
                {
                    // The city listener reads this tag to tell whether the last position is the
                    // all-areas entry.
                    spinnercity.setTag("hasempty"); // Marks the last entry as the location without a city
                    // Add the all/other cities entry
                    if(citylist.size() == 0) { citylist.add(context.getString(R.string.all_cities)); }
                    else { citylist.add(context.getString(R.string.other_cities)); }
                }
                else
                {
                    spinnercity.setTag(null);
                }
                if(citylist.size() > 0)
                {
                    // Auto choose previous city
                    String autochosencitystring = null;
                    ArrayAdapter<String> cityadapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, citylist);
                    spinnercity.setVisibility(View.VISIBLE);
                    spinnercity.setAdapter(cityadapter);
                    if(defaultcity != null && defaultcity.length() > 0)
                    {
                        for(int ix = 0; ix < cityadapter.getCount(); ix++)
                        {
                            String cityname = cityadapter.getItem(ix).toString();
                            if(cityname.toLowerCase().equals(defaultcity.toLowerCase()))
                            {
                                autochosencitystring = defaultcity;
                                spinnercity.setSelection(ix);
                                break;
                            }
                        }
                    }
                    // If no default city matched and an all-areas entry exists, that last entry is
                    // selected.
                    if(autochosencitystring == null
                            && hasallareas) // Default to the all/other cities entry
                    {
                        spinnercity.setSelection(spinnercity.getAdapter().getCount() - 1);
                    }
                }
                else
                {
                    // The city list is empty here only when the state has no named cities and no
                    // empty-city location, so the last matching location, possibly null, is
                    // reported.
                    spinnercity.setVisibility(View.GONE);
                    // Notify the selected location
                    if(select != null) { select.onSelected(checkeddeliverylocation); }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // City spinner on select
        spinnercity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String selectedcountryname = (String) countrylist.values().toArray()[spinnercountry.getSelectedItemPosition()];
                String selectedstatename = (String) statelist.values().toArray()[spinnerstate.getSelectedItemPosition()];
                String selectedcityname = citylist.get(position);
                // This is true only when the tag was set and the last position is chosen.
                // Otherwise the chosen label is compared directly with city names.
                boolean isselectingallareas = spinnercity.getTag() != null && position == spinnercity.getAdapter().getCount() - 1;
                // Find the selected location
                StoreDeliveryLocation checkeddeliverylocation = null;
                for(StoreDeliveryLocation location : listoflocations)
                {
                    if(location.countryName.equals(selectedcountryname) && location.stateName.equals(selectedstatename))
                    {
                        // If several locations match the names, the last one in the list wins.
                        if((isselectingallareas && location.cityName.length() == 0)
                                || (location.cityName.equals(selectedcityname)))
                        {
                            checkeddeliverylocation = location;
                        }

                    }
                }
                // Notify the selected location
                if(select != null) { select.onSelected(checkeddeliverylocation); }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * The callback may receive null when no location matches the current selection.
     */
    public interface DeliveryLocationSelected { void onSelected(StoreDeliveryLocation selectedlocation); }
}
