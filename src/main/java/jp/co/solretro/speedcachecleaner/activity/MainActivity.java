/*
 * Hosts the main screen, which swaps CacheClearFragment and TecDisplayFragment in one container.
 * Two tab images and a return button drive the swap, and buttonCleanFlag records which fragment is
 * shown. On creation it builds the static appcleanTecDTOList once from a JSON asset. On each
 * resume it schedules or cancels a daily 22:00 Asia/Tokyo broadcast to Notifier, according to the
 * alermFlag preference. The first window focus sizes the tab images and, on narrow screens, views
 * inside the cache fragment; back presses go to TecDisplayFragment first, then to an exit dialog
 * that ends through an interstitial ad.
 */
package jp.co.solretro.speedcachecleaner.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.co.solretro.speedcachecleaner.AppcleanTecDTO;
import jp.co.solretro.speedcachecleaner.Notifier;
import jp.co.solretro.speedcachecleaner.R;
import jp.co.solretro.speedcachecleaner.dialog.CustomHelpDialog;
import jp.co.solretro.speedcachecleaner.fragment.CacheClearFragment;
import jp.co.solretro.speedcachecleaner.fragment.TecDisplayFragment;
import jp.co.solretro.speedcachecleaner.util.LogUtil;
import jp.tjkapp.adfurikunsdk.AdfurikunIntersAd;
import jp.tjkapp.adfurikunsdk.OnAdfurikunIntersAdFinishListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so a single onClick dispatches by view id for the two
 * tabs and the return, help and setting buttons.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Screen width in pixels, filled on the first window focus; it stays zero until then.
     */
    public int width;

    public ProgressBar mainProgressBar;
    public RelativeLayout waitLayout;
    public TextView waitText;

    private View leftLine;
    private View rightLine;

    /**
     * Static, so it outlives any one activity instance and is built only while null; every
     * MainActivity in the process shares the same list.
     */
    public static List<AppcleanTecDTO> appcleanTecDTOList;

    private ImageView returnBtn;
    public ImageView buttonCleanFragment;
    public ImageView buttonTecFragment;

    private SharedPreferences pref;

    /**
     * True while CacheClearFragment is the tab shown. It starts true to match the fragment that
     * onCreate puts in place, and each tab click acts only when it would change this value.
     */
    private Boolean buttonCleanFlag = true;
    /**
     * Set after the first focus change so the sizing runs once per activity instance; later focus
     * gains, such as returning from a dialog, leave the sizes alone.
     */
    private Boolean changeLayoutFlag = false;

    public Boolean secretFlag = false;

    private Boolean alermFlag = false;

    /**
     * Counts every tap on the cache tab, including taps while that tab is already shown.
     */
    private int secretCounter;

    // 時間
    public static final int SET_HOUR = 22;
    /**
     * Together with SET_HOUR and SET_SECOND, the daily time setNotifier uses, read in the
     * Asia/Tokyo zone: 22:00:00.
     */
    public static final int SET_MINUITE = 0;
    public static final int SET_SECOND = 0;

    @Override
    public void onWindowFocusChanged (boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        if(changeLayoutFlag==false ){
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            width = disp.getWidth();

            buttonTecFragment.getLayoutParams().width= width/2;
            // Each tab image is half the screen wide, with a height of 0.4125 of that; for a
            // 1080-pixel width this gives 540 by 222, since (int) 222.75 truncates.
            buttonTecFragment.getLayoutParams().height = (int) ((width/2)*0.4125);

            buttonCleanFragment.getLayoutParams().width= width/2;
            buttonCleanFragment.getLayoutParams().height = (int) ((width/2)*0.4125);

            // Only screens 500 pixels wide or narrower shrink the cache fragment's views, which
            // must already exist at this point. At width 480, pg becomes 369 square (480/1.3) and
            // perLayout 342 square (480/1.4).
            if(width<=500){

                CacheClearFragment.getInstance().pg.getLayoutParams().width = (int) (width / 1.3);
                CacheClearFragment.getInstance().pg.getLayoutParams().height = (int) (width / 1.3);

                CacheClearFragment.getInstance().perLayout.getLayoutParams().width = (int) (width / 1.4);
                CacheClearFragment.getInstance().perLayout.getLayoutParams().height = (int) (width / 1.4);

            }

            changeLayoutFlag = true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Crashlytics.start(this);

        //アドフリクン Interstitialの設定処理
        AdfurikunIntersAd.addIntersAdSetting(this, getString(R.string.adfurikun_interstitial_id),
                getString(R.string.adfurikun_title), 1, 0, "", "");


        //Google Analytics
        setScreenName(getString(R.string.analytics_screens_main));
        sendScreenAnalytics();

        enableDisplayFeatures();

        leftLine = findViewById(R.id.leftLine);
        rightLine = findViewById(R.id.rightLine);
        buttonCleanFragment = (ImageView) findViewById(R.id.buttonCleanFragment);

        buttonTecFragment = (ImageView) findViewById(R.id.buttonTecFragment);

        returnBtn = (ImageView) findViewById(R.id.returnBtn);

        ImageView helpBtn = (ImageView) findViewById(R.id.helpBtn);
        ImageView settingBtn = (ImageView) findViewById(R.id.settingBtn);

        buttonCleanFragment.setOnClickListener(this);

        buttonTecFragment.setOnClickListener(this);

        returnBtn.setOnClickListener(this);
        helpBtn.setOnClickListener(this);
        settingBtn.setOnClickListener(this);

        waitLayout = (RelativeLayout)findViewById(R.id.waitLayout);
        waitText = (TextView)findViewById(R.id.waitText);
        mainProgressBar = (ProgressBar)findViewById(R.id.mainProgressBar);

        // リストを作成
        if(appcleanTecDTOList == null) {
            // Runs only on the first creation in the process, so a recreated activity reuses the
            // parsed list instead of reading the asset again.
            TecDataCreator();
        }

        //初期画面はアプリクリーナーの処理を表示

        android.app.FragmentManager manager = getFragmentManager();
        android.app.FragmentTransaction transaction = manager.beginTransaction();
        // Replace, so that a fragment restored after a recreation does not stay under it and the
        // tab flags, which start on the cache screen, match what is shown.
        transaction.replace(R.id.layouFragmetChange, CacheClearFragment.getInstance(), "CacheClear");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();

    }


    @Override
    protected void onResume() {
        super.onResume();
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // The default is true, so the reminder is on until it is turned off in settings. It is
        // read in onResume so that changes made in CustomSettingActivity apply on return.
        alermFlag = pref.getBoolean("alermFlag",true);

        // setNotifier runs again on every resume. Because the PendingIntent matches each time,
        // AlarmManager replaces the earlier alarm rather than adding another.
        if(alermFlag == true){
            setNotifier();
        }else{
            // AlarmManager.cancel does nothing if no matching alarm is set, so turning the setting
            // off is harmless when no alarm exists.
            cancelAlermManager();
        }

    }


    @Override
    public void onClick(View v) {


        switch (v.getId()) {

            case R.id.returnBtn:

                //TecFragmentが表示されていてTecFragmentの戻る処理が行われた場合
                //showCacheFragment();を呼ばない
                android.app.Fragment tecFrag = getFragmentManager().findFragmentByTag("TecDisplay");
                LogUtil.v("onBackPressed: "+tecFrag);

                // BackKeyProcess is called only when the TecDisplay tag is found. A true result
                // ends the handling here; a false result, or no such fragment, switches back to
                // the cache tab.
                if(tecFrag != null && TecDisplayFragment.getInstance().BackKeyProcess()){
                    //何もしない
                }else {
                    //通常はこちら
                    showCacheFragment();
                }

                break;

            case R.id.helpBtn:

                //Google Analytics
                sendEventAnalytics(getString(R.string.analytics_event_category_settinggroup),
                        getString(R.string.analytics_event_category_tutorial),
                        getString(R.string.analytics_event_label_touch));

                CustomHelpDialog customHelpDialog = new CustomHelpDialog(this);
                customHelpDialog.show();

                break;

            case R.id.settingBtn:

                //Google Analytics
                sendEventAnalytics(getString(R.string.analytics_event_category_setting),
                        getString(R.string.analytics_event_action_touch),
                        getString(R.string.analytics_event_label_touch));

                Intent intent = new Intent(MainActivity.this, CustomSettingActivity.class);
                startActivity(intent);

                break;

            case R.id.buttonCleanFragment:

                secretCounter += 1;

                // Uses equality rather than >=, so the toast and flag change happen once; taps
                // after 50 keep counting but change nothing.
                if(secretCounter == 50) {
                    secretFlag = true;
                    Toast.makeText(this, "Congratulations!!", Toast.LENGTH_LONG).show();
                }

                android.app.FragmentManager manager = getFragmentManager();
                Fragment fragment = manager.findFragmentById(R.id.layouFragmetChange);

                // Switching happens only from the TecDisplay tab; tapping the cache tab while it
                // is shown only bumps the counter.
                if(buttonCleanFlag == false) {

                    rightLine.setVisibility(View.INVISIBLE);
                    leftLine.setVisibility(View.VISIBLE);

                    android.app.FragmentTransaction transaction = manager.beginTransaction();
                    // add is used when the container is empty and replace otherwise, so the
                    // container ends with this one fragment either way.
                    if (fragment == null) {
                        LogUtil.v("add CacheClearFragment");
                        transaction.add(R.id.layouFragmetChange, CacheClearFragment.getInstance(), "CacheClear");
                    } else {
                        LogUtil.v("replace CacheClearFragment");
                        transaction.replace(R.id.layouFragmetChange, CacheClearFragment.getInstance(), "CacheClear");
                    }

                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();

                    // Hidden here; it is visible only while the TecDisplay tab is shown.
                    returnBtn.setVisibility(View.INVISIBLE);

                    buttonCleanFlag = true;

                }
                break;

            case R.id.buttonTecFragment:

                android.app.FragmentManager manager2 = getFragmentManager();
                Fragment f = manager2.findFragmentById(R.id.layouFragmetChange);

                // Acts only when the cache tab is current, so repeated taps on this tab send no
                // further analytics event and commit no transaction.
                if(buttonCleanFlag == true) {

                    rightLine.setVisibility(View.VISIBLE);
                    leftLine.setVisibility(View.INVISIBLE);

                    //Google Analytics
                    sendEventAnalytics(getString(R.string.analytics_event_category_technic),
                            getString(R.string.analytics_event_action_touch),
                            getString(R.string.analytics_event_label_touch));

                    android.app.FragmentTransaction transaction = manager2.beginTransaction();
                    if (f == null) {
                        LogUtil.v("add TecDisplayFragment");
                        transaction.add(R.id.layouFragmetChange, TecDisplayFragment.getInstance(), "TecDisplay");
                    } else {
                        LogUtil.v("replace TecDisplayFragment");
                        transaction.replace(R.id.layouFragmetChange, TecDisplayFragment.getInstance(), "TecDisplay");
                    }

                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();


                    returnBtn.setVisibility(View.VISIBLE);

                    buttonCleanFlag = false;

                }
                break;

            default:
                break;
        }
    }

    /**
     * Unlike the cache tab click, this switches back without checking buttonCleanFlag and logs a
     * return event. It is reached from the return button when TecDisplayFragment does not consume
     * the press.
     */
    public void showCacheFragment(){

        android.app.FragmentManager manager = getFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.layouFragmetChange);

        //Google Analytics
        sendEventAnalytics(getString(R.string.analytics_event_category_return),
                getString(R.string.analytics_event_action_touch),
                getString(R.string.analytics_event_label_touch));

        android.app.FragmentTransaction transaction = manager.beginTransaction();
        if(fragment == null) {
            LogUtil.v("add CacheClearFragment");
            transaction.add(R.id.layouFragmetChange, CacheClearFragment.getInstance(),"CacheClear");
        }else{
            LogUtil.v("replace CacheClearFragment");
            transaction.replace(R.id.layouFragmetChange, CacheClearFragment.getInstance(), "CacheClear");
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();

        rightLine.setVisibility(View.INVISIBLE);
        leftLine.setVisibility(View.VISIBLE);

        returnBtn.setVisibility(View.INVISIBLE);

        buttonCleanFlag = true;

    }

    /*アラーム設定*/

    private void setNotifier(){

        //通知設定時刻（毎日22時）を取得する.
        TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
        Calendar triggerTime = Calendar.getInstance();
        triggerTime.setTimeInMillis(System.currentTimeMillis());
        // setTimeZone keeps the instant, so the HOUR_OF_DAY set below is read as Tokyo time rather
        // than device time.
        triggerTime.setTimeZone(tz);

        triggerTime.set(Calendar.HOUR_OF_DAY,SET_HOUR);
        triggerTime.set(Calendar.MINUTE,SET_MINUITE);
        triggerTime.set(Calendar.SECOND,SET_SECOND);

        Calendar nowTime = Calendar.getInstance();
        nowTime.setTimeZone(tz);

        // Both values are epoch milliseconds, so the comparison does not depend on the zones set
        // on the calendars; an exact tie still counts as today.
        long trigger_ms = triggerTime.getTimeInMillis();
        long now_ms = nowTime.getTimeInMillis();

        //現在の時間より前の時刻が選択された場合は、設定日時を翌日にする
        if(trigger_ms >= now_ms){

            callAlarmManager(triggerTime.getTimeInMillis());

        }else{

            // For example, at 23:15 Tokyo time today's 22:00 has passed, so the first alarm moves
            // to 22:00 the next day and then repeats daily.
            triggerTime.add(Calendar.DATE, 1);

            callAlarmManager(triggerTime.getTimeInMillis());

        }

    }

    /**
     * Schedules a device-waking broadcast to Notifier at ms, repeating every day. Request code 0
     * with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so a new schedule
     * replaces the old one.
     */
    private void callAlarmManager(long ms){


        // AlarmManagerを取得
        Intent intent = new Intent(this, Notifier.class);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

        // 繰り返しアラームをセットする
        am.setRepeating(
                AlarmManager.RTC_WAKEUP,
                ms,
                AlarmManager.INTERVAL_DAY, // 24時間
               sender);

    }

    //繰り返しをキャンセル
    private void cancelAlermManager(){
        // ★アラームの取り消し
        // AlarmManagerを取得
        Intent intent = new Intent(this, Notifier.class);
        // Must build an Intent equal to the one in callAlarmManager, with the same request code,
        // or cancel would not match the scheduled alarm.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

        // 繰り返しアラームをキャンセル
        am.cancel(sender);

    }

    //アドフリクン追加処理

    @Override
    public void onBackPressed() {

        //TecFragmentが表示されていてTecFragmentの戻る処理が行われた場合
        //終了処理をしない
        android.app.Fragment tecFrag = getFragmentManager().findFragmentByTag("TecDisplay");
        LogUtil.v("onBackPressed: "+tecFrag);

        // Uses the same check as the return button. When the press is not consumed, an exit dialog
        // appears; super.onBackPressed is never called, so back never closes the activity
        // directly.
        if(tecFrag != null && TecDisplayFragment.getInstance().BackKeyProcess()){
            //何もしない
        }else {
            //通常はこちら
            //プログラムを終了するならこちら
            new AlertDialog.Builder(this)
                    .setTitle("終了確認")
                    .setMessage("アプリを終了しますか？")
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        // Choosing yes does not finish at once; the activity ends from the ad
                        // listener callbacks.
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //アドフリクンインタースティシャルを表示
                            showAdfurikun();
                        }
                    })
                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //何も処理しない場合
                        }
                    })
                    .show();
        }
    }

    private void showAdfurikun(){

        // All five listener callbacks (close, custom close, skip, end of all ads and error) call
        // finishApp, so the activity finishes however the ad ends.
        AdfurikunIntersAd.showIntersAd(this, 0, new OnAdfurikunIntersAdFinishListener() {

            @Override
            public void onAdfurikunIntersAdClose(int position) {
                //終了ボタンを押した時に呼ばれる
                finishApp();
            }

            @Override
            public void onAdfurikunIntersAdCustomClose(int position) {
                finishApp();
            }

            @Override
            public void onAdfurikunIntersAdSkip(int position) {
                // スキップボタンが押下された時にコールされる
                finishApp();
            }

            @Override
            public void onAdfurikunIntersAdMaxEnd(int position) {
                // 全ての広告の再生が終了した時にコールされる
                finishApp();
            }

            @Override
            public void onAdfurikunIntersAdError(int errorCode, int detail) {
                // エラーが発生した際にコールされる
                finishApp();
            }
        });

    }

    private void finishApp(){
        finish();
    }

    // ====================================

    private void TecDataCreator() {

        // The list is assigned before parsing. On failure it holds the entries parsed so far
        // followed by one error entry, and it stays non-null, so onCreate will not rebuild it.
        appcleanTecDTOList = new ArrayList<AppcleanTecDTO>();

        InputStream in = null;

        try{

            in = getAssets().open("appcleanTec.json");
            // readLine strips line ends and they are not added back; whitespace between JSON
            // tokens is optional, so the parsed result is the same.
            BufferedReader r = new BufferedReader(new InputStreamReader(in));

            StringBuilder sb = new StringBuilder();
            String line;

            while(true){
                line = r.readLine();
                if(line != null){
                    sb.append(line);
                }else {
                    break;
                }
            }

            JSONObject json = new JSONObject(sb.toString());

            // Expects a top-level object whose JSON_INPUTDATA array holds objects. Each has a
            // JSON_CATEGORYBIG string and a JSON_CATEGORYSMALL array of objects with JSON_TITLE
            // and JSON_DETAILS strings; a missing key throws JSONException.
            JSONArray inputDatas = json.getJSONArray(AppcleanTecDTO.JSON_INPUTDATA);

            for(int i = 0; i < inputDatas.length(); i++){

                AppcleanTecDTO appcleanTecDTO = new AppcleanTecDTO();

                JSONObject inputData = inputDatas.getJSONObject(i);

                String categoryBigStr = inputData.getString(AppcleanTecDTO.JSON_CATEGORYBIG);

                appcleanTecDTO.setCategoryBigStr(categoryBigStr);

                JSONArray categorySmalls = inputData.getJSONArray(AppcleanTecDTO.JSON_CATEGORYSMALL);

                List<Map<String, String>> categorySmallList = new ArrayList<Map<String, String>>();

                for(int j = 0; j < categorySmalls.length(); j++) {
                    JSONObject categorySmall = categorySmalls.getJSONObject(j);

                    // Each small-category entry becomes a map keyed by the same constants as the
                    // JSON, so readers of the list look values up with JSON_TITLE and
                    // JSON_DETAILS.
                    Map<String, String> map = new HashMap<String, String>();

                    map.put(AppcleanTecDTO.JSON_TITLE, categorySmall.getString(AppcleanTecDTO.JSON_TITLE));
                    map.put(AppcleanTecDTO.JSON_DETAILS, categorySmall.getString(AppcleanTecDTO.JSON_DETAILS));

                    categorySmallList.add(map);
                }

                appcleanTecDTO.setCategorySmallList(categorySmallList);

                appcleanTecDTOList.add(appcleanTecDTO);

            }

        } catch (IOException e) {

            // An error entry has only its big-category text set, so the message appears where a
            // category name would; its small-category list is never set here.
            AppcleanTecDTO appcleanTecDTO = new AppcleanTecDTO();
            appcleanTecDTO.setCategoryBigStr("JSONファイルがありません: IOException");

            appcleanTecDTOList.add(appcleanTecDTO);

            LogUtil.e("Json: IOException");
            e.printStackTrace();
        } catch (JSONException e) {

            AppcleanTecDTO appcleanTecDTO = new AppcleanTecDTO();
            appcleanTecDTO.setCategoryBigStr("JSONデータに誤りがあります: JSONException");

            appcleanTecDTOList.add(appcleanTecDTO);

            LogUtil.e("Json: JSONException");
            e.printStackTrace();
        } finally {
            // The stream is closed whether parsing succeeded or failed; in stays null if open
            // threw, hence the null check.
            try {
                if(in != null){
                    in.close();
                }
            } catch (IOException e) {
                LogUtil.e("TecDataCreator: IOException");
                e.printStackTrace();
            }
        }
    }
}
