/*
 * Shows one image full screen with pinch zoom, and animates it in from and out to the rectangle of
 * the thumbnail it was opened from. The arguments bundle supplies the address, the "open" flag and
 * that rectangle, and onCreateView builds the view and the PhotoViewAttacher. onActivityCreated
 * then starts the Glide loads. The Glide target callback hides the progress bar and keeps the
 * decoded bitmap, which the save button later writes to the photo folder on a background thread.
 * Tapping the photo plays the zoom-out animation and finishes the host activity once it ends.
 */
package com.zalvavex.phone.run.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ImageDetailFragment extends Fragment implements View.OnClickListener {

    private Resources res;

    private String mImageUrl;
    private SmoothImageView mImageView;
    private PhotoViewAttacher mAttacher;
    /**
     * Screen position and size of the source thumbnail, read from the arguments and passed to
     * SmoothImageView so the zoom animations start and end there.
     */
    private int mLocationX = 0;
    private int mLocationY = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    private ProgressBar show_progess;
    /**
     * Set only in onResourceReady when Glide delivers a bitmap drawable; saveImage writes whatever
     * this holds, so it is null until a load has finished.
     */
    private Bitmap bitmap;

    /**
     * Set from the "open" argument; when true, the zoom-in animation runs as soon as the view is
     * created.
     */
    private boolean firstopen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageUrl = getArguments() != null ? getArguments().getString("url")
                : null;
    }

    /**
     * Glide manager bound to the host activity so loads follow its lifecycle; it stays null if no
     * activity is attached when the view is created.
     */
    private RequestManager glideRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        res = getResources();

        if (getActivity() != null) {
            glideRequest = Glide.with(getActivity());
        }
        // Unlike onCreate, this assumes the arguments bundle is present and reads the url again
        // from it.
        mImageUrl = bundle.getString("url");
        firstopen = bundle.getBoolean("open");
        final View v = inflater.inflate(R.layout.fragment_image_detail,
                container, false);
        mImageView = (SmoothImageView) v.findViewById(R.id.image);

        show_progess = (ProgressBar) v.findViewById(R.id.show_progess);
        mLocationX = bundle.getInt("locationX");
        mLocationY = bundle.getInt("locationY");
        mWidth = bundle.getInt("width");
        mHeight = bundle.getInt("height");
        // Must be called before transformIn so the animation knows the rectangle it starts from.
        mImageView.setOriginalInfo(mWidth, mHeight, mLocationX, mLocationY);
        if (firstopen) {
            mImageView.transformIn();
        }

        // Adds pinch zoom and tap detection to the image view; update() is called after each load
        // so the attacher recomputes its matrix for the new drawable.
        mAttacher = new PhotoViewAttacher(mImageView);

        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // A new listener is set on every tap and replaces the previous one; only the end
                // of a zoom-out finishes the activity, so the end of the zoom-in never closes the
                // screen.
                mImageView.setOnTransformListener(new SmoothImageView.TransformListener() {
                    @Override
                    public void onTransformComplete(int mode) {
                        if (mode == SmoothImageView.STATE_TRANSFORM_OUT && getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
                mImageView.transformOut();
            }
        });

        TextView save_btn = (TextView) v.findViewById(R.id.save_btn);
        save_btn.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mImageUrl.contains("http://")) {
            try {
                glideRequest.load(mImageUrl).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.site).error(R.mipmap.site)
                        .into(mImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showLocalImage();
        }

        // Second load of the same address into a custom target, whose success callback hides the
        // progress bar, refreshes the attacher and keeps the bitmap for saving.
        if (mImageUrl.contains("http")) {
            try {
                glideRequest.load(mImageUrl).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.site).error(R.mipmap.site)
                        .into(new GlideDrawableImageViewTarget(mImageView) {
                            @Override
                            public void onResourceReady(final GlideDrawable resource, GlideAnimation animation) {
                                super.onResourceReady(resource, animation);
                                show_progess.setVisibility(View.GONE);
                                mAttacher.update();
                                try {
                                    // The cast succeeds only for a static bitmap drawable; any
                                    // other GlideDrawable throws here, the exception is caught,
                                    // and bitmap keeps its previous value.
                                    bitmap = ((GlideBitmapDrawable) resource).getBitmap();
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
                glideRequest.load("file://" + mImageUrl).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.site).error(R.mipmap.site)
                        .into(new GlideDrawableImageViewTarget(mImageView) {
                            @Override
                            public void onResourceReady(final GlideDrawable resource, GlideAnimation animation) {
                                super.onResourceReady(resource, animation);
                                show_progess.setVisibility(View.GONE);
                                mAttacher.update();
                                try {
                                    bitmap = ((GlideBitmapDrawable) resource).getBitmap();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示本地已存在的图片
     */
    private void showLocalImage() {
        try {
            // Loads the local path as a file URI straight into the view, with the same placeholder
            // and error image as the network load.
            glideRequest.load("file://" + mImageUrl).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.site).error(R.mipmap.site)
                    .into(mImageView);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                saveImage();
                break;

            default:
                break;
        }
    }

    private void saveImage() {
        try {
            // An empty or null address only shows an error toast; otherwise a "please wait" toast
            // appears and the write runs off the main thread.
            if (TextUtils.isEmpty(mImageUrl)) {
                HLog.showToast(getActivity(), R.string.error_image_url,
                        Toast.LENGTH_LONG);
            } else {
                HLog.showToast(getActivity(),
                        R.string.start_download_please_wait, Toast.LENGTH_LONG);
                // The activity is captured before the thread starts, because getActivity() can
                // return null once the fragment is detached and the thread finishes later.
                final FragmentActivity activity = getActivity();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Names the file after the current time in milliseconds so each save gets
                        // a new name; an empty result means the write failed.
                        final String filename = FileUtils.saveBitmapBackPath(GVariable.photoPath, bitmap, String.valueOf(System.currentTimeMillis()));
                        // 更新UI时，放到主线程中执行
                        if (TextUtils.isEmpty(filename)) {
                            // Toasts must be shown on the UI thread, so both outcomes are posted
                            // back through runOnUiThread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HLog.showToast(activity, R.string.save_failed,
                                            Toast.LENGTH_LONG);
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HLog.showToast(
                                            activity,
                                            R.string.saved_image_can_be_see_in_sys_brower,
                                            Toast.LENGTH_LONG);
                                    try {
                                        // Asks the media scanner to index the new file so gallery
                                        // apps can list it.
                                        activity
                                                .sendBroadcast(
                                                        new Intent(
                                                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                                Uri.fromFile(new File(
                                                                        filename))));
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
