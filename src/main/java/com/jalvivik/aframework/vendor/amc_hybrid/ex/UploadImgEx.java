/*
 * Lets a page pick or take a photo, crop it to a 300x300 square and upload it, then hands the
 * first result string to a bridge handler. checkPermissionsShow secures storage and camera
 * permission and then shows a two-item menu. onItemClick starts the camera or the gallery and
 * registers this object in JsBridgeMixer under that request code. executeTask gets the outcome as
 * a JSONObject with "type" and "data" and moves on to cropping, which registers again under the
 * crop code. The crop result reaches upLoadPhoto, which saves the bitmap and posts it with the
 * site cookie; temp files are deleted when the request ends.
 */
package com.jalvivik.aframework.vendor.amc_hybrid.ex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.base.MyActivityManager;
import com.jalvivik.aframework.util.BitmapUtil;
import com.jalvivik.aframework.util.CookieHelper;
import com.jalvivik.aframework.util.FileUtil;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.amc_hybrid.bridge.AmcWebView;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;
import com.jalvivik.aframework.widget.view.BottomPopWindowSelect;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import pub.devrel.easypermissions.EasyPermissions;

public class UploadImgEx extends BaseEx implements BottomPopWindowSelect.ListItemClickListener {

    /**
     * Built once in init against the activity that is current at construction time.
     */
    private BottomPopWindowSelect select = null;
    /**
     * Multipart upload endpoint; its stored cookie is also sent with the upload.
     */
    private String uploadUrl;

    public UploadImgEx(AmcWebView webView, String uploadUrl, String callBackFun) {
        super(webView, callBackFun);
        this.uploadUrl = uploadUrl;
        init();
    }

    private void init() {
        // The item order fixes the positions onItemClick switches on: 0 starts the camera and 1
        // the gallery.
        select = new BottomPopWindowSelect(MyActivityManager.getInstance().currentActivity(), "请选择相片", new String[]{"拍照", "从相册选择"});
        select.setItemClickListener(this);
    }

