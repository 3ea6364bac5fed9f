/*
 * Shows how much app cache the device holds as a pie gauge plus a percentage, and on a tap asks
 * the system to free cache and then measures again. On resume and after each clear, getTotalSize
 * queries each installed package's size by reflection. Asynchronous callbacks add up cache bytes,
 * and when the last one arrives they post the size, app count and percentage to the UI thread. A
 * tap empties the gauge, disables the hosting activity's buttons, and 1.2 s later calls
 * ChacheClean, whose observer starts the new measurement. TextDisplayPercent then animates the
 * gauge and a counting number, re-enabling the buttons when the count ends.
 */
package jp.co.solretro.speedcachecleaner.fragment;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;

import jp.co.solretro.speedcachecleaner.Const;
import jp.co.solretro.speedcachecleaner.R;
import jp.co.solretro.speedcachecleaner.activity.MainActivity;
import jp.co.solretro.speedcachecleaner.util.LogUtil;
import jp.inc.nagisa.popad.PopAd;

public class CacheClearFragment extends Fragment implements View.OnClickListener{

	/**
	 * Sum in bytes of cacheSize over callbacks received in the current measurement; reset to 0
	 * when a measurement starts.
	 */
	private long totalSize;
	/**
	 * Callbacks received so far in the current measurement; also used as the progress bar value.
	 */
	private int totalAppliNum;
	/**
	 * Callbacks a measurement waits for: the installed-package count, minus one for each package
	 * whose query threw.
	 */
	private int mPackageSize;
	private ProgressBar mProgress;

	//settings
	private SharedPreferences pref;
	private Boolean seFlag = false;
	private Boolean kimoFlag = false;

	//sound
	private int[] soundIds;
	private SoundPool soundPool;
	/**
	 * Single instance returned by getInstance, created on its first call.
	 */
	private static CacheClearFragment cache;

	//anim
	private TextView perTextView;
	private TextView perIconTextView;
	private Handler mHandler = new Handler();
	private Runnable updateText;
	/**
	 * Value the animated percentage text shows on the next tick; reset to 0 each time a count
	 * starts.
	 */
	private int perCounter = 0;

	//graph
	public PieGraph pg;
	public LinearLayout perLayout;
	private Handler handler = new Handler();

	//log buri
	private int kimoCount;

	/**
	 * Order matters: playSound indexes by position, with 0 and 1 the start and end sounds and 2
	 * and 3 the ones used when the activity's secretFlag is set.
	 */
	private static final int[] SOUND_FILES = { R.raw.clear_start, R.raw.clear_end, R.raw.clean_start2, R.raw.clean_end2 };

	/**
	 * Room left under Const.CACHE_THRESHOLD as a percentage from 0 to 100, recomputed on every
	 * callback.
	 */
	private int sakusakuPercent;
	/**
	 * Set when the last callback of a measurement arrives and cleared when a new one starts, so
	 * the display methods show nothing while a pass is still running.
	 */
	private boolean percentDisplayFlag;
	private MainActivity main;

	private TextView textCacheSize;
	private TextView textStatus;


	public CacheClearFragment(){
		soundIds = new int[SOUND_FILES.length];
	}

	public static CacheClearFragment getInstance(){
		if(cache==null){
			cache = new CacheClearFragment();
		}
		return cache;
	}

	/** サウンドプール初期化 */
	private void initSoundPool() {
		// 生成
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		// Each returned sample id is stored at the same index as its resource, which playSound
		// relies on.
		for (int i = 0; i < soundIds.length; i++) {
			// サウンドプールに登録
			soundIds[i] = soundPool.load(getActivity(), SOUND_FILES[i], 1);
		}
	}

