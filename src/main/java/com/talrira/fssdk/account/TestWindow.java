/*
 * Builds a draggable popup panel over the activity for running four account actions by hand. The
 * constructor builds the whole layout at once. Listeners copy the chosen radio id into
 * mCurrentAction and the checkbox state into mPublicSlot, and the "ok" button reads these together
 * with the two text fields. The popup is static, so only one panel exists. createView returns
 * early while it is set, and dismiss() closes and clears it so that a later TestWindow can build a
 * new one.
 */
package com.talrira.fssdk.account;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class TestWindow{
	
	AccountManager mAccountManager;
	private AdManager mAdManager;
	private View mParentView;
	EditText mDataText;
	EditText mSlotText;
	/**
	 * Also set by the group listener when the register radio is checked at the end of createView.
	 */
	int mCurrentAction = RADIO_REGISTER_ID;
	private CheckBox mSlotBox;
	boolean mPublicSlot = false;
	
	
	/**
	 * Shared by all instances; a non-null value blocks building a second panel.
	 */
	static PopupWindow mPopupWindow;
	
	/**
	 * These ids serve both as the radio buttons' view ids and as the cases of the click switch, so
	 * they must stay distinct.
	 */
	private static final int RADIO_REGISTER_ID = 100;
	private static final int RADIO_VALIDATE_ID = 101;
	private static final int RADIO_READ_ID = 102;
	private static final int RADIO_WRITE_ID = 103;

	public TestWindow(View parentView, AdManager adManager, AccountManager accountManager, Handler handler) {
		mAdManager = adManager;
		mParentView = parentView;
		mAccountManager = accountManager;
		
		createView();
	}

	private void createView(){
		AdUtils.log("creating popup view");
		if(mPopupWindow != null){
			AdUtils.log("Popup window already created!");
			return;
		}
		
		//create popup
		Activity a = mAdManager.getActivity();
		final TableLayout layout = new TableLayout(a); 
		
		final RadioGroup group = new RadioGroup(a);
		group.setOrientation(RadioGroup.VERTICAL);
		
		final RadioButton registerRadio = new RadioButton(a);
		registerRadio.setId(RADIO_REGISTER_ID);
		registerRadio.setText("Register");
		
		final RadioButton validateRadio = new RadioButton(a);
		validateRadio.setId(RADIO_VALIDATE_ID);
		validateRadio.setText("Validate");
		
		final RadioButton readRadio = new RadioButton(a);
		readRadio.setId(RADIO_READ_ID);
		readRadio.setText("Read");
		
		final RadioButton writeRadio = new RadioButton(a);
		writeRadio.setId(RADIO_WRITE_ID);
		writeRadio.setText("Write");
		
		group.addView(registerRadio);
		group.addView(validateRadio);
		group.addView(readRadio);
		group.addView(writeRadio);
		layout.addView(group);
		
		
		final Button b = new Button(a);
		b.setText("ok");
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AccountManager.log("Current action "+mCurrentAction);
				switch(mCurrentAction){
				case RADIO_REGISTER_ID:
					mAccountManager.loginToFacebook();
					break;
				case RADIO_VALIDATE_ID:
					// Validate sends the Data field's text as the code, then asks for friend data
					// with index 0.
					AccountManager.log("validating device");
					String code = mDataText.getText().toString();
					mAccountManager.validateDevice(code);
					
					mAccountManager.getFriendData(0);
					break;
				case RADIO_READ_ID:
					String text = mSlotText.getText().toString();
					// A slot text that is not an integer is logged and the click does nothing.
					int s;
					try {
						s = Integer.parseInt(text);
					} catch (NumberFormatException e) {
						AccountManager.log("invalid slot "+text);
						break;
					}
					
					// The checkbox picks between the public and private fetch for the parsed slot.
					if(mPublicSlot)
						mAccountManager.fetchPublicData(s);
					else
						mAccountManager.fetchPrivateData(s);
					break;
				// The Write option logs out of the Talrira account.
				case RADIO_WRITE_ID:
					mAccountManager.logoutTalrira();
					break;
				}
			}
		});
		layout.addView(b);
		
		final TextView textView = new TextView(a);
		textView.setText("Data");
		mDataText = new EditText(a);
		
		TextView slotText = new TextView(a);
		slotText.setText("Slot");
		
		TableRow row = new TableRow(a);
		
		row.addView(textView);
		row.addView(slotText);
		
		// Each column is half of 58% of the parent width minus 20; with a parent 1000 wide that is
		// 580 / 2 - 20 = 270.
		textView.setWidth(((int)(0.58f * mParentView.getWidth()))/2-20);
		slotText.setWidth(((int)(0.58f * mParentView.getWidth()))/2-20);
		row.setMinimumWidth(((int)(0.58f * mParentView.getWidth())));

		layout.addView(row);
		
		TableRow row2 = new TableRow(a);
		
		mSlotText = new EditText(a);
		
		mDataText.setWidth(((int)(0.58f * mParentView.getWidth()))/2-20);
		mSlotText.setWidth(((int)(0.58f * mParentView.getWidth()))/2-20);
		
		row2.addView(mDataText);
		row2.addView(mSlotText);
		
		layout.addView(row2);
		
		mSlotBox = new CheckBox(a);
		mSlotBox.setText("public slot");
		mSlotBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPublicSlot = isChecked;
			}
		});
		
		layout.addView(mSlotBox);
		
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mCurrentAction = checkedId;				
			}
		});
		
		layout.setBackgroundColor(0x90909090);
		// Dragging moves the popup to the raw touch position, keeping its size. Returning true
		// keeps the move events coming; child views still receive their own touches first.
		layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					event.getX();
					event.getY();
					break;

				case MotionEvent.ACTION_MOVE:
					int newX = (int) event.getRawX();
					int newY = (int) event.getRawY();
					// Passing -1 for width and height keeps the current size, and the popup's
					// top-left corner follows the finger.
					mPopupWindow.update(newX, newY, -1, -1, true);

					break;
				}

				return true;
			}
		});
		
		
		mPopupWindow = new PopupWindow();
		mPopupWindow.setContentView(layout);
			
		// From here on the parent is the decor root view, so the popup is sized from it while the
		// columns above were sized from the view given to the constructor.
		mParentView = mAdManager.getActivity().getWindow().getDecorView().getRootView();
		
		// The width is 58% of the root width, so a root 1080 wide gives 626, and the height is the
		// full root height.
		mPopupWindow.setWidth((int) (0.58f * mParentView.getWidth()));
		mPopupWindow.setHeight((int) (1*mParentView.getHeight()));
		
		// Focusable so that the text fields can take keyboard input.
		mPopupWindow.setFocusable(true);
		
		
		mPopupWindow.update();
		// The offset of minus the root's height puts the popup's top at the top of the screen
		// rather than below the anchor.
		mPopupWindow.showAsDropDown(mParentView,0, -mParentView.getHeight());
		// Checked after the group listener is attached, so this also goes through the listener and
		// sets mCurrentAction.
		registerRadio.setChecked(true);
	}
	
	/**
	 * Clearing the static reference lets the next TestWindow build a fresh panel.
	 */
	public void dismiss(){
		if(mPopupWindow != null){
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

}
