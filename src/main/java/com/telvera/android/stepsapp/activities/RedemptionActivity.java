/*
 * Shows one reward: it reads the reward from approvedcoupons/<location>/<rewardId> in Firebase
 * Realtime Database using the intent extras, then fills an image pager with dot indicators, a
 * header with the partner name and a list of ordered text entries. The redeem button branches on
 * the coupon's q value. Online rewards go through two callable Cloud Functions: first
 * isRewardAvailable, then redeemOnlineReward once the user has typed the same email twice in a
 * popup. Other rewards hand off to MainActivity for a camera permission check and QR scan.
 * couponItem, textList and partnerName are filled by the database callback and read by the later
 * steps, so redeeming does nothing until that read has arrived.
 */
package com.telvera.android.stepsapp.activities;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.Profile;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.adapters.ImagePageAdapter;
import com.telvera.android.stepsapp.adapters.RedemptionTextAdapter;
import com.telvera.android.stepsapp.objects.Coupon;
import com.telvera.android.stepsapp.objects.RedemptionText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RedemptionActivity extends Activity implements View.OnClickListener {

    ImagePageAdapter adapterViewPager;
    ViewPager vPager;
    /**
     * Page count for the dot row; dots holds one indicator per pager page and is built only when
     * the adapter reports more than one page.
     */
    private int dotscount;
    private ImageView[] dots;
    LinearLayout sliderDots;

    private final String TAG = RedemptionActivity.class.getSimpleName();

    public TextView locationText;
    public TextView pointText;
    private TextView headerText;
    private TextView paragraphText;
    private TextView addressText;
    private RecyclerView redemptionDetailText;
    public Button redeemButton;
    /**
     * Key of the reward and its location node under approvedcoupons; location is lowercased in
     * onCreate before it is used in the path.
     */
    private String rewardId, location;
    /**
     * Business name and points from the intent extras, shown in the header as given.
     */
    public String locationString, pointString;
    /**
     * The reward as read from the database; null until getRewardContent's callback maps it.
     */
    public Coupon couponItem;
    /**
     * Text entries from the reward's t node, appended by the database callback and sorted by index
     * before display.
     */
    public ArrayList<RedemptionText> textList = new ArrayList<RedemptionText>();
    public TextView rewardHint;
    /**
     * Read from the reward's l child and shown as the header text.
     */
    public String partnerName;

    private final FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

    public void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG,"onCreate()");
        setContentView(R.layout.redemption_activity);
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        // Without extras no read starts, and the values the header shows stay null.
        if(extras == null) { rewardId = null; location = null; pointString = null; locationString = null; Log.d(TAG,"rewardId & location passed in is null"); }
        else {
            rewardId = (String) extras.get("parent"); location = (String) extras.get("location");
            // Only the lowercasing is guarded by the if; the business and points extras are read
            // whatever location is.
            if(location!=null) location = location.toLowerCase(); locationString = (String) extras.get("business"); pointString = (String) extras.get("points");
            Log.d(TAG,"coupon key: "+rewardId+", location: "+location);
            // The read answers through a callback after onCreate returns, so the views looked up
            // below are assigned before it uses them.
            if(rewardId!=null && location!=null) getRewardContent();
            else Log.d(TAG,"rewardId & location passed in is null");
        }

        locationText = findViewById(R.id.txt_title);
        pointText = findViewById(R.id.points);
        addressText = findViewById(R.id.addressText);
        headerText = findViewById(R.id.headerText);
        paragraphText = findViewById(R.id.paragraphText);
        redeemButton = findViewById(R.id.redeem_yes);

        // Address and paragraph views are hidden from the start, and nothing in this class shows
        // them again.
        addressText.setVisibility(View.GONE);
        paragraphText.setVisibility(View.GONE);

        redemptionDetailText = findViewById(R.id.detail_text);
        sliderDots=findViewById(R.id.dot_slider);

        rewardHint = findViewById(R.id.redeem_hint_text);

        initHeader();
        initControl();
        setListener();

    }

    /**
     * Fills the title and points from the extras; for example, a points extra of "250" shows as
     * "250 points".
     */
    public void initHeader() {
        locationText.setText(locationString);
        pointText.setText(pointString + " points");
    }

    /**
     * The redeem button ignores taps until couponItem and its q value exist, and any exception in
     * the branch is printed rather than rethrown.
     */
    protected void initControl(){
        redeemButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                try{
                    if(couponItem!=null&&couponItem.getQ()!=null){
                        Log.d(TAG,"RedemptionActivity: start QR scan");
                        // When getQ() contains "online", redemption is checked on the server. Any
                        // other value makes this reward the one the QR scan redeems and asks
                        // MainActivity for the camera permission with startQRscan set; if
                        // MainActivity.parentActivity is null, nothing happens.
                        if(couponItem.getQ().contains("online")) redeemOnlineRewardCheck();
                        else{
                            if(MainActivity.parentActivity!=null){
                                MainActivity.couponToBeRedeemedKey = rewardId;
                                MainActivity.parentActivity.startQRscan = true;
                                MainActivity.parentActivity.checkPermissions(Manifest.permission.CAMERA);
                            }
                        }
                    }
                } catch(Exception e){ e.printStackTrace(); }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if(keyCode == KeyEvent.KEYCODE_BACK) { Utils.finish(this); return true; }
        return super.onKeyDown(keyCode, event);
    }

    protected void setListener(){
        findViewById(R.id.img_back_redemption).setOnClickListener(this);
    }

    /**
     * Builds the pager from the h, j and k images in that order, skipping null ones; u is used
     * only when all three are null, so a reward with only h and k shows two pages. The offscreen
     * limit equals the image count, so every page stays loaded.
     */
    public void setImages(){
        ArrayList imageList = new ArrayList<>();
        if(couponItem.getH()!=null){imageList.add(couponItem.getH());Log.d(TAG,"h image added");} else Log.d(TAG,"h image is null");
        if(couponItem.getJ()!=null){imageList.add(couponItem.getJ());Log.d(TAG,"j image added");} else Log.d(TAG,"j image is null");
        if(couponItem.getK()!=null){imageList.add(couponItem.getK());Log.d(TAG,"k image added");} else Log.d(TAG,"k image is null");
        if(imageList.size()==0) if(couponItem.getU()!=null){imageList.add(couponItem.getU());Log.d(TAG,"U image added, only image available");} else Log.d(TAG,"all images are null");
        Log.d(TAG,"setImages: imageList.size: "+imageList.size());
        vPager = findViewById(R.id.offer_pager);
        adapterViewPager = new ImagePageAdapter(this,imageList);
        vPager.setOffscreenPageLimit(imageList.size());
        vPager.setAdapter(adapterViewPager);

        // The page count comes from the adapter; with one page or none, the dot row is hidden
        // instead.
        dotscount = adapterViewPager.getCount();
        if (dotscount > 1) {
            dots = new ImageView[dotscount];
            for (int i = 0; i < dotscount; i++) {
                dots[i] = new ImageView(this);
                dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dot_unactive));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(8, 0, 8, 0);
                sliderDots.addView(dots[i], params);
            }

            // The first page is showing when the pager opens, so its dot starts active.
            dots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dot_active));

            vPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int i) {
                    for (int j = 0; j < dotscount; j++) {
                        dots[j].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dot_unactive));
                    }
                    dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dot_active));
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
        }

        else sliderDots.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back_redemption:
                Utils.finish(this);
                break;
            case R.id.redeem_yes:
                break;
            default:
                break;
        }
    }

    /**
     * Reads the reward once. A non-null snapshot is mapped to Coupon and fills the pager and hint.
     * The partner name and text entries are read from the same snapshot even if mapping failed,
     * each in its own try, so one bad field does not stop the rest.
     */
    public void getRewardContent() {
        Log.d(TAG,"getRewardContent");
        DatabaseReference mDB = FirebaseDatabase.getInstance().getReference("approvedcoupons").child(location).child(rewardId);
        mDB.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try{
                    if (dataSnapshot.getValue() != null) {

                        couponItem = dataSnapshot.getValue(Coupon.class);
                        setImages();
                        setRedemptionType();

                    }
                }catch (Exception e){e.printStackTrace();}

                try{ if(dataSnapshot.child("l").getValue() != null){ partnerName = (String)dataSnapshot.child("l").getValue();} }catch (Exception e){e.printStackTrace();}

                for(DataSnapshot currentText : dataSnapshot.child("t").getChildren()) {
                    try{
                        if (currentText.getValue() != null) {

                            String currentKey = currentText.getKey();
                            String currentValue = (String)currentText.getValue();
                            // Keeps only digits and dots from the key to get the order; for
                            // example, key "p12" gives index 12. A key with no digits fails to
                            // parse, and the catch skips that entry.
                            int currentIndex = Integer.parseInt(currentKey.replaceAll("[^\\d.]", ""));

                            // The type is chosen by checking a, then h, then p, so a key holding
                            // both a and h counts as a.
                            if(currentKey.contains("a")) { textList.add(new RedemptionText("a",currentValue, currentIndex)); }
                            else if(currentKey.contains("h")) { textList.add(new RedemptionText("h",currentValue, currentIndex)); }
                            else if(currentKey.contains("p")) { textList.add(new RedemptionText("p",currentValue, currentIndex)); }
                            else { Log.d(TAG,"get redemption text entry failed"); }
                        }
                    }catch (Exception e){e.printStackTrace();}
                }

                // Sorting and binding run after the loop even when the snapshot had no entries, so
                // the header and list are set either way.
                sortTextList();
                setTextAdapter();

            }
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Leaves textList in ascending index order. The insertion sort moves higher indexes forward,
     * giving descending order, and the reverse flips it; for example, indexes 2, 0, 1 become 2, 1,
     * 0 and then 0, 1, 2. Lists of zero or one entry are left alone.
     */
    public void sortTextList(){
        Log.d(TAG,"sortTextList");
        if(textList != null){
            if (textList.size() > 1) {
                int j; RedemptionText current;
                for(int i = 1; i < textList.size(); i++ ) {
                    for(j = i; j > 0 && textList.get(j-1).index < textList.get(j).index; j--) {
                        current = textList.get(j);
                        textList.set( j, textList.get(j-1) );
                        textList.set( j-1, current );
                    }
                }
                Collections.reverse(textList);
            }
        }
    }

    /**
     * Binds the partner name and the sorted entries; getDimension already returns pixels, so the
     * size is applied in pixel units and not scaled again.
     */
    public void setTextAdapter() {
        headerText.setText(partnerName);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.partner_name_text_size));
        redemptionDetailText.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        redemptionDetailText.setAdapter(new RedemptionTextAdapter(textList));
    }

    /**
     * Only online rewards change the hint; other rewards keep the layout's hint text.
     */
    public void setRedemptionType() {
        if(couponItem !=null){
            if (couponItem.getQ().contains("online")) {
                rewardHint.setText("Limit 1 per user");
            }
        }
    }

    /**
     * Calls the isRewardAvailable function with the reward's q2 key. A true result opens the email
     * popup, and false shows a used-up message. A failed call, or a result that is not a boolean,
     * lands in the catch, is logged, and shows nothing.
     */
    public void redeemOnlineRewardCheck() {
        Log.d(TAG,"redeemOnlineRewardCheck");
        Map<String, String> data = new HashMap<>();
        data.put("key", couponItem.getQ2());
        mFunctions.getHttpsCallable("isRewardAvailable")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Object>() {
                    @Override
                    public Object then(@NonNull Task<HttpsCallableResult> task) {
                        Log.d(TAG,"Finished online coupon check!");
                        try{
                            if((boolean) task.getResult().getData()) displayOnlineRedemptionWindow();
                            else{
                                Log.d(TAG,"redemptions are used up");
                                Utils.popWindow(RedemptionActivity.this,"All rewards have been used up!");
                            }
                            Log.d(TAG,"task result: "+task.getResult().getData().toString());
                        }
                        catch(Exception e){
                            Log.d(TAG,"Couldn't verify online coupon: "+e);
                            return null;
                        }
                        return null;
                    }
                });
    }

    /**
     * Latest text of the two email fields, written by the watchers below. Both start null, so
     * confirm does nothing until both fields have been edited, and they are not cleared when the
     * popup opens again.
     */
    public String emailString1, emailString2;

    /**
     * Shows the email popup centered on screen with phase 2 hidden; confirm sends the redemption
     * only when both emails match.
     */
    private void displayOnlineRedemptionWindow() {
        try{
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.popup_redeem_online, null);
            // The last argument makes the popup focusable so the email fields can take keyboard
            // input.
            final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(R.style.LogoAnim);
            final EditText editText1 = popupView.findViewById(R.id.edit_text1);
            final EditText editText2 = popupView.findViewById(R.id.edit_text2);
            final TextView helpText = popupView.findViewById(R.id.redeem_help_text);
            ConstraintLayout redeemPhase1 = popupView.findViewById(R.id.redeem_online_phase1);
            ConstraintLayout redeemPhase2 = popupView.findViewById(R.id.redeem_online_phase2);
            redeemPhase2.setVisibility(View.GONE);

            popupView.findViewById(R.id.confirmActivation).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Equal emails close the popup and call redeemOnlineReward with the reward
                        // key, the current Facebook profile id as u, and the email; unequal ones
                        // set a hint and keep the popup open.
                        if (emailString1 != null && emailString2 != null) {
                            if (emailString1.equals(emailString2)) {
                                popupWindow.dismiss();
                                Map<String, String> data = new HashMap<>();
                                data.put("key", couponItem.getQ2());
                                data.put("u", Profile.getCurrentProfile().getId());
                                data.put("email",emailString1);
                                mFunctions.getHttpsCallable("redeemOnlineReward")
                                        .call(data)
                                        .continueWith(new Continuation<HttpsCallableResult, Object>() {
                                            @Override
                                            public Object then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                                // 4 is shown when the call fails or returns no usable code
                                                int result=4;
                                                try {result = (int) task.getResult().getData();}
                                                catch(Exception e){Log.d(TAG,"Coupon validation failed");}
                                                Utils.popWindow(RedemptionActivity.this,result);
                                                return null;
                                            }
                                        });
                            } else helpText.setText("Please enter the same email");
                        }
                    } catch (Exception e) {e.printStackTrace();}
                }
            });

            popupView.findViewById(R.id.cancelActivation).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { popupWindow.dismiss(); } });
            // Each watcher copies its field's whole text after every change, so the strings follow
            // what is typed.
            editText1.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s) {
                    emailString1 = editText1.getText().toString();
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });
            editText2.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s) {
                    emailString2 = editText2.getText().toString();
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });
            // A touch outside the popup dismisses it and is consumed; setOutsideTouchable below
            // lets such touches reach the popup.
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) { popupWindow.dismiss(); return true; }
                    return false;
                }
            });

            popupWindow.setOutsideTouchable(true);
            popupWindow.setElevation(20);
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * System back also finishes through Utils.finish.
     */
    @Override
    public void onBackPressed() { Utils.finish(this); }
}
