/*
 * Uploads each image of a post in content order, then submits the post either to the app's own
 * backend (as a new post or an edit) or to a Douban group, showing progress on a round bar.
 * onCreate collects the image items from the PublishData extra and starts postImage. postImage
 * advances mCurUploadImage by one per call and calls itself again from each upload's success
 * callback, so uploads run strictly one after another. Once the index passes the last image,
 * buildPublishParams assembles the form fields and refills mPostUrlParams and mPidList, which the
 * submit call then reads. A failure shows a toast and finishes the activity; a confirmed post
 * sends an action intent on the HXEvent bus before finishing.
 */
package com.galmetix.haixiu.publish.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.data.HXUploadImageData;
import com.galmetix.haixiu.index.InitConfig;
import com.galmetix.haixiu.publish.HXPublishApi;
import com.galmetix.haixiu.publish.data.PublishData;
import com.galmetix.haixiu.publish.data.PublishItemData;
import com.galmetix.haixiu.utils.ImageUtils;
import com.galmetix.haixiu.utils.ScreenUtils;
import com.galmetix.haixiu.view.HXToast;
import com.galmetix.haixiu.view.RoundProgressBar;
import com.galmetix.hxapi.HXBaseData;
import com.galmetix.hxapi.UICallback;
import com.galmetix.hxapi.UIOriginalCallback;
import com.galmetix.hximage.HXImageRequester;
import com.galmetix.sdk.util.HXEvent;
import com.galmetix.sdk.util.HXUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HXPublishingActivity extends HXBaseAct implements View.OnClickListener {

    private PublishData mPublishData;
    private ArrayList<PublishItemData> mImages;
    private RoundProgressBar mProgressBar;
    /**
     * Index of the image being handled; -1 before the first postImage call, so that call's
     * increment lands on 0.
     */
    private int mCurUploadImage = -1;
    /**
     * Query string of pid entries, rebuilt by buildPublishParams and sent with the own-backend
     * publish and edit calls.
     */
    private String mPostUrlParams;
    /**
     * Prefixed Douban photo ids, rebuilt by buildPublishParams and passed to publishToDouban;
     * filled only when syncDouban is set.
     */
    private List<String> mPidList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publishing_ly);

        mPublishData = (PublishData) getIntent().getSerializableExtra("publishData");
        // Without the serialized post there is nothing to upload, so the screen closes at once.
        if (mPublishData == null) {
            finish();
            return;
        }
        mImages = new ArrayList<>();
        // Keeps only image items, in content order; positions in mImages are what mCurUploadImage
        // walks through.
        for (int i=0; i<mPublishData.getContentData().size(); i++) {
            if (mPublishData.getContentData().get(i).type == PublishItemData.TYPE_IMAGE) {
                mImages.add(mPublishData.getContentData().get(i));
            }
        }

        mProgressBar = (RoundProgressBar) findViewById(R.id.round_progressbar);
        // The bar starts at 10; uploads cover 10 to 90 and a completed own-backend submit or
        // first-try Douban submit sets 100.
        mProgressBar.setProgress(10);

        findViewById(R.id.back_btn).setOnClickListener(this);

        // Starts the chain; with no images, the first call goes straight to submitting because -1
        // is not below -1.
        postImage();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    private void postImage() {
        // True while an image remains after the current index; with 3 images, calls at index -1, 0
        // and 1 handle images 0, 1 and 2, and the fourth call submits.
        if (mCurUploadImage < mImages.size()-1) {
            mCurUploadImage++;
            // Images that already carry an uploaded URL are not uploaded again; only the progress
            // is advanced.
            if (TextUtils.isEmpty(mImages.get(mCurUploadImage).uploadedImageUrl)) {
                String localPath;
                // An edited copy takes priority over the original file.
                if (TextUtils.isEmpty(mImages.get(mCurUploadImage).editImagePath)) {
                    localPath = mImages.get(mCurUploadImage).originImagePath;
                } else {
                    localPath = mImages.get(mCurUploadImage).editImagePath;
                }
                int[] imageDimension = new int[2];
                ImageUtils.getImageDimension(localPath, imageDimension);
                // The size read from disk goes through getScaleLength with 640, and the bitmap is
                // decoded at the returned size, so the upload follows that result rather than the
                // source file's size.
                imageDimension = ImageUtils.getScaleLength(imageDimension, 640);
                Bitmap bitmap = ImageUtils.getDiskBitmapSync(localPath, imageDimension[0], imageDimension[1]);
                // Douban uploads use the session values stored in PublishData and return a photo
                // URL plus a seq_id, which becomes the item's pid for the Douban form.
                if (mPublishData.syncDouban) {
                    HXPublishApi.postImageToDouban(mPublishData.bid, mPublishData.dbcl2, mPublishData.ue,
                            mPublishData.ck, bitmap, new UICallback<HXUploadImageData>() {
                        @Override
                        public void onSuccess(HXUploadImageData response) {
                            // Progress is 10 plus the finished fraction of 80; with 4 images,
                            // finishing the second gives (2/4)*80+10 = 50.
                            mProgressBar.setProgress((int)( (float)(mCurUploadImage+1)
                                    / (float)mImages.size() * 80 ) + 10);
                            mImages.get(mCurUploadImage).uploadedImageUrl = response.small_photo_url;
                            mImages.get(mCurUploadImage).pid = response.seq_id;
                            // The next step starts only from this success callback, so no upload
                            // begins before the previous one has returned.
                            postImage();
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            // Any failed upload abandons the whole post.
                            HXToast.makeText(HXPublishingActivity.this, "发布失败", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                } else {
                    HXPublishApi.postImage(HXUtils.getImageName(bitmap), bitmap, new UICallback<HXUploadImageData>() {
                        @Override
                        public void onSuccess(HXUploadImageData response) {
                            mProgressBar.setProgress((int)( (float)(mCurUploadImage+1)
                                    / (float)mImages.size() * 80 ) + 10);
                            // The own backend returns only a key, so the stored URL is the
                            // configured image domain followed by that key.
                            mImages.get(mCurUploadImage).uploadedImageUrl =
                                    InitConfig.getInstance().getData().getImage().domain + response.key;
                            postImage();
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            HXToast.makeText(HXPublishingActivity.this, "发布失败", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            } else {
                mProgressBar.setProgress((int)( (float)(mCurUploadImage+1)
                        / (float)mImages.size() * 80 ) + 10);
                postImage();
            }
        } else {
            // Must run before the submit calls below, because it also rebuilds mPostUrlParams and
            // mPidList, which they read.
            final HashMap<String, String> params = buildPublishParams();
            if (mPublishData.syncDouban) {//发布帖子到豆瓣
                if (mPublishData.isEdit && mPublishData.isEditDouban) {//编辑豆瓣帖子
                    // Editing a post that was made on Douban is refused with a toast and nothing
                    // is sent.
                    HXToast.makeText(HXPublishingActivity.this, "暂不支持编辑豆瓣帖子", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    HXPublishApi.publishToDouban(params, mPidList, new UIOriginalCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Document htmlDoc;
                            try {
                                // The Douban reply is HTML rather than a data object, so the
                                // outcome is read from the page title and its elements.
                                htmlDoc = Jsoup.parse(result);
                            } catch (Exception e) {
                                HXToast.makeText(HXPublishingActivity.this, "发布失败", Toast.LENGTH_LONG).show();
                                finish();
                                return;
                            }
                            String title = htmlDoc.title();
                            if (title.equals("小组发言")) {//返回小组发言页面时检查验证码或错误信息
                                Element captchaElement = htmlDoc.getElementById("captcha_image");
                                // With no captcha, the text of the first element with class "item
                                // item-error" becomes the toast; without such an element a generic
                                // failure toast is shown.
                                if (captchaElement == null) {
                                    Elements errorElementList = htmlDoc.getElementsByClass("item item-error");
                                    if (errorElementList.size() > 0) {
                                        String errorMsg = errorElementList.get(0).text();
                                        HXToast.makeText(HXPublishingActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                                        finish();
                                    } else {
                                        HXToast.makeText(HXPublishingActivity.this, "发布失败", Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                } else {
                                    // The captcha image's src carries the id needed for the retry,
                                    // so it is handed to postWithCaptcha together with the same
                                    // params.
                                    String captchaImageUrl = captchaElement.attr("src");
                                    postWithCaptcha(params, mPidList, captchaImageUrl);
                                }
                            } else {
                                // Any title other than the posting form counts as accepted, and
                                // the pending-review page gets its own toast.
                                if (title.equals("内容待审核")) {
                                    HXToast.makeText(HXPublishingActivity.this, "内容待审核", Toast.LENGTH_LONG).show();
                                } else {
                                    HXToast.makeText(HXPublishingActivity.this, "发布成功", Toast.LENGTH_LONG).show();
                                }
                                mProgressBar.setProgress(100);

                                Intent intent = new Intent();
                                // Listeners on the HXEvent bus tell an edit from a new post by the
                                // action, and an edit also carries the tid.
                                if (mPublishData.isEdit) {
                                    intent.setAction("hx_edit_success");
                                    intent.putExtra("tid", mPublishData.tid);
                                } else {
                                    intent.setAction("hx_publish_success");
                                }
                                HXEvent.getBus().post(intent);
                                finish();
                            }
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            HXToast.makeText(HXPublishingActivity.this, "发布失败", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            } else if (mPublishData.isEdit) {//编辑帖子
                // mPostUrlParams carries the pid list for the URL, while params carries the form
                // fields.
                HXPublishApi.edit(mPostUrlParams, params, new UICallback<HXBaseData>() {
                    @Override
                    public void onSuccess(HXBaseData response) {
                        mProgressBar.setProgress(100);
                        HXToast.makeText(HXPublishingActivity.this, "编辑成功", Toast.LENGTH_LONG).show();

                        Intent intent = new Intent();
                        if (mPublishData.isEdit) {
                            intent.setAction("hx_edit_success");
                            intent.putExtra("tid", mPublishData.tid);
                        } else {
                            intent.setAction("hx_publish_success");
                        }
                        HXEvent.getBus().post(intent);

                        finish();
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        HXToast.makeText(HXPublishingActivity.this, "编辑失败", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            } else {//发布帖子
                HXPublishApi.publish(mPostUrlParams, params, new UICallback<HXBaseData>() {
                    @Override
                    public void onSuccess(HXBaseData response) {
                        mProgressBar.setProgress(100);
                        HXToast.makeText(HXPublishingActivity.this, "发布成功", Toast.LENGTH_LONG).show();

                        Intent intent = new Intent();
                        if (mPublishData.isEdit) {
                            intent.setAction("hx_edit_success");
                            intent.putExtra("tid", mPublishData.tid);
                        } else {
                            intent.setAction("hx_publish_success");
                        }
                        HXEvent.getBus().post(intent);

                        finish();
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        HXToast.makeText(HXPublishingActivity.this, "发布失败", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Builds the form fields for the final submit from mPublishData's content, and as a side
     * effect resets mPostUrlParams and mPidList.
     */
    private HashMap<String, String> buildPublishParams() {
        HashMap<String, String> params = new HashMap<>();
        if (!mPublishData.syncDouban) {//发布到豆瓣的请求参数没有tid，anonymity，address
            if (mPublishData.isEdit) {
                params.put("tid", mPublishData.tid);
            }
            if (mPublishData.anonymity) {
                params.put("isAnonymity", "1");
            } else {
                params.put("isAnonymity", "0");
            }
            if (!TextUtils.isEmpty(mPublishData.location)) {
                params.put("address", mPublishData.location);
            }
        }
        StringBuilder sb = new StringBuilder();
        mPostUrlParams = "";
        mPidList = new ArrayList<>();
        // Numbers the images from 1 in content order; the number feeds the text placeholder and
        // the _sid field.
        int index = 1;
        for (int i=0; i<mPublishData.getContentData().size(); i++) {
            if (mPublishData.getContentData().get(i).type == PublishItemData.TYPE_IMAGE) {
                String pid = index + "";
                // Own-backend posts key each image by its 1-based position, while Douban posts key
                // it by the pid returned from the Douban upload.
                if (mPublishData.syncDouban) {
                    pid = mPublishData.getContentData().get(i).pid;
                    mPidList.add("pid-.-.-" + pid);
                }
                // Each image adds fields named p_<pid>_layout, _sid and _title; since params is a
                // HashMap, two images with the same pid would share and overwrite these keys.
                params.put("p_" + pid + "_layout", "C");
                params.put("p_" + pid + "_sid", index + "");
                params.put("p_" + pid + "_title", "");
                // Douban fields omit the URL and identify the photo by pid alone.
                if (!mPublishData.syncDouban) {
                    params.put("p_" + pid + "_url", mPublishData.getContentData().get(i).uploadedImageUrl);
                }
                // The body text puts a numbered placeholder where each image sits; for example,
                // content [text a, image, text b, image] gives a, placeholder 1, b, placeholder 2,
                // then the fixed suffix, with mPostUrlParams set to "pid=1&pid=2".
                sb.append("<图片" + index + ">");
                if (TextUtils.isEmpty(mPostUrlParams)) {
                    mPostUrlParams += ("pid=" + pid);
                } else {
                    mPostUrlParams += ("&pid=" + pid);
                }
                index++;
            } else {
                sb.append(mPublishData.getContentData().get(i).content);
            }
        }
        sb.append(" ----- 来自请不要害羞Android客户端");
        // Douban submissions also carry the fixed submit label, bid and the session values stored
        // in PublishData.
        if (mPublishData.syncDouban) {
            params.put("rev_submit", "好了，发言");
            params.put("bid", mPublishData.bid);
            params.put("dbcl2", mPublishData.dbcl2);
            params.put("ue", mPublishData.ue);
            params.put("ck", mPublishData.ck);
        }
        params.put("rev_text", sb.toString());
        // A fixed prefix is always put ahead of the user's title.
        params.put("rev_title", "【晒】" + mPublishData.title);
        return params;
    }

    /**
     * Shows the captcha image in a dialog and resubmits the same params to Douban with the typed
     * answer; a reply that holds another captcha calls this method again.
     */
    private void postWithCaptcha(final HashMap<String, String> params, final List<String> pidList, final String captchaImageUrl) {
        // Without a captcha URL there is nothing to solve, so the post is dropped.
        if (TextUtils.isEmpty(captchaImageUrl)) {
            HXToast.makeText(HXPublishingActivity.this, "发布失败", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        final String captchaId;
        try {
            Uri uri = Uri.parse(captchaImageUrl);
            // The captcha id is the "id" query parameter of the image URL; Uri.getQueryParameter
            // returns null when it is absent.
            captchaId = uri.getQueryParameter("id");
        } catch (Exception e) {
            HXToast.makeText(HXPublishingActivity.this, "发布失败", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The dialog is 80% of the screen width; for example, 1080 px gives 864.
        final int dialogWidth = (int) (ScreenUtils.instance(this).getScreenWidth() * 0.8f);
        final Dialog dialog = new Dialog(this);
        dialog.setTitle("填写验证码");
        View contentView = LayoutInflater.from(this).inflate(R.layout.captcha_dialog_ly, null);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(
                dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        HXImageRequester.requestBitmap(this, captchaImageUrl, new HXImageRequester.OnRequestListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                ImageView imageView = (ImageView) dialog.findViewById(R.id.image);
                // The height keeps the image's aspect ratio at the dialog width; a 250x40 captcha
                // at 864 px wide becomes 864*40/250 = 138 px tall.
                imageView.getLayoutParams().height = dialogWidth * bitmap.getHeight() / bitmap.getWidth();
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onFailed() {
            }
        });
        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // params is the same map used in the first attempt, so the captcha keys are added
                // to it and overwritten on each later retry.
                params.put("captcha-id", captchaId);
                params.put("captcha-solution", ((EditText) dialog.findViewById(R.id.edit_text)).getText().toString());
                // The reply is handled like the first Douban submit: a form page with a new
                // captcha loops back, an error item or unparsable page ends with a toast, and any
                // other title counts as posted.
                HXPublishApi.publishToDouban(params, pidList, new UIOriginalCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Document htmlDoc;
                        try {
                            htmlDoc = Jsoup.parse(result);
                        } catch (Exception e) {
                            HXToast.makeText(HXPublishingActivity.this, "发布失败", Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        String title = htmlDoc.title();
                        if (title.equals("小组发言")) {//返回小组发言页面时检查验证码或错误信息
                            Element captchaElement = htmlDoc.getElementById("captcha_image");
                            if (captchaElement == null) {
                                Elements errorElementList = htmlDoc.getElementsByClass("item item-error");
                                if (errorElementList.size() > 0) {
                                    String errorMsg = errorElementList.get(0).text();
                                    HXToast.makeText(HXPublishingActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                                    finish();
                                } else {
                                    HXToast.makeText(HXPublishingActivity.this, "发布失败", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
                                String captchaImageUrl = captchaElement.attr("src");
                                postWithCaptcha(params, mPidList, captchaImageUrl);
                            }
                        } else {
                            if (title.equals("内容待审核")) {
                                HXToast.makeText(HXPublishingActivity.this, "内容待审核", Toast.LENGTH_LONG).show();
                            } else {
                                HXToast.makeText(HXPublishingActivity.this, "发布成功", Toast.LENGTH_LONG).show();
                            }

                            Intent intent = new Intent();
                            if (mPublishData.isEdit) {
                                intent.setAction("hx_edit_success");
                                intent.putExtra("tid", mPublishData.tid);
                            } else {
                                intent.setAction("hx_publish_success");
                            }
                            HXEvent.getBus().post(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        HXToast.makeText(HXPublishingActivity.this, "发布失败", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });

            }
        });
        dialog.show();
    }

}
