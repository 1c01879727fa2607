/*
 * Lets the user take a photo or pick one from the gallery, crops it to a 150x150 square, and saves
 * it as a JPEG under FileUtils.picDir, named from the "imagename" extra. Both sources go to
 * cropPhoto, and the crop result comes back with request code 3. That branch decodes the cropped
 * file, compresses it, writes it through saveToFile, sets RESULT_OK and finishes. FilePath is
 * shared: the camera first writes its full-size shot there, and the final cropped image then
 * overwrites the same path. Cancel finishes without setting a result.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.dranero.security.R;
import com.dranero.security.util.DisPlayUtils;
import com.dranero.security.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SelectPhotoActivity extends Activity implements View.OnClickListener {

	/**
	 * 相册
	 */
	private final int PHOTOREQUEST = 1;
	/**
	 * 拍照
	 */
	private final int CAMERAREQUEST = 2;
	/**
	 * 图片名称
	 */
	private String imageName;
	/**
	 * 拍照连接
	 */
	private String FilePath;
	private Intent getIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chose_photo_popu);
		getIntent = getIntent();
		imageName = getIntent.getStringExtra("imagename");
		// Built once here and used by photo(), the camera branch and saveToFile. For example, the
		// extra "avatar" gives picDir/avatar.jpg.
		FilePath = FileUtils.picDir(this) + File.separator + imageName + ".jpg";
		TextView takePhoto, selectPhoto, cancle;
		takePhoto = (TextView) findViewById(R.id.take_photo_view);
		selectPhoto = (TextView) findViewById(R.id.select_photo_view);
		cancle = (TextView) findViewById(R.id.cancle_view);
		takePhoto.setOnClickListener(this);
		selectPhoto.setOnClickListener(this);
		cancle.setOnClickListener(this);
	}

	/**
	 * 拍照
	 */
	private void photo() {
		Intent intent_photo = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full image to FilePath, so the CAMERAREQUEST
		// branch reads that file instead of using data.
		intent_photo.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(FilePath)));
		startActivityForResult(intent_photo, CAMERAREQUEST);
	}

	/**
	 * 相册
	 */
	private void album() {
		Intent intent_album = new Intent(Intent.ACTION_PICK, null);
		intent_album.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent_album, PHOTOREQUEST);
	}

	/**
	 * 取消
	 */
	private void cancle() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTOREQUEST:
			if (resultCode == RESULT_OK) {
				// The gallery returns the chosen image's Uri in data, and it is passed straight to
				// cropping.
				Uri uri = data.getData();
				cropPhoto(uri);
			}
			break;
		case CAMERAREQUEST:
			if (resultCode == RESULT_OK) {
				// The camera gives no Uri back, so one is rebuilt from the same path that photo()
				// handed to the camera.
				File file = new File(FilePath);
				Uri uri = Uri.fromFile(file);
				cropPhoto(uri);
			}

			break;
		// 3 is the request code cropPhoto uses. finish() runs even when data is null, so
		// cancelling the crop also closes this screen.
		case 3:
			if (data != null) {
				// The crop wrote its output to small.jpg at the external storage root (see
				// cropPhoto), so the bitmap is read from there; data only serves as the success
				// check.
				Bitmap photo = BitmapFactory.decodeFile(Environment
						.getExternalStorageDirectory().getPath()
						+ File.separator
						+ "small.jpg");

				if (photo != null) {
					saveToFile(photo);
				}
			}
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Overwrites FilePath with the compressed bitmap at JPEG quality 100. RESULT_OK is set only if
	 * the stream opened, and the stream is flushed and closed in finally.
	 */
	private void saveToFile(Bitmap photo) {
		FileOutputStream fos = null;
		File file = new File(FilePath);
		photo = DisPlayUtils.compressBitmap(photo);
		try {
			fos = new FileOutputStream(file);
			photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			setResult(RESULT_OK);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 切割图片
	 */
	public void cropPhoto(Uri uri) {

		// Asks for a 1:1, 150x150 crop written as JPEG to small.jpg rather than returned in data;
		// the result arrives under request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		Uri uritempFile = Uri.parse("file:///"
				+ Environment.getExternalStorageDirectory().getPath()
				+ "/small.jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, 3);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.take_photo_view:
			photo();
			break;
		case R.id.select_photo_view:
			album();
			break;
		case R.id.cancle_view:
			cancle();
			break;

		default:
			break;
		}
	}

}
