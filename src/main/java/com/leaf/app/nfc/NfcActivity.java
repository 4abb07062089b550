/*
 * Receives NFC tag intents, turns the tag id into a hex string and routes the user to a group's
 * NFC screen. For a known tag, its group decides the target: patrol v2 wins over check-in when
 * both are enabled, and with neither the activity just finishes. An unknown tag opens a group
 * picker, and the chosen group goes through the same routing. Either target gets the group id and
 * tag uid as extras and is reordered to the front if already running. The activity also finishes
 * when the intent carries no tag.
 */
package com.leaf.app.nfc;

import android.annotation.TargetApi;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;

import com.leaf.app.database.DB;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.obj.DbNfcTag;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class NfcActivity extends LeafActivity {
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        // Only a blank layout is shown, because this activity just routes elsewhere; setupPage is
        // left empty.
        setContentView(R.layout.layout_blank);
        
        handleIntent(getIntent());
	}
 
	@Override
	protected void setupPage() {
		// to be left blank
	}
	
	@Override
    public void onResume(){
        super.onResume();
        
    }
	
	@Override
	protected void onPause() {		  
		super.onPause();
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		F.log("NfcActivity: nfc new intent!");
		// Tags delivered to an existing instance take the same path as the launching intent.
		handleIntent(intent);
	}
	
	@SuppressWarnings("deprecation")
	private void handleIntent(Intent intent) {	
		F.log("NfcActivity: handleIntent()");
		
		Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if(tag == null){
			finish();
			return;
		}
		
		// For example, id bytes {0x04, (byte)0xA1} give "0x04a1", which is then used to look up
		// the stored tag.
		final String tag_uid = NfcActivity.bytesToHexString(tag.getId());
		F.log("nfc tag uid = " + tag_uid);
		
		DbNfcTag nfctag = DB.getNfcTagFromUid(ctx, tag_uid);
		
		if(nfctag != null){
			// NFC tag found
			F.log("NfcActivity: tag found");
			
			DbGroup group = DB.getGroupObject(ctx, nfctag.id_group);
			
			// The patrol v2 flag is checked first, so it takes priority when a group has both
			// features enabled.
			if(group.nfc_patrol_v2_enabled == 1){
				F.log("NfcActivity: bring to NfcPatrolV2Activity");
				finish();
				
				Intent _intent = new Intent(ctx, NfcPatrolV2Activity.class);
				_intent.putExtra("id_group", group.groupid);
				_intent.putExtra("tag_uid", tag_uid);
				_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				ctx.startActivity(_intent);
				
			}else if(group.nfc_check_in_enabled == 1){
				F.log("NfcActivity: bring to NfcCheckInV1Activity");
				finish();
				
				Intent _intent = new Intent(ctx, NfcCheckInV1Activity.class);
				_intent.putExtra("id_group", group.groupid);
				_intent.putExtra("tag_uid", tag_uid);
				_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				ctx.startActivity(_intent);
			}else{
				// impossible
				F.log("NfcActivity: impossible. finish");
				finish();
			}
			
		}else{			
			// NFC tag not found; ask for reference group
			F.log("NfcActivity: tag not found. showSelectGroupDialog ask user to choose group");
			
			// The activity stays open behind the picker; the chosen id returns through newGroupId,
			// which repeats the routing above with the same tag uid.
			UI.showSelectGroupDialog(ctx, 
						0, null, 
						false, false, 
						"nfc_patrol_v1_and_v2", 
						true, 
						false, 
						new UI.GroupChangedListener(){
							public void newGroupId(int groupid){
								F.log( "NfcActivity: selected newGroupId = " + groupid );
								DbGroup group = DB.getGroupObject(ctx, groupid);
								
								if(group.nfc_patrol_v2_enabled == 1){
									F.log("NfcActivity: bring to NfcPatrolV2Activity");
									finish();
									
									Intent _intent = new Intent(ctx, NfcPatrolV2Activity.class);
									_intent.putExtra("id_group", group.groupid);
									_intent.putExtra("tag_uid", tag_uid);
									_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									ctx.startActivity(_intent);
									
								}else if(group.nfc_check_in_enabled == 1){
									F.log("NfcActivity: bring to NfcCheckInV1Activity");
									finish();
									
									Intent _intent = new Intent(ctx, NfcCheckInV1Activity.class);
									_intent.putExtra("id_group", group.groupid);
									_intent.putExtra("tag_uid", tag_uid);
									_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									ctx.startActivity(_intent);
								}else{
									// impossible
									F.log("NfcActivity: impossible. finish");
									finish();
								}
							}
						}, false);
		}
	}
	
	/**
	 * Returns null for null or empty input, and otherwise "0x" followed by two lowercase hex
	 * digits per byte, since Character.forDigit yields lowercase letters.
	 */
	public static String bytesToHexString(byte[] bytes) 
	{
	    StringBuilder sb = new StringBuilder("0x");
	    if (bytes == null || bytes.length <= 0)
	        return null;

	    char[] buffer = new char[2];
	    for (int i = 0; i < bytes.length; i++)
	    {
	        // The byte is promoted to int with sign extension, so the mask keeps only the high
	        // nibble. For example, (byte)0xA1 is -95, which after >>>4 and &0x0F gives 10, written
	        // as 'a'.
	        buffer[0] = Character.forDigit((bytes[i] >>> 4) & 0x0F, 16);
	        buffer[1] = Character.forDigit(bytes[i] & 0x0F, 16);
	        sb.append(buffer);
	    }

	    return sb.toString();
	}
	
}
