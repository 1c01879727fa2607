/*
 * Asks a remote device for a photo and shows each received picture in a swipeable pager. onCreate
 * shows a progress dialog and sends the "command" extra as a text chat message through EMClient to
 * the id from FileUtils.getCarHuanXing. The handler, reachable through the static instance, takes
 * message 2 with a "url" to append and page to, or message 3 to report a busy network; both
 * dismiss the dialog. The refresh button resends the same command, and the save button copies the
 * current picture's disk-cache file into the photo folder.
 */
package com.dranero.security.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dranero.security.R;
import com.dranero.security.adapter.PhotoPagerAdapter;
import com.dranero.security.app.MyApplication;
import com.dranero.security.util.FileUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import java.io.File;
import java.util.ArrayList;

public class PhotoCallActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	private ViewPager viewPager;
	private TextView countView, savePicView, refreshView;
	private PhotoPagerAdapter adapter;
	private ArrayList<String> imagePaths = new ArrayList<String>();
	/**
	 * Chat recipient id, read once in onCreate and reused by every startConversation call.
	 */
	private String huanxin;
	// 当前页数
	private int currentPosition;
	/**
	 * Set in onCreate so other classes can reach this screen's handler; cleared in onDestroy.
	 */
	public static PhotoCallActivity instance;
	private Button exitBtn;
	private ProgressDialog dialog;
	/**
	 * Kept so the refresh button can resend the same command text.
	 */
	private String command;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photocall);
		instance = this;
		dialog = new ProgressDialog(this);
		// The dialog stays up until the handler receives message 2 or 3, or until the screen is
		// destroyed.
		dialog.show();
		countView = (TextView) findViewById(R.id.record_count);
		viewPager = (ViewPager) findViewById(R.id.photo_call_pager);
		savePicView = (TextView) findViewById(R.id.savepic);
		refreshView = (TextView) findViewById(R.id.refresh);
		exitBtn = (Button) findViewById(R.id.photo_exit);
		savePicView.setOnClickListener(this);
		refreshView.setOnClickListener(this);
		adapter = new PhotoPagerAdapter(imagePaths, this);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		// 发送拍照消息
		 huanxin = FileUtils.getCarHuanXing(this);
		 command = getIntent().getStringExtra("command");
		 startConversation(command);
	}
	
	/**
	 * 发送拍照指令
	 * @param content
	 */
	private void startConversation(String content) {
		//创建一条要发送的消息
		EMMessage message = EMMessage.createTxtSendMessage(content,
				huanxin);
		//发送消息
		EMClient.getInstance().chatManager().sendMessage(message);
	}
	
	//退出预览
	public void exit(View view){
		finish();
	}

	@Override
	protected void onResume() {
		// These controls are visible only while the screen is resumed, and onPause hides them
		// again.
		savePicView.setVisibility(View.VISIBLE);
		refreshView.setVisibility(View.VISIBLE);
		exitBtn.setVisibility(View.VISIBLE);
		super.onResume();
	}

	@Override
	protected void onPause() {
		savePicView.setVisibility(View.INVISIBLE);
		refreshView.setVisibility(View.INVISIBLE);
		exitBtn.setVisibility(View.INVISIBLE);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		handler.removeMessages(1);
		// Nothing more reaches this closed screen, and its dialog goes with it.
		handler.removeMessages(2);
		handler.removeMessages(3);
		dialog.dismiss();
		// Cleared only if it still points here, so a newer instance that set itself before this
		// one's onDestroy stays reachable.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * 保存图片到本地
	 */
	private void savePicToLocal() {
		String path = imagePaths.get(currentPosition);
		File cachefile = MyApplication.imageLoader.getDiscCache().get(path);
		// The saved name is the last eight characters of the path plus .jpg; a path ending in
		// abcd1234 gives abcd1234.jpg, and a path shorter than eight characters makes substring
		// throw.
		String uuid = path.substring(path.length() - 8, path.length());
		File file = new File(FileUtils.photoFile(this), uuid + ".jpg");
		// A missing file has length 0, so only an existing non-empty file counts as already saved.
		if (file.length() > 0) {
			Toast.makeText(PhotoCallActivity.this, getResources().getString(R.string.image_saved),
					Toast.LENGTH_SHORT).show();
		} else {
			boolean saved = FileUtils.changeData(cachefile, file);
			if (saved) {
				Toast.makeText(PhotoCallActivity.this, getResources().getString(R.string.imagesave_success),
						Toast.LENGTH_SHORT).show();
				// 一旦mp保存到sdcard,就刷新媒体库
				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(file);
				intent.setData(uri);
				// The broadcast asks the media scanner to index the new file so it shows up in the
				// gallery.
				PhotoCallActivity.this.sendBroadcast(intent);
			} else {
				Toast.makeText(PhotoCallActivity.this, getResources().getString(R.string.imagesave_fail),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				if (dialog != null) {
					dialog.dismiss();
				}
				Bundle bundle = msg.getData();
				imagePaths.add(bundle.getString("url"));
				adapter.notifyDataSetChanged();
				// The counter uses the page held before the jump below. With two images and page 0
				// showing, it first reads 1/2, then setCurrentItem(1) fires onPageSelected, which
				// writes 2/2. For the first image the page stays 0, so 1/1 is final.
				countView.setText((viewPager.getCurrentItem() + 1) + "/"
						+ imagePaths.size());
				viewPager.setCurrentItem(imagePaths.size() - 1);		
			} else if(msg.what == 3) {
				if(dialog != null) {
					dialog.dismiss();
				}
				Toast.makeText(PhotoCallActivity.this, "网络繁忙,请稍后重试", Toast.LENGTH_SHORT).show();
			}
		};
	};

	// 当页面所选状态改变时
	@Override
	public void onPageSelected(int position) {
		currentPosition = position;
		countView.setText((position + 1) + "/" + imagePaths.size());
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.savepic:
			// Guards against an empty list, where get(currentPosition) would throw.
			if (imagePaths.size() > 0) {
				savePicToLocal();
			}
			break;
			case R.id.refresh:
				//再次请求图片
				startConversation(command);
				dialog.show();
				break;
			default:
				break;
		}
	}
}
