/*
 * Settings screen with two switches, a sound-effect flag and a daily notification alarm, both
 * stored in the default SharedPreferences. onResume reloads the switches from the stored flags
 * each time the screen shows, and onCheckedChanged writes changes back. Turning the alarm on
 * schedules a daily repeating broadcast to Notifier at MainActivity's set time; turning it off
 * cancels it. pref is first assigned in onResume, which runs before the user can touch a switch.
 */
package jp.co.solretro.speedcachecleaner.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.Calendar;
import java.util.TimeZone;

import jp.co.solretro.speedcachecleaner.Notifier;
import jp.co.solretro.speedcachecleaner.R;

/**
 * アプリ内設定画面をのActivity
 * 
 */
public class CustomSettingActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {

	private Switch seSwitch;
	private Switch alermSwitch;
	private MainActivity mainActivity;
	private SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_setting);
        getActionBar().setDisplayHomeAsUpEnabled(true);
		
		seSwitch=(Switch)findViewById(R.id.seSwitch);
		alermSwitch=(Switch)findViewById(R.id.alermSwitch);
		
		//リスナーのセット
		seSwitch.setOnCheckedChangeListener(this);
		alermSwitch.setOnCheckedChangeListener(this);

		mainActivity=new MainActivity();
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		//初期スイッチの設定
		Boolean seFlag=pref.getBoolean("seFlag", false);
		if(seFlag){
			seSwitch.setChecked(true);

		}else{
			seSwitch.setChecked(false);
		}
		
		// The alarm defaults to on when never saved, while the sound flag defaults to off. Because
		// the listeners are already attached, setChecked calls onCheckedChanged whenever the state
		// differs, so restoring true here can run setNotifier again.
		Boolean alermFlag=pref.getBoolean("alermFlag", true);
		if(alermFlag){
			alermSwitch.setChecked(true);
		}else{
			alermSwitch.setChecked(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == android.R.id.home) finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		
		case R.id.seSwitch:
			//効果音切り替えボタン
			pref.edit().putBoolean("seFlag", isChecked).commit();
			break;
		
		case R.id.alermSwitch:
			//通知切り替えボタン
			if(isChecked){
				setNotifier();
				
			}else{
				cancelAlermManager();
			}
			// The flag is stored after the alarm is set or cancelled, whichever way the switch
			// moved.
			pref.edit().putBoolean("alermFlag", isChecked).commit();
			break;
		default:
			break;
		}
		
	}
	/**
     * 通知を仕掛ける・作動時間をセットする
     */
    private void setNotifier(){
    	// Building the time in the Asia/Tokyo zone makes the alarm fire at the set hour Tokyo
    	// time, whatever the device zone is.
    	TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
    	
    	//通知予定時間の設定
		Calendar triggerTime=Calendar.getInstance();						//カレンダーを取得
		triggerTime.setTimeInMillis(System.currentTimeMillis());			//現在時刻で時計セット
		triggerTime.setTimeZone(tz);										//指定したタイムゾーンの時刻をセット
		// Only hour, minute and second are replaced; the millisecond field keeps its current
		// value.
		triggerTime.set(Calendar.HOUR_OF_DAY, MainActivity.SET_HOUR);
		triggerTime.set(Calendar.MINUTE, MainActivity.SET_MINUITE);
		triggerTime.set(Calendar.SECOND, MainActivity.SET_SECOND);
		
		//経過時間調査用カレンダー生成
		Calendar nowTime=Calendar.getInstance();
		nowTime.setTimeZone(tz);
		
		// Example: with a set time of 9:00, at 10:30 the trigger is earlier than now, so a day is
		// added and the first alarm is 9:00 tomorrow. At 8:00 it fires today.
		long trigger_ms=triggerTime.getTimeInMillis();
		long now_ms=nowTime.getTimeInMillis();
		
    	//予定時刻より現在時刻が先なら翌日にセットを回す
    	if(trigger_ms>=now_ms){
    		//通知メソッド呼び出し
    		callAlarmManager(triggerTime.getTimeInMillis());
    		
    	}else{
    		//指定時刻の取得
    		triggerTime.add(Calendar.DATE,1);
    		callAlarmManager(triggerTime.getTimeInMillis());
    	}

    }
    /**
     * 受け取った時刻で1日ごとの時計をセットする。
     * @param ms
     */
    private void callAlarmManager(long ms){
    	Intent intent=new Intent(this, Notifier.class);
    	// The same Notifier intent and request code 0 are used in cancelAlermManager, so both
    	// resolve to one PendingIntent, which is what lets cancel remove this alarm.
    	PendingIntent sender = PendingIntent.getBroadcast(this, 0,  intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
    	// RTC_WAKEUP uses wall-clock time and wakes the device. After the first trigger at ms the
    	// alarm repeats every INTERVAL_DAY, and setting it again replaces the earlier alarm for
    	// the same PendingIntent.
    	manager.setRepeating(AlarmManager.RTC_WAKEUP, ms, AlarmManager.INTERVAL_DAY, sender);
    	
    }
    
    /**
     * アラームのキャンセル
     */
    private void cancelAlermManager(){
    	Intent intent=new Intent(this, Notifier.class);
    	PendingIntent sender = PendingIntent.getBroadcast(this, 0,  intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
    	manager.cancel(sender);
    }
}
