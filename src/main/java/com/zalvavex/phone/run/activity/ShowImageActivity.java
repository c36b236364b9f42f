/*
 * Shows one image full screen with pinch and pan through PhotoViewAttacher, and lets the user save
 * it. onCreate reads the url plus the original position and size from the intent, hands that
 * geometry to the image view, and loads the url with Glide. A ready callback hides the progress
 * layout, refreshes the attacher and keeps the bitmap that saveImage later writes to disk on a
 * worker thread. Tapping the photo starts transformOut, and the activity finishes once that
 * transform reports completion.
 */
package com.zalvavex.phone.run.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.util.FileUtils;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.view.SmoothImageView;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 显示图片的页面
 */
public class ShowImageActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	private final String TAG = this.getClass().getSimpleName();

	private SmoothImageView show_imageview;// 图片显示框
	private LinearLayout show_layout;
	private ProgressBar show_progess;// 进度条
	private TextView show_num;// 百分比
	// 图片原来的位置
	private int mLocationX;
	private int mLocationY;
	private int mWidth;
	private int mHeight;
	private PhotoViewAttacher mAttacher;// 图片浏览
	private Resources res;// 资源
	/**
	 * Set only by the Glide ready callbacks, and only when the drawable is a GlideBitmapDrawable;
	 * saveImage reads it from a worker thread.
	 */
	private Bitmap bitmap;// 图片的bitmap
	private RequestManager glideRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		glideRequest = Glide.with(this);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_image);

		show_imageview = (SmoothImageView) findViewById(R.id.show_imageview);
		show_layout = (LinearLayout) findViewById(R.id.show_layout);
		show_progess = (ProgressBar) findViewById(R.id.show_progess);
		show_num = (TextView) findViewById(R.id.show_num);

		TextView save_btn = (TextView) findViewById(R.id.save_btn);
		save_btn.setOnClickListener(this);

		Intent intent = getIntent();
		mLocationX = intent.getIntExtra("locationX", 0);
		mLocationY = intent.getIntExtra("locationY", 0);
		mWidth = intent.getIntExtra("width", 0);
		mHeight = intent.getIntExtra("height", 0);
		show_imageview.setOriginalInfo(mWidth, mHeight, mLocationX, mLocationY);
		// The attacher wraps the image view before any load starts, so the ready callbacks can
		// call update() to resync its zoom with the new drawable.
		mAttacher = new PhotoViewAttacher(show_imageview);
		show_imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		url = getIntent().getStringExtra("url");

		if (url.contains("http")) {
			try {
				glideRequest.load(url)
						.dontAnimate()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.placeholder(R.mipmap.site).error(R.mipmap.site)
						.into(new GlideDrawableImageViewTarget(show_imageview) {
							@Override
							public void onResourceReady(GlideDrawable resource,
									GlideAnimation<? super GlideDrawable> animation) {
								super.onResourceReady(resource, animation);
								// The progress layout is hidden only on success; after a failed
								// load the error image appears and the layout stays visible.
								show_layout.setVisibility(View.GONE);
								mAttacher.update();

								// A drawable that is not a GlideBitmapDrawable makes the cast
								// throw; the exception is caught and bitmap keeps its earlier
								// value.
								try {
									// 获取到显示的bitmap
									bitmap = ((GlideBitmapDrawable) resource)
											.getBitmap();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				glideRequest.load("file://" + url).dontAnimate()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.placeholder(R.mipmap.site).error(R.mipmap.site)
						.into(new GlideDrawableImageViewTarget(show_imageview) {
							@Override
							public void onResourceReady(GlideDrawable resource,
									GlideAnimation<? super GlideDrawable> animation) {
								super.onResourceReady(resource, animation);
								show_layout.setVisibility(View.GONE);
								mAttacher.update();

								try {
									// 获取到显示的bitmap
									bitmap = ((GlideBitmapDrawable) resource)
											.getBitmap();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A tap on the photo first registers the transform listener and then starts transformOut,
		// so the listener is already in place when the transform reports back.
		mAttacher
				.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
					@Override
					public void onPhotoTap(View view, float x, float y) {
						show_imageview
								.setOnTransformListener(new SmoothImageView.TransformListener() {
									@Override
									public void onTransformComplete(int mode) {
										// The activity finishes only when the transform reports
										// STATE_TRANSFORM_OUT, after transformOut has been started below.
										if (mode == SmoothImageView.STATE_TRANSFORM_OUT) {
											finish();
										}
									}
								});
						show_imageview.transformOut();
					}
				});
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isFinishing()) {
			// Zero animations replace the default exit transition when the activity is finishing,
			// so the image's own transform is the visible exit.
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the attacher's hold on the image view; the null check covers a destroy that
		// happens before onCreate assigned it.
		if (mAttacher != null)
			mAttacher.cleanup();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_btn:// 保存
			saveImage();
			break;
		default:
			break;
		}
	}

	/**
	 * Set once in onCreate from the url extra; saveImage uses it only for its empty check and
	 * writes bitmap rather than fetching the url again.
	 */
	private String url;

	private void saveImage() {
		try {
			if (TextUtils.isEmpty(url)) {
				HLog.showToast(this, R.string.error_image_url,
						Toast.LENGTH_LONG);
			} else {
				HLog.showToast(this, R.string.start_download_please_wait,
						Toast.LENGTH_LONG);
				// The file is written off the UI thread; each toast is posted back with
				// runOnUiThread because UI calls must run on the main thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						// 保存图片
						final String filename = FileUtils.saveBitmapBackPath(
								GVariable.photoPath, bitmap,
								String.valueOf(System.currentTimeMillis()));
						// The file name is the current time in milliseconds; an empty returned
						// path is treated as failure.
						if (TextUtils.isEmpty(filename)) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									HLog.showToast(ShowImageActivity.this,
											R.string.save_failed,
											Toast.LENGTH_LONG);
								}
							});
						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									HLog.showToast(
											ShowImageActivity.this,
											R.string.saved_image_can_be_see_in_sys_brower,
											Toast.LENGTH_LONG);
									// The media scanner broadcast asks the system to index the new
									// file so gallery apps can list it; a failure here is only
									// logged.
									try {
										sendBroadcast(new Intent(
												Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
												Uri.fromFile(new File(filename))));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				}).start();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