    @Override
    public void onItemClick(int position) {
        switch (position) {
            case 0:
                //调用照相机
                Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full image to a fixed file in the external storage root;
                // the REQUESTCODE_TAKE branch and onFinished use the same path.
                takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), JsBridgeConstants.IMAGE_FILE_NAME)));
                MyActivityManager.getInstance().currentActivity().startActivityForResult(takeIntent, JsBridgeConstants.REQUESTCODE_TAKE);
                // Registered under the request code as a string, here "102", the same code the
                // activity was started with.
                JsBridgeMixer.getInstance().addBaseEx(String.valueOf(JsBridgeConstants.REQUESTCODE_TAKE), this);

                break;
            case 1:
                Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
                pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                MyActivityManager.getInstance().currentActivity().startActivityForResult(pickIntent, JsBridgeConstants.REQUESTCODE_PICK);
                JsBridgeMixer.getInstance().addBaseEx(String.valueOf(JsBridgeConstants.REQUESTCODE_PICK), this);

                break;
        }
    }

    private void show() {
        // Anchored to the activity's root content view, at the bottom and horizontally centred.
        select.showAtLocation(getContentView(MyActivityManager.getInstance().currentActivity()), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    public void checkPermissionsShow() {
        // Camera permission covers capture, and storage permission covers the temp file in the
        // external storage root.
        String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(MyActivityManager.getInstance().currentActivity(), perms)) {
            show();
        } else {

            // RxPermissions emits true only if every requested permission is granted, so the menu
            // appears only then.
            RxPermissions rxPermissions = new RxPermissions(MyActivityManager.getInstance().currentActivity());
            rxPermissions.request(perms)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(@NonNull Boolean aBoolean) throws Exception {
                            if (aBoolean) {
                                show();
                            } else {
                                ToastUtil.show("你拒绝了照相相关权限!");
                            }
                        }
                    });
        }
    }

    private View getContentView(Activity ac) {
        // The cast assumes android.R.id.content is a FrameLayout; its first child is the layout
        // set by setContentView.
        FrameLayout content = (FrameLayout) ((ViewGroup) ac.getWindow()
                .getDecorView()).findViewById(android.R.id.content);
        return content.getChildAt(0);
    }

    public void hide() {
        select.dismiss();
    }

    @Override
    public void executeTask(JSONObject object) {

        // type is the request code and data the result Intent; a missing type reads as 0, which
        // matches no case.
        int type = object.getIntValue("type");
        Intent data = object.getObject("data", Intent.class);
        switch (type) {
            case JsBridgeConstants.REQUESTCODE_PICK:
                if (data != null) {
                    // 得到图片的Uri
                    Uri uri = data.getData();
                    // 裁剪照片
                    startPhotoZoom(MyActivityManager.getInstance().currentActivity(), uri);
                }

                break;
            // data is not checked here because the image is read back from the fixed file passed
            // as EXTRA_OUTPUT.
            case JsBridgeConstants.REQUESTCODE_TAKE:
                // 照片的临时文件
                File temp = new File(Environment.getExternalStorageDirectory() + "/" + JsBridgeConstants.IMAGE_FILE_NAME);
                //裁剪照片
                startPhotoZoom(MyActivityManager.getInstance().currentActivity(), Uri.fromFile(temp));
                break;

            // The crop result carries the cropped bitmap in its extras, which upLoadPhoto reads.
            case JsBridgeConstants.REQUESTCODE_CUTTING:
                if (data != null) {
                    upLoadPhoto(data);
                }
                break;

        }
    }

    /**
     * 裁剪图片
     */
    public void startPhotoZoom(Activity activity, Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX,aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);

        //return-data为ture时需要在data里面返回数据，而不是返回一个URI
        intent.putExtra("return-data", true);

        // Registered as "103", so the crop result reaches the REQUESTCODE_CUTTING case and goes on
        // to upLoadPhoto.
        activity.startActivityForResult(intent, JsBridgeConstants.REQUESTCODE_CUTTING);
        JsBridgeMixer.getInstance().addBaseEx(String.valueOf(JsBridgeConstants.REQUESTCODE_CUTTING), this);
    }

    // 上传剪裁后的照片
    public void upLoadPhoto(Intent picdata) {
        // Local copies of the fields, captured by the anonymous callback below.
        final AmcWebView webView = this.webView;
        final String callBackFun = this.callBackFun;
        
        LoadingDialog.getInstance().showLoading("正在上传...", true);
        Bundle extras = picdata.getExtras();
        // a crop result may come without extras; then there is no photo
        Bitmap photo = extras == null ? null : (Bitmap) extras.getParcelable("data");
        // The bitmap is written to imgTemp.jpg under img_temp; an empty or null path is treated as
        // a failed save.
        final String filePath = BitmapUtil.saveBitMapToFile(BaseApplication.getAppContext(), "img_temp", "imgTemp.jpg", photo, true);
        if(StringUtil.IsEmptyOrNullString(filePath)){
            Toast.makeText(x.app(),"图片路径异常",Toast.LENGTH_LONG).show();
            // nothing is uploaded, so onFinished will not close the loading shown above
            LoadingDialog.getInstance().hideLoading();
        }else {
            // Multipart POST to uploadUrl; the image goes in the "file" part, with the cookie
            // stored for that URL when one exists.
            RequestParams params = new RequestParams(uploadUrl);
            params.setMultipart(true);
            String cookie = CookieHelper.getCookie(BaseApplication.getAppContext(), uploadUrl);
            if(!StringUtil.IsEmptyOrNullString(cookie)) {
                params.addHeader("Cookie", cookie);
            }

            params.addBodyParameter("file", new File(filePath), null);

            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // The response is expected to hold sysMsg, sysResult and an objects array.
                    JSONObject jsonObject = JSONObject.parseObject(result);
                    // sysMsg is shown whatever the outcome.
                    Toast.makeText(x.app(),jsonObject.getString("sysMsg"),Toast.LENGTH_LONG).show();
                    // Only when sysResult is true and objects is non-empty is its first element,
                    // as a string, passed to the handler named callBackFun; otherwise the page
                    // gets no callback.
                    if(jsonObject.getBoolean("sysResult") && jsonObject.getJSONArray("objects") != null && jsonObject.getJSONArray("objects").size() > 0){
                        webView.callHandler(callBackFun, jsonObject.getJSONArray("objects").getString(0), null);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // On error the page gets no callback, only a toast of the exception message.
                    Toast.makeText(x.app(),ex.getMessage(),Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancelled(CancelledException cex) {
                    Toast.makeText(x.app(),"cancelled",Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFinished() {
                    // onFinished follows success, error or cancel alike, so both temp images are
                    // removed and the loading dialog closes in every case.
                    String takePhotoPath = Environment.getExternalStorageDirectory() + "/" + JsBridgeConstants.IMAGE_FILE_NAME;
                    if(FileUtil.isFileExist(takePhotoPath)){
                        FileUtil.deleteFile(takePhotoPath);
                    }

                    FileUtil.deleteFile(filePath);

                    LoadingDialog.getInstance().hideLoading();
                }
            });
        }
    }

    private void setPicToView(Intent picdata) {
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            Drawable drawable = new BitmapDrawable(null, photo);
        }
    }
}
