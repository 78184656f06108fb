/*
 * Builds a floating debug panel over the host activity that shows the current ad provider for a
 * chosen ad type. Its buttons cycle, force or request providers through AdManager debug calls. The
 * panel is kept in a static PopupWindow, so only one exists across all instances: while it is set,
 * a new DebugWindow builds nothing, and dismiss clears it so the next instance builds a new one.
 * mCurrentAdType is set by the radio group or by requestNextAd, and it selects the ad type for
 * every AdManager call and for the provider name shown.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fssdk.account.AccountManager;

public class DebugWindow {
    View mParentView;
    static PopupWindow mPopupWindow;

    AccountManager mAccountManager;

    /**
     * The radio IDs below use these same values, so a checked radio ID can be passed straight to
     * setCurrentAdType as an ad type.
     */
    public static final int AD_TYPE_BANNER = 100;
    public static final int AD_TYPE_INTERSTITIAL = 101;
    public static final int AD_TYPE_VIDEO = 102;

    private static final int RADIO_BANNER_ID = 100;
    private static final int RADIO_INTERSTITIAL_ID = 101;
    private static final int RADIO_VIDEO_ID = 102;

    private int mCurrentAdType = AD_TYPE_BANNER;

    private Handler mMessageHandler;

    private AdManager mAdManager;

    private TextView mProviderNameText;


    public DebugWindow(View parentView, AdManager adManager, Handler messageHandler) {

        mAdManager = adManager;
        mMessageHandler = messageHandler;

        mParentView = parentView;
        createView();

    }

    /**
     * The early return leaves this instance's mProviderNameText unset, because the popup already
     * exists.
     */
    private void createView()
    {
        AdUtils.log("creating popup view");
        if (mPopupWindow != null)
        {
            AdUtils.log("Popup window already created!");
            return;
        }
        final Activity activity = mAdManager.getActivity();

        TableLayout mainLayout = new TableLayout(activity);

        mProviderNameText = new TextView(activity);
        mainLayout.addView(mProviderNameText);

        // This runs before the other controls are built, so the label shows the banner provider,
        // since mCurrentAdType starts at AD_TYPE_BANNER.
        updateAdProviderName();

        Button nextProviderButton = new Button(activity);
        nextProviderButton.setText("Next provider");
        nextProviderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextProvider();
            }
        });
        mainLayout.addView(nextProviderButton);

        Button requestAdButton = new Button(activity);
        requestAdButton.setText("Request ad");
        requestAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestNextAd();
            }
        });

        final Button loadAdButton = new Button(activity);
        loadAdButton.setText("Load ad");
        loadAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadInterstitialAd();
            }
        });
        // Hidden at first; the radio listener shows it only while Interstitial is checked.
        loadAdButton.setVisibility(View.GONE);

        mainLayout.addView(requestAdButton);
        mainLayout.addView(loadAdButton);

        CheckBox forceProviderCheck = new CheckBox(activity);
        forceProviderCheck.setText("Force provider");
        forceProviderCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                forceCurrentProvider(b);
            }
        });
        mainLayout.addView(forceProviderCheck);

        RadioGroup radioGroup = new RadioGroup(activity);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        RadioButton radioButton1 = new RadioButton(activity);
        radioButton1.setId(RADIO_BANNER_ID);
        radioButton1.setText("Banner");
        RadioButton radioButton2 = new RadioButton(activity);
        radioButton2.setId(RADIO_INTERSTITIAL_ID);
        radioButton2.setText("Interstitial");
        RadioButton radioButton3 = new RadioButton(activity);
        radioButton3.setId(RADIO_VIDEO_ID);
        radioButton3.setText("Video");

        mCurrentAdType = AD_TYPE_BANNER;

        // The interstitial layout is taller to fit the Load ad button. With a 1080x1920 parent,
        // width is (int)(1080*0.28) = 302 in both cases, and height is 1920 for interstitial and
        // 1632 for the others.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == RADIO_INTERSTITIAL_ID)
                {
                    loadAdButton.setVisibility(View.VISIBLE);

                    int popupWidth = (int)(mParentView.getWidth() * 0.28f);
                    int popupHeight = (int)(mParentView.getHeight() * (1.0f));
                    mPopupWindow.update(popupWidth,  popupHeight);
                }
                else
                {
                    loadAdButton.setVisibility(View.GONE);

                    int popupWidth = (int)(mParentView.getWidth() * 0.28f);
                    int popupHeight = (int)(mParentView.getHeight() * (0.85f));
                    mPopupWindow.update(popupWidth,  popupHeight);
                }
                setCurrentAdType(i);
            }
        });

        radioGroup.addView(radioButton1);
        radioGroup.addView(radioButton2);
        radioGroup.addView(radioButton3);

        mainLayout.addView(radioGroup);

        mainLayout.setBackgroundColor(0x90909090);
        // While dragging, the popup is moved to the finger's raw screen position. Returning true
        // consumes every touch on the panel background.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        float initialX = event.getX();
                        float initialY = event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int newX = (int)event.getRawX()+0;
                        int newY= (int)event.getRawY()+0;
                        mPopupWindow.update(newX, newY, -1, -1, true);
                        break;
                }
                return true;
            }
        });

        mPopupWindow = new PopupWindow();
        mPopupWindow.setContentView(mainLayout);

        // The anchor is replaced by the activity's root decor view, whatever view was passed to
        // the constructor. Sizing and placement then use the whole window.
        mParentView = mAdManager.getActivity().getWindow().getDecorView().getRootView();

        int width = (int)(mParentView.getWidth() * 0.28f);
        int height = (int)(mParentView.getHeight() * 0.85f);
        mPopupWindow.setWidth(width);
        mPopupWindow.setHeight(height);
        mPopupWindow.update();

        // Shifting the drop-down up by the anchor's own height puts the panel at the top of the
        // root view instead of below it.
        mPopupWindow.showAsDropDown(mParentView, 0, -mParentView.getHeight());

        // Must come after mPopupWindow is assigned, because checking a button fires the radio
        // listener, which calls mPopupWindow.update.
        radioButton1.setChecked(true);

    }

    public void dismiss()
    {
        if (mPopupWindow != null)
        {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    public void nextProvider()
    {
        mAdManager._debugChangeNextProvider(mCurrentAdType);
        updateAdProviderName();
    }

    public void forceCurrentProvider(boolean value)
    {
        mAdManager._debugForceAdProvider(mCurrentAdType, value);
    }

    public void requestNextAd()
    {
        // The request always uses the video type, whatever radio button is checked. Later calls
        // use that type until the radio group or setCurrentAdType changes it.
        mCurrentAdType = AD_TYPE_VIDEO;
        mAdManager._debugRequestNextAd(mCurrentAdType);
        updateAdProviderName();
    }

    public void setCurrentAdType(int adType)
    {
        mCurrentAdType = adType;
        updateAdProviderName();
    }

    /**
     * A null provider name from AdManager is shown as "unknown".
     */
    private void updateAdProviderName()
    {

        String nextName = mAdManager.getCurrentAdProviderName(mCurrentAdType);
        if (nextName == null)
        {
            nextName = "unknown";
        }
        mProviderNameText.setText(nextName);

    }

    final void loadInterstitialAd()
    {
        mAdManager.loadInterstitial();
    }
}
