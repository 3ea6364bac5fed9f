/*
 * Saves a bundled badge image as a PNG on external storage and shares it to the Twitter or LINE
 * app, or opens the store page of whichever app is missing. The first save writes the file, asks
 * MediaScannerConnection to index it, and shares from the scan callback. Later calls see saveFlag
 * set and share the existing file at once. saveFilePath keeps the path from that first save and is
 * read by changeUri and shareLine, so sharing depends on a save having succeeded in this instance.
 * A third button logs an event and opens a Play Store developer page.
 */
package jp.co.solretro.speedcachecleaner.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.solretro.speedcachecleaner.R;

public class GetImageActivity extends BaseActivity implements View.OnLongClickListener, View.OnClickListener {
	/**
	 * The flag lives only in this instance and is not persisted, so a recreated activity writes
	 * the file again on its first save.
	 */
	private Boolean saveFlag = false;
	/**
	 * Indexed by TWITTER_ID and LINE_ID; isShareAppInstall and shareAppDl use the id directly as
	 * the index.
	 */
	private final String[] sharePackages = {"com.twitter.android", "jp.naver.line.android"};
	private final static int TWITTER_ID = 0;
	private final static int LINE_ID = 1;
	private String newFolderPath;
	private String[] saveFilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_image);
		
		//Analytics
		setScreenName(getString(R.string.analytics_screens_kimonyan));
		sendScreenAnalytics();
		
		ImageView saveImageView = (ImageView)findViewById(R.id.saveImageView);
		ImageView lineImageView = (ImageView)findViewById(R.id.lineImageView);
		ImageView twitterImageView = (ImageView)findViewById(R.id.twitterImageView);
		ImageView getImageView = (ImageView)findViewById(R.id.getImageView);
		saveImageView.setOnLongClickListener(this);
		lineImageView.setOnClickListener(this);
		twitterImageView.setOnClickListener(this);
		getImageView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.lineImageView){
			 // Sharing needs the target app installed; otherwise the user is sent to its store
			 // page instead.
			 if(isShareAppInstall(LINE_ID)){
				saveImage(R.drawable.cash, "kimo_badge_cache",LINE_ID);
			 }else{
				 shareAppDl(LINE_ID);
			 }
		}
		if(v.getId() == R.id.twitterImageView){
			if(isShareAppInstall(TWITTER_ID)) {
				saveImage(R.drawable.cash, "kimo_badge_cache",TWITTER_ID);
			}else{
				shareAppDl(TWITTER_ID);
			}
		}
		if(v.getId() == R.id.getImageView){
			// Analytics送信
			sendEventAnalytics(
					getString(R.string.analytics_event_category_touch),
					getString(R.string.analytics_event_action_console),
					getString(R.string.analytics_event_label_touch));
			// Google Play デベロッパーページへ
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
			startActivity(intent);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.saveImageView) {
			// Analytics送信
			sendEventAnalytics(
					getString(R.string.analytics_event_category_touch),
					getString(R.string.analytics_event_action_imagesave),
					getString(R.string.analytics_event_label_longtouch));
			// Share id 2 matches neither TWITTER_ID nor LINE_ID, so a long press only saves and
			// scans the image without sharing. After the first save it does nothing.
			saveImage(R.drawable.cash, "kimo_badge_cache", 2);
		}
		// Returning false leaves the long click unconsumed.
		return false;
	}
	/*
	 * 画像をリソースIDから取得して、SDカードに保存します。
	 * 保存済みの場合は保存せずにシェアだけ行います。
	 * @param ImageResource 画像のリソースID
	 * @param fileName 保存するファイル名 (拡張子なし)
	 * @param shareId シェアするもののID
	 */
	private void saveImage(int ImageResource, String fileName, final int shareId){

		try {	
			if(saveFlag == false){
				//SDカードに保存する
				newFolderPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.kimo_badge_directory);
				File newFolder = new File(newFolderPath);
				// The result of mkdirs is not checked; if the folder is missing, opening the
				// stream below throws and the catch shows the failure toast.
				if (!newFolder.exists()) {
					newFolder.mkdirs();
				}		
				// The path is kept as a one-element array because scanFile takes an array of
				// paths; index 0 is the only entry read elsewhere.
				saveFilePath= new String[] {newFolderPath + "/" + fileName + ".png"};
				// A file of the same name is overwritten.
				FileOutputStream fos = new FileOutputStream(saveFilePath[0]);
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), ImageResource);
				// PNG is lossless, so the encoder ignores the quality argument 100.
				bmp.compress(Bitmap.CompressFormat.PNG,100, fos);
				fos.flush();
				fos.close();
				String[] mimeType={"image/*"};
				// Sharing waits for the scan callback because changeUri looks the file up in
				// MediaStore by its path, and that row exists only once the scan has inserted it.
				MediaScannerConnection.scanFile(this, saveFilePath, mimeType, new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						if(shareId == LINE_ID){
							shareLine();
						}else if(shareId == TWITTER_ID){
							shareTwitter();
						}
					}
				});
				Toast.makeText(this, getString(R.string.save_image_success), Toast.LENGTH_SHORT).show();
				// The flag is set only after the file is written and the scan requested. If
				// anything above throws, the flag stays false and the next call tries again.
				saveFlag = true;
			}else{
				//画像を保存してあるなら、ファイルパスを提供する
				if(shareId == LINE_ID){
					shareLine();
				}else if(shareId == TWITTER_ID){
					shareTwitter();
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.save_image_failure), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	/*
	 * シェアするアプリケーションのインストールの有無を調べます。
	 * @param shareId シェアするアプリのID
	 * @return true シェアするアプリが入ってたらtrueを返します。
	 * 		   false シェアするアプリが入っていなければfalse
	 */
	private Boolean isShareAppInstall(int shareId) {
		Boolean installed;
		try {
			PackageManager pm = getPackageManager();
			// getApplicationInfo throws NameNotFoundException when the package is absent, and that
			// is the only exception caught here.
			pm.getApplicationInfo(sharePackages[shareId], PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
	private void shareAppDl(int shareId) {
			Uri uri = Uri.parse("market://details?id=" + sharePackages[shareId]);

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			startActivity(intent);
	}
	/*
	 * 画像をアップするに際し, URIをfileから、Mediaストアに切り替えます。
	 * @return 画像のMediaストア上のURIを返す (例)
	 * "content://media/external/images/media/107599"
	 */
	private String changeUri(){
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Selects the MediaStore row whose _data column equals the saved path, then builds the
		// content URI from that row's _ID.
		Cursor cursors = getContentResolver().query(uri, null, "_data = ?",
		new String[]{saveFilePath[0]}, null);
		cursors.moveToFirst();
		String changeStr = "content://media/external/images/media/"+
		cursors.getInt(cursors.getColumnIndex(MediaStore.Images.ImageColumns._ID));
		return changeStr;
	}
	/*
	 * Twitterに画像を送ります。
	 */
	private void shareTwitter() {
		// Analytics送信
		sendEventAnalytics(
				getString(R.string.analytics_event_category_touch),
				getString(R.string.analytics_event_action_twitter),
				getString(R.string.analytics_event_label_touch));
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setPackage(sharePackages[TWITTER_ID]);
		intent.setType("text/plain");
		// The text goes in EXTRA_TEXT, and the image goes in EXTRA_STREAM as its MediaStore
		// content URI from changeUri, not as the raw file path.
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.kimo_twitter_text));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(changeUri()));
	  	startActivity(intent);
	}
	/*
	 * LINEに画像を送ります。
	 */
	private void shareLine() {
		// Analytics送信
		sendEventAnalytics(	
				getString(R.string.analytics_event_category_touch),
				getString(R.string.analytics_event_action_line),
				getString(R.string.analytics_event_label_touch));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("line://msg/image/" + saveFilePath[0]));
        startActivity(intent);
	}
}
