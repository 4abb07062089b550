/*
 * Shows the financier and solicitor contact details of one house that the caller passes as JSON in
 * the "housejson" extra. onCreate parses that JSON and finishes at once if parsing fails or if all
 * four contact lists are empty. Otherwise it titles the window with the unit and group name and
 * defers setupPage. setupPage appends a heading and a text block for each contact, in this order:
 * financiers, loan solicitors, developer solicitors, buyer solicitors. getFinancierTV and
 * getSolicitorTV build those blocks as labelled lines with tappable phone numbers and bold labels.
 */
package com.leaf.app.iwantto.house;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.obj.House;
import com.leaf.app.obj.HouseFinancierContactInfo;
import com.leaf.app.obj.HouseSolicitorContactInfo;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPropertyContactInfoActivity extends LeafActivity {

	private House house;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String housejson = this.getIntent().getStringExtra("housejson");
		if(housejson != null){
			try {
				house = House.fromJsonObject(ctx, new JSONObject(housejson));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A JSON error leaves house null, so it also ends here. Finishing before setContentView
		// means the activity never shows an empty screen.
		if(house == null || (house.loanSolicitorContactInfos.size() ==0 && house.buyerSolicitorContactInfos.size() == 0 && house.developerSolicitorContactInfos.size() == 0 && house.financierContactInfos.size() ==0)){
			this.finish();
			return;
		}else{
	        this.setContentView(R.layout.layout_linearlayout);

			this.__setSideMenuAndBackBtn(false, true);
			this.__setupWindowTitle(getString(R.string.contact_info), house.unitid + ", " + house.groupName);
			
			// From here on house is non-null and has at least one contact, which setupPage relies
			// on.
			__delaySetupPage();
		}
    }
    
    @Override
    protected void setupPage() {
		LinearLayout mainContent = (LinearLayout)this.findViewById(R.id.mainContent);
		
		if(house.financierContactInfos.size() >0){
			for(int i=0;i<house.financierContactInfos.size();i++){
				// The heading is added inside the loop, so two financiers get two "financier"
				// headings.
				__addDarkGrayTitleTextView(mainContent, R.string.financier);
				mainContent.addView(getFinancierTV(house.financierContactInfos.get(i)));
			}
		}
		if(house.loanSolicitorContactInfos.size() >0){
			for(int i=0;i<house.loanSolicitorContactInfos.size();i++){
				__addDarkGrayTitleTextView(mainContent, R.string.loan_solicitor);
				mainContent.addView(getSolicitorTV(house.loanSolicitorContactInfos.get(i)));
			}
		}
		if(house.developerSolicitorContactInfos.size() >0){
			for(int i=0;i<house.developerSolicitorContactInfos.size();i++){
				__addDarkGrayTitleTextView(mainContent, R.string.developer_solicitor);
				mainContent.addView(getSolicitorTV(house.developerSolicitorContactInfos.get(i)));
			}
		}
		if(house.buyerSolicitorContactInfos.size() > 0){
			for(int i=0;i<house.buyerSolicitorContactInfos.size();i++){
				__addDarkGrayTitleTextView(mainContent, R.string.buyer_solicitor);
				mainContent.addView(getSolicitorTV(house.buyerSolicitorContactInfos.get(i)));
			}
		}
	}
    
    private TextView getFinancierTV(HouseFinancierContactInfo obj){
		TextView v = new TextView(ctx);
		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		v.setTextSize(16);
		int p = LeafUI.convertDpToPx(ctx, 8);
		v.setPadding(p, p, p, p);
		v.setTextColor(Color.BLACK);
		// Each present field appends a blank line, the label, a newline and the value. The trim
		// removes the leading blank lines, so a contact with only a name and a number becomes
		// "label\nvalue\n\nlabel\nvalue".
		String s = "";
		
		if(obj.name != null && obj.name.length() > 0){
			s += "\n\n" + getString(R.string.name) + "\n" + obj.name;
		}
		if(obj.contact_number != null && obj.contact_number.length() > 0){
			s += "\n\n" + getString(R.string.contact_number) + "\n" + obj.contact_number;
		}
		if(obj.fax_number != null && obj.fax_number.length() > 0){
			s += "\n\n" + getString(R.string.fax_number) + "\n" + obj.fax_number;
		}
		if(obj.address != null && obj.address.length() > 0){
			s += "\n\n" + getString(R.string.address) + "\n" + obj.address;
		}
		// loan_sequence is numeric and is shown only when it is positive.
		if(obj.loan_sequence > 0){
			s += "\n\n" + getString(R.string.loan_sequence) + "\n" + obj.loan_sequence;
		}
		if(obj.reference_number != null && obj.reference_number.length() > 0){
			s += "\n\n" + getString(R.string.reference_number) + "\n" + obj.reference_number;
		}
		if(obj.loan_loo_date != null && obj.loan_loo_date.length() >0){
			s += "\n\n" + getString(R.string.loan_loo_date) + "\n" + obj.loan_loo_date;
		}
		if(obj.loan_agreement_date != null && obj.loan_agreement_date.length() >0){
			s += "\n\n" + getString(R.string.loan_agreement_date) + "\n" + obj.loan_agreement_date;
		}
		if(obj.loan_approved_date != null && obj.loan_approved_date.length() >0){
			s += "\n\n" + getString(R.string.loan_approved_date) + "\n" + obj.loan_approved_date;
		}
		if(obj.loan_amount != null && obj.loan_amount.length() >0){
			s += "\n\n" + getString(R.string.loan_amount) + "\n" + obj.loan_amount;
		}
		s = s.trim();

		SpannableString spannableString = new SpannableString(s);
		// The phone numbers become link spans. LinkMovementMethod, set after the text, makes those
		// spans tappable.
		Linkify.addLinks(spannableString, Linkify.PHONE_NUMBERS );
		v.setAutoLinkMask(-1);
		// Text selection is turned on only when F.api11above() is true.
		if(F.api11above()){
			v.setTextIsSelectable(true);
		}
		v.setText(spannableString);
		v.setMovementMethod(LinkMovementMethod.getInstance());
		
		// The label-plus-newline strings are bolded after setText, because the bolding works on
		// the view's current text. Labels of skipped fields are not in the text.
		LeafUI.textviewMakeBold(v, getString(R.string.name) + "\n");
		LeafUI.textviewMakeBold(v, getString(R.string.contact_number) + "\n");
		LeafUI.textviewMakeBold(v, getString(R.string.fax_number) + "\n");
		LeafUI.textviewMakeBold(v, getString(R.string.reference_number) + "\n");
		LeafUI.textviewMakeBold(v, getString(R.string.address) + "\n");
		LeafUI.textviewMakeBold(v, getString(R.string.loan_loo_date) + "\n");
		LeafUI.textviewMakeBold(v, getString(R.string.loan_approved_date) + "\n");
		LeafUI.textviewMakeBold(v, getString(R.string.loan_agreement_date) + "\n");
		LeafUI.textviewMakeBold(v, getString(R.string.loan_amount) + "\n");
		LeafUI.textviewMakeBold(v, getString(R.string.loan_sequence) + "\n");

		return v;
    }
    
    /**
     * Builds the same layout as getFinancierTV, but with only the name, contact number, fax
     * number, address and reference number fields.
     */
    private TextView getSolicitorTV(HouseSolicitorContactInfo obj){
		TextView v = new TextView(ctx);
		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		v.setTextSize(16);
		int p = LeafUI.convertDpToPx(ctx, 8);
		v.setPadding(p, p, p, p);
		v.setTextColor(Color.BLACK);
		String s = "";
		
		if(obj.name != null && obj.name.length() > 0){
			s += "\n\n" + getString(R.string.name) + "\n" + obj.name;
		}
		if(obj.contact_number != null && obj.contact_number.length() > 0){
			s += "\n\n" + getString(R.string.contact_number) + "\n" + obj.contact_number;
		}
		if(obj.fax_number != null && obj.fax_number.length() > 0){
			s += "\n\n" + getString(R.string.fax_number) + "\n" + obj.fax_number;
		}
		if(obj.address != null && obj.address.length() > 0){
			s += "\n\n" + getString(R.string.address) + "\n" + obj.address;
		}
		if(obj.reference_number != null && obj.reference_number.length() > 0){
			s += "\n\n" + getString(R.string.reference_number) + "\n" + obj.reference_number;
		}
		s = s.trim();

		SpannableString spannableString = new SpannableString(s);
		Linkify.addLinks(spannableString, Linkify.PHONE_NUMBERS );
		v.setAutoLinkMask(-1);
		if(F.api11above()){
			v.setTextIsSelectable(true);
		}
		v.setText(spannableString);
		v.setMovementMethod(LinkMovementMethod.getInstance());
		
		LeafUI.textviewMakeBold(v, getString(R.string.name) + "\n");
		LeafUI.textviewMakeBold(v, getString(R.string.contact_number) + "\n");
		LeafUI.textviewMakeBold(v, getString(R.string.fax_number) + "\n");
		LeafUI.textviewMakeBold(v, getString(R.string.reference_number) + "\n");
		LeafUI.textviewMakeBold(v, getString(R.string.address) + "\n");

		return v;
    }
	
	@Override
	public void onResume(){
		super.onResume();
	}

    @Override
    public void onBackPressed(){
    	// A false result means the back press was already handled, so the activity stays open.
    	if(this.__onBackPressedBehaviors() == false){
    		return;
    	}
        
        super.onBackPressed();
    }
    
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