	/** サウンドプール解放 */
	private void releaseSoundPool() {
		// The null check makes this do nothing when sound effects were off and no pool was
		// created.
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	/** サウンド再生 */
	private void playSound(int mode) {
		// With no pool (effects off, or after onPause) nothing plays; mode is an index into
		// SOUND_FILES.
		if (soundPool != null) {
			soundPool.play(soundIds[mode], 1.0f, 1.0f, 1, 0, 1.0f);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cacheclear, container, false);

		return view;
	}

	/**
	 * Binds views and builds the gauge; onResume uses pref and main, so this must run before it.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		kimoFlag = pref.getBoolean("kimoFlag", false);

		pg = (PieGraph) view.findViewById(R.id.graph);
		setLineGraph();

		textCacheSize = (TextView) view.findViewById(R.id.textCacheSize);
		textStatus = (TextView) view.findViewById(R.id.textStatus);
		perTextView = (TextView) view.findViewById(R.id.perTextView);
		perIconTextView = (TextView) view.findViewById(R.id.perIconTextView);
		perLayout = (LinearLayout) view.findViewById(R.id.per);
		perLayout.setOnClickListener(this);

		// Created here so that ChacheClean has an observer to pass to the system.
		mClearCacheObserver = new CachePackageDataObserver();
		mProgress = (ProgressBar)view.findViewById(R.id.progressBar);
		main = (MainActivity)this.getActivity();

	}
	/**
	 * Each resume re-reads the sound setting, rebuilds the pool if it is enabled, and starts a
	 * fresh measurement without the after-clear behaviour.
	 */
	@Override
	public void onResume(){
		super.onResume();
		seFlag = pref.getBoolean("seFlag", false);
		if(seFlag)initSoundPool();
		getTotalSize(false);

		//画面幅が狭い端末ではグラフを縮小する
		if(main.width != 0 && main.width <= 500){
			// Example: a width of 480 gives a 369 px graph (480 / 1.3) and a 342 px percentage
			// area (480 / 1.4); wider or unknown (0) widths keep the layout sizes.
			pg.getLayoutParams().width = (int) (main.width / 1.3);
			pg.getLayoutParams().height = (int) (main.width / 1.3);
			perLayout.getLayoutParams().width = (int)(main.width / 1.4);
			perLayout.getLayoutParams().height = (int)(main.width / 1.4);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// The pool is released on every pause and rebuilt on resume, so no sound plays in between.
		releaseSoundPool();
	}

	@Override
	public void onClick(View v) {
		if(seFlag){
			if(!main.secretFlag){
				playSound(0);
			}else{
				playSound(2);
			}
		}
		kimoCount++;
		//ログ送信用
		main.sendEventAnalytics(getString(R.string.analytics_event_category_cache), getString(R.string.analytics_event_action_touch), getString(R.string.analytics_event_label_touch));

		// Slice 0 is the filled part of the gauge and every later slice is the rest, so this
		// empties the gauge before the clear.
		int count = 0 ;
		//各数値を0%に戻す
		for (PieSlice s : pg.getSlices()) {
			if(count==0){
				s.setGoalValue(0);
				count++;
			}else{
				s.setGoalValue(100);
			}
		}

		//WAIT!を表示
		main.waitLayout.setVisibility(View.VISIBLE);
		main.waitText.setText("Cache Cleaning…");

		// These controls stay disabled until the percentage count in TextDisplayPercent reaches
		// its target.
		perLayout.setEnabled(false);
		main.buttonCleanFragment.setEnabled(false);
		main.buttonTecFragment.setEnabled(false);

		pg.setDuration(1000);// in milliseconds
		pg.setInterpolator(new AccelerateDecelerateInterpolator());
		pg.animateToGoalValues();
		Runnable startClean = new Runnable() {
			@Override
			public void run() {
				ChacheClean();
			}
		};
		// The 1200 ms delay lets the 1000 ms emptying animation finish before the clear starts.
		handler.postDelayed(startClean, 1200);

		//mProgressの位置を0に初期化
		mProgress.setProgress(0);
		main.mainProgressBar.setProgress(0);
	}

	//円グラフ初期設定メソッド
	private void setLineGraph(){
		// Slice 0 (cyan) starts at 0 and slice 1 (near-black) at 100, so the gauge starts empty;
		// the goal-setting loops depend on this two-slice order.
		PieSlice slice = new PieSlice();
		slice.setColor(Color.argb(0xff, 38, 228, 228));
		slice.setValue(0);
		pg.addSlice(slice);
		slice = new PieSlice();
		slice.setColor(Color.argb(0xff, 1, 1, 1));
		slice.setValue(100);
		pg.addSlice(slice);
		pg.setInnerCircleRatio(245);
	}

	/**
	 * The system reports completion off the UI thread, so the new measurement is posted through
	 * perTextView; it runs whether or not the removal succeeded.
	 */
	private class CachePackageDataObserver extends IPackageDataObserver.Stub {
		public void onRemoveCompleted(final String packageName, final boolean succeeded) {
			perTextView.post(new Runnable() {
				public void run() {
					getTotalSize(true);
				}
			});
		}
	}
	private CachePackageDataObserver mClearCacheObserver;

	//クリーンする用
	public void ChacheClean() {
		// The screen may have been left during the delay after the tap.
		if (getActivity() == null) return;
		PackageManager pm = getActivity().getPackageManager();

		// キャッシュクリア強制実行.
		try {
			// The method is found by reflection and asked to free Long.MAX_VALUE bytes, the
			// largest amount a long can request; the ad shows only if that call did not throw.
			Method freeStorageAndNotify = pm.getClass().getMethod("freeStorageAndNotify", Long.TYPE, IPackageDataObserver.class);
			//Long.MAX_VALUE => 最大最大
			freeStorageAndNotify.invoke(pm, Long.MAX_VALUE, mClearCacheObserver);
			//キャッシュクリア後に広告を表示する
			PopAd.show(getActivity(), Const.POPAD_ACTIONTAG);
		} catch (SecurityException e) {
			// On any of these failures the measurement still runs with cacheClearFlag true, so the
			// gauge then animates to 100 just as after a clear.
			LogUtil.e("SecurityException");
			e.printStackTrace();
			getTotalSize(true);
		} catch (IllegalAccessException e) {
			LogUtil.e("IllegalAccessException");
			e.printStackTrace();
			getTotalSize(true);
		} catch (IllegalArgumentException e) {
			LogUtil.e("IllegalArgumentException");
			e.printStackTrace();
			getTotalSize(true);
		} catch (InvocationTargetException e) {
			LogUtil.e("InvocationTargetException");
			e.printStackTrace();
			getTotalSize(true);
		} catch (Exception e) {
			LogUtil.e("Exception");
			e.printStackTrace();
			getTotalSize(true);
		}
	}

	//ターゲット：INSTALLED アプリ一覧取得
	private void getTotalSize(final Boolean cacheClearFlag) {
		// Needs the fragment attached to an activity. It only starts the queries; the results
		// arrive through the observers below, possibly after this method returns.
		final PackageManager packageManager = getActivity().getPackageManager();
		final List<PackageInfo> packs = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);

		// These resets start a new pass, and clearing percentDisplayFlag stops runnables left over
		// from an earlier pass from showing its totals.
		totalSize = 0;
		totalAppliNum = 0;
		percentDisplayFlag = false;
		mPackageSize = packs.size();
		//プログレスバーの最大値をアプリ数にセット
		mProgress.setMax(mPackageSize);
		main.mainProgressBar.setMax(mPackageSize);

		for (int i = 0; i < mPackageSize; i++) {
			PackageInfo p = packs.get(i);
			try {
				// The size method is found by reflection for each package, and each call gets its
				// own observer.
				Method getPackageSizeInfo = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
				getPackageSizeInfo.invoke(packageManager, p.packageName, new IPackageStatsObserver.Stub() {
					@Override
					public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
							throws RemoteException {
						// Callbacks for different packages can arrive at once on binder threads.
						synchronized (CacheClearFragment.this) {
							//このメソッドが読まれるたびに1ずつインクリさせて、なおかつプログレスバーの値をインクリさせる。
							totalAppliNum++;
							mProgress.setProgress(totalAppliNum);
							main.mainProgressBar.setProgress(totalAppliNum);

							totalSize += pStats.cacheSize;

							//パーセント数の計算 100M = 104857600バイト
							long headroom = Const.CACHE_THRESHOLD - totalSize;
							double headroomOrZero = (headroom > 0 ? headroom : 0d);

							// Example: cache at a quarter of the threshold leaves three quarters
							// of headroom, giving 75; cache over the threshold is clamped to 0
							// headroom, giving 0.
							sakusakuPercent = (int)Math.round(headroomOrZero / Const.CACHE_THRESHOLD * 100d);

							LogUtil.i(pStats.packageName + " succeeded: " + succeeded);
							LogUtil.i("pStats.cacheSize= " + pStats.cacheSize);
							LogUtil.i(" totalSize= " + totalSize);
							LogUtil.i(" Percent= " + headroom + ", " + headroomOrZero + ", " + sakusakuPercent);
							//最後までおわった際の処理　ここでインスキャッシュMB表示、キャッシュステータス、パーセント率の表示をする
							if (mPackageSize == totalAppliNum) {
								// The results are shown once, on the last callback. The posted
								// runnables read totalSize when they run.
								percentDisplayFlag = true;
								// Posting moves these view updates onto the UI thread.
								textCacheSize.post(new Runnable() {
									public void run() {
										TextDisplayTotalCache(cacheClearFlag);
									}
								});
								textStatus.post(new Runnable() {
									public void run() {
										TextDisplayTotalAppliNum();
									}
								});
								perTextView.post(new Runnable() {
									public void run() {
										TextDisplayPercent(cacheClearFlag);
									}
								});
							}
						}
					}
				});
			} catch (Exception e) {
				LogUtil.e("getTotalSize Exception");
				e.printStackTrace();
				// No callback comes for this package, so it is not waited for.
				synchronized (this) {
					// Locks the fragment, the same lock the callbacks use, so this decrement and
					// their completion check do not interleave.
					mPackageSize--;
				}
			}
		}
	}

	//表示メソッド類

	private void TextDisplayTotalCache(Boolean cacheClearFlag) {
		if (percentDisplayFlag) {
			// Converts bytes to megabytes, rounded half-up to two decimals; e.g. 1,572,864 bytes
			// gives 1.5, shown as "1.50 MB".
			String cashSize = new BigDecimal(String.valueOf(totalSize / 1024.0 / 1024.0)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
			textCacheSize.setText(cashSize + " MB");
			// After a clear, a total that still rounds above 0.00 MB shows the delete_alert toast.
			if (cacheClearFlag && cashSize.equals("0.00") == false) {
				Toast.makeText(getActivity(), getString(R.string.delete_alert), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void TextDisplayTotalAppliNum() {
		if (percentDisplayFlag) {
			textStatus.setText("App num: " + totalAppliNum);
		}
	}

	private void TextDisplayPercent(Boolean cacheClearFlag) {
		if (percentDisplayFlag) {
			//WAIT!を非表示
			main.waitLayout.setVisibility(View.INVISIBLE);
			main.waitText.setText("Analyzing…");

			int resultPercent;
			// After a clear the target is always 100, whatever the measured headroom; otherwise it
			// is sakusakuPercent.
			if (cacheClearFlag) {
				resultPercent = 100;
			} else {
				resultPercent = sakusakuPercent;
			}

			//グラフの円の数値設定
			int count = 0 ;
			// Slice 0 gets the target and the rest get the remainder; e.g. 75 gives 75 and 25.
			for (PieSlice s : pg.getSlices()) {
				if(count==0){
					s.setGoalValue(resultPercent);
					count++;
				}else{
					s.setGoalValue(100-resultPercent);
				}
			}

			// The animation is quicker after a clear and slower for a plain measurement.
			if (cacheClearFlag) {
				pg.setDuration(500);// in milliseconds
			} else {
				pg.setDuration(2000);// in milliseconds
			}
			pg.setInterpolator(new AccelerateDecelerateInterpolator());
			pg.animateToGoalValues();

			perCounter =0;
			perTextView.setTextColor(Color.rgb(220, 221, 221));
			perIconTextView.setTextColor(Color.rgb(220, 221, 221));
			// A new Handler is made for each count; the runnable sets it to null when the count
			// ends.
			mHandler = new Handler();
			perTextView.setText("0");
			// Each tick shows perCounter, then either stops and re-enables the controls or reposts
			// itself. The counter is raised after that check, so the last value shown equals the
			// target; e.g. after a clear, steps of 4 show 0, 4, ... 100 over 26 ticks.
			updateText = new Runnable() {
				@Override
				public void run() {
					perTextView.setText(String.valueOf(perCounter));
					if (perCounter >= resultPercent) {
						perLayout.setEnabled(true);
						main.buttonCleanFragment.setEnabled(true);
						main.buttonTecFragment.setEnabled(true);
						mHandler = null;
						// A target of exactly 100 turns both texts cyan and, with effects on,
						// plays the end sound (index 1, or 3 with secretFlag).
						if (resultPercent == 100) {
							perTextView.setTextColor(Color.rgb(38, 228, 228));
							perIconTextView.setTextColor(Color.rgb(38, 228, 228));
							//クリア完了時にSE
							if(seFlag){
								if(!main.secretFlag){
									playSound(1);
								}else{
									playSound(3);
								}
							}
						}
					} else {
						mHandler.removeCallbacks(updateText);
						// Per-tick delay in integer division: a target of 75 gives 13 ms over 76
						// ticks, about 1 s; a target of 100 gives 9 ms.
						mHandler.postDelayed(updateText, (1000 / (resultPercent + 1)));
					}
					if (cacheClearFlag) {
						perCounter += 4;
					} else {
						perCounter += 1;
					}
				}
			};
			// The first tick also waits one delay; a target of 0 waits 1000 ms, then shows 0 and
			// stops at once.
			mHandler.postDelayed(updateText, (1000 / (resultPercent + 1)));
		}
	}
}
