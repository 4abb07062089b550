/*
 * Shows three checkboxes for call audio options (echo, noise and VAD) and keeps each in the
 * default SharedPreferences under the keys declared here. onCreate reads each stored value, with
 * true as the fallback, checks the box when it is true, then attaches a listener that writes every
 * toggle back.
 */
package com.leaf.app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;

public class SIPSettingsActivity extends LeafActivity {

    /**
     * Public keys, so other code can read the same preferences these checkboxes write.
     */
    public static final String PREFKEY_ECHO = "sip_echo";
    public static final String PREFKEY_NOISE = "sip_noise";
    public static final String PREFKEY_VAD = "sip_vad";

    public static final boolean ECHO_DEFAULT_SETTINGS = true;
    public static final boolean NOISE_DEFAULT_SETTINGS = true;
    public static final boolean VAD_DEFAULT_SETTINGS = true;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_callsettings);

        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle("Call Settings");

        final SharedPreferences sp = F.getDefaultSharedPreferences(ctx);
        // A stored true, or no stored value, checks the box; a stored false leaves the box as the
        // layout set it.
        if (sp.getBoolean(PREFKEY_ECHO, true))
            ((CheckBox)findViewById(R.id.echo_cb)).setChecked(true);
        ((CheckBox)findViewById(R.id.echo_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(PREFKEY_ECHO, isChecked);
                editor.apply();
            }
        });

        if (sp.getBoolean(PREFKEY_NOISE, true))
            ((CheckBox)findViewById(R.id.noise_cb)).setChecked(true);
        ((CheckBox)findViewById(R.id.noise_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(PREFKEY_NOISE, isChecked);
                editor.apply();
            }
        });

        if (sp.getBoolean(PREFKEY_VAD, true))
            ((CheckBox)findViewById(R.id.vad_cb)).setChecked(true);
        ((CheckBox)findViewById(R.id.vad_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(PREFKEY_VAD, isChecked);
                editor.apply();
            }
        });
    }

    /**
     * Left empty because onCreate does all of this screen's setup.
     */
    @Override
    protected void setupPage() {
    }

    @Override
    public void onResume() {
        super.onResume();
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
