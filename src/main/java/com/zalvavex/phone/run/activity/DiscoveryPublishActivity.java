/*
 * Lets the user write a post with a text and one gallery picture, and sends both as a multipart
 * form. Tapping the image box starts a content picker for images. onActivityResult reads the
 * chosen file into memory, checks that it decodes as a bitmap, keeps its bytes in picture and
 * shows it as the box's background. publish checks the session token and the picture, then posts
 * msgToken, txt, the current city and the file to Urls.upload under a loading dialog, and closes
 * with RESULT_OK when the response is accepted.
 */
package com.zalvavex.phone.run.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.dialog.LoadingDialog;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.HLog;
import com.okhttp.callback.StringCallback;
import com.okhttp.request.RequestCall;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Writes a post: a text and a picture from the gallery, sent together to Urls.upload. Started for
 * a result by MenuDiscoveryFragment, which reloads its feed on RESULT_OK.
 */
public class DiscoveryPublishActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Request code for the gallery pick; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int PICK_PICTURE = 1;

    private EditText publish_text;
    private TextView publish_image;
    /**
     * Raw bytes of the last picture that decoded; null until one does, and publish refuses to send
     * while it is null.
     */
    private byte[] picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_discovery_publish);
        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.publish_btn).setOnClickListener(this);
        publish_text = (EditText) findViewById(R.id.publish_text);
        publish_image = (TextView) findViewById(R.id.publish_image);
        publish_image.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.publish_image:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PICTURE);
                break;
            case R.id.publish_btn:
                publish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Skips other requests, a cancelled pick and a result without a URI, so picture keeps its
        // previous value.
        if (requestCode != PICK_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the stream in 8192-byte chunks until read returns -1 at the end; a 20000-byte
            // file takes reads of 8192, 8192 and 3616 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Decoding only checks that the bytes are an image; a file that does not decode
            // returns here and leaves the earlier picture in place.
            Bitmap bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
            if (bitmap == null) {
                return;
            }
            // The bytes are sent as read from the file, not recompressed from the bitmap.
            picture = out.toByteArray();
            // Clears the box's text so only the picture shows.
            publish_image.setText("");
            publish_image.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        } catch (Exception e) {
            HLog.e(TAG, "onActivityResult", "picture " + uri + ": " + e);
        }
    }

    private void publish() {
        // A missing session or token stops here, before any dialog opens.
        if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
            return;
        }
        if (picture == null) {
            HLog.showToast(this, R.string.publish_need_picture, Toast.LENGTH_LONG);
            return;
        }
        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.uploading2));
        loadingDialog.show();
        String txt = publish_text.getText().toString();
        // The file part always carries the name picture.jpg, whatever the picked file's real
        // format.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("msgToken", UserSession.getSession().getHkToken())
                .addFormDataPart("txt", txt)
                .addFormDataPart("city", GVariable.curCity)
                .addFormDataPart("file", "picture.jpg", RequestBody.create(MediaType.parse("image/*"), picture))
                .build();
        Request request = new Request.Builder().url(Urls.upload).post(body).tag(this).build();
        new RequestCall(request, 0).execute(new StringCallback() {
            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                // Closes the dialog once the call has finished; the isShowing check avoids
                // cancelling a dialog that is already gone.
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "publish/onResponse", "response=" + response);
                // A non-null result from ApiUtil.getJSON counts as success; any other response
                // leaves the screen open.
                if (ApiUtil.getJSON(DiscoveryPublishActivity.this, response) != null) {
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // On failure the activity stays open with the text and picture kept, so the user
                // can send again.
                HLog.toastShort(DiscoveryPublishActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "publish/", "onError=" + e.toString());
                }
            }
        });
    }
}
