/*
 * Exposes Cordova actions that upload files to Aliyun OSS, download an APK from OSS, check a local
 * file or APK by MD5 and version, and launch APK installation. execute picks the action by name.
 * Upload and download go to the OssUpHelp and OssDownHelp singletons, whose listener events are
 * sent back to JavaScript. Checks and installs go through an AppUtil that is created on first use.
 * Every reply is sent with keepCallback set, so one JavaScript callback can get several progress
 * strings and then a numeric or "state,fileName" status. The APK check keeps its arguments in
 * fields so it can resume after a storage permission request.
 */
package com.plugin.jdnetfilePlugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import com.plugin.jdblePlugin.LogUtils;
import com.plugin.jdnetfilePlugin.oss.AppUtil;
import com.plugin.jdnetfilePlugin.oss.OssConstants;
import com.plugin.jdnetfilePlugin.oss.OssDownHelp;
import com.plugin.jdnetfilePlugin.oss.OssUpHelp;
import com.plugin.jdnetfilePlugin.oss.callback.OnDownLoadListener;
import com.plugin.jdnetfilePlugin.oss.callback.OnUpLoadListener;

import java.text.DecimalFormat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 阿里云oss上传、apk下载与校验安装插件
 */
public class JdNetFilePlugin extends CordovaPlugin {

    private String TAG = "JdNetFilePlugin";//log打印tag
    private final String ALIYUNUPDATACALLBACK = "aliyunupdatacallback";//上传回调
    private final String SETOSSSECRET = "setosssecret";//阿里云服务oss密钥等信息更新
    private final String APKDOWNCALLBACK = "apkdowncallback";//从服务器下载apk并回调
    private final String APKINSTALL = "apkinstall";//安装apk
    private final String CHECKAPKFILE = "checkapkfile";//检测apk版本 md5
    private final String CHECKFILE = "checkFile";//检测文件 md5
    /**
     * Created only by the upload and download actions, before their listeners can report progress;
     * both progress handlers format with it.
     */
    private DecimalFormat dfomat = null;//进度格式，保留4位小数
    /**
     * The same code must be passed to requestPermission and matched in onRequestPermissionResult,
     * or the deferred APK check never resumes.
     */
    private final int CHECK_PERMISSIONS_MOUNT_UNMOUNT_FILESYSTEMS=201;//检测文件读写是否开启
    /**
     * These four fields and callbackInstallContext keep the checkapkfile arguments across the
     * permission request so the check can be rerun afterwards; a newer checkapkfile call
     * overwrites them.
     */
    private String versionCode = "";//下载成功apk版本号
    private String versionName = "";//下载成功apk版本名称
    private String apkMde5 = "";//下载成功apk-MD5
    private String apkfile = "";//下载成功apk本地路径
    private CallbackContext callbackInstallContext = null;//保存安装回调
    private AppUtil appUtil = null;

    /**
     * Constructor.
     */
    public JdNetFilePlugin() {
    }

    /**
     * cordova.js调用
     * @param action          Action to execute.
     * @param args            The exec() arguments.
     * @param callbackContext Used to send back a reply.把回掉返回给js端
     * @return true if the action was valid, false otherwise.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Unknown actions leave this false, so Cordova reports the call as an invalid action.
        boolean validAction = true;

        if (action.equals(ALIYUNUPDATACALLBACK)) {

            if(dfomat == null){
                dfomat = new DecimalFormat("#0.0000");//初始化用来计算Progress进度
            }

            // The second argument becomes the OSS folder, so the object key ends up as args[1] +
            // "/" + args[2], and args[2] is the name echoed in every upload reply.
            String upfilePath = args.getString(0);
            String upfile = args.getString(1);
            String fileName = args.getString(2);
            upFileCallBack(callbackContext,upfilePath,upfile,fileName);

        } else if (action.equals(SETOSSSECRET)) {

            // Stored in static fields that STSGetter reads when an OSS client needs a token, so
            // this must run before uploads or downloads; it replies 1 at once.
            OssConstants.A_LI_YUN_AK = args.getString(0);
            OssConstants.A_LI_YUN_SK = args.getString(1);
            OssConstants.A_LI_YUN_TOKEN  = args.getString(2);
            OssConstants.A_LI_YUN_EXPIRATION = args.getString(3);

            callBackResult(callbackContext,1);

        } else if (action.equals(APKDOWNCALLBACK)) {

            if(dfomat == null){
                dfomat = new DecimalFormat("#0.0000");//初始化用来计算Progress进度
            }

            // downUrl must contain ".com/", because downApk takes the text after it; downfile is
            // handed unchanged to OssDownHelp.
            String downUrl = args.getString(0);
            String downfile = args.getString(1);
            downApk(downUrl,downfile,callbackContext);

        } else if (action.equals(CHECKAPKFILE)) {

            // Replies 1 when version code, version name and MD5 all match, 0 when any differs, and
            // 2 when storage permission is denied.
            versionCode = args.getString(0);
            versionName = args.getString(1);
            apkMde5 = args.getString(2);
            apkfile = args.getString(3);
            callbackInstallContext = callbackContext;
            LogUtils.e("hasPermission====" + cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
            // Without write permission the check waits: the answer arrives in
            // onRequestPermissionResult, which reruns it from the stored fields and saved
            // callback.
            if(cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                installApk(versionCode,versionName,apkMde5,apkfile,callbackContext);
            }else{
                cordova.requestPermission(this,CHECK_PERMISSIONS_MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

        } else if (action.equals(APKINSTALL)) {

            String apkPath = args.getString(0);
            if(appUtil == null){
                appUtil = AppUtil.getInstance(cordova.getActivity());
            }
            // AppUtil.install returning 0 is reported as 0, and any other value is reported as 1.
            int result = appUtil.install(apkPath);
            if(result == 0){
                callBackResult(callbackContext,0);
            }else{
                callBackResult(callbackContext,1);
            }

        } else if (action.equals(CHECKFILE)) {

            String filePath = args.getString(0);
            String md5 = args.getString(1);

            if(appUtil == null){
                appUtil = AppUtil.getInstance(cordova.getActivity());
            }
            String fileMD5 = appUtil.getFileMD5(filePath);
            Log.e(TAG,"installApk==fileMD5====="+fileMD5);
            // The MD5 comparison ignores case, so upper- and lowercase digests of the same value
            // match; 1 means match, 0 means mismatch.
            if(fileMD5.equalsIgnoreCase(md5)){
                callBackResult(callbackContext,1);
            }else{
                callBackResult(callbackContext,0);
            }

        } else {
            validAction = false;
        }
        return validAction;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        LogUtils.e("onRequestPermissionResult====" + grantResults.length+"===requestCode==="+requestCode);
        switch (requestCode) {
            case CHECK_PERMISSIONS_MOUNT_UNMOUNT_FILESYSTEMS:
                // Each entry in grantResults sends its own reply; only one permission is
                // requested, so normally there is one, and an empty array sends nothing.
                for (int r : grantResults) {
                    if (r == PackageManager.PERMISSION_GRANTED) {
                        if(callbackInstallContext!=null){
                            installApk(versionCode,versionName,apkMde5,apkfile,callbackInstallContext);
                        }
                    } else {
                        if(callbackInstallContext!=null){
                            callBackResult(callbackInstallContext,2);//权限被拒绝
                        }
                    }
                }
                break;
        }
    }

    /**
     * 安装apk MD5版本号校验
     * @param versionCode
     * @param versionName
     * @param md5
     * @param apkfile
     * @param callbackContext
     */
    private void installApk(final String versionCode, final String versionName, final String md5, final String apkfile, final CallbackContext callbackContext){
        // Reading the APK's version and hashing the file run on Cordova's thread pool, so execute
        // returns at once and the reply comes later from the worker thread.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                if(appUtil == null){
                    appUtil = AppUtil.getInstance(cordova.getActivity());
                }
                // The version code is made a string by concatenation so it can be compared with
                // the string argument from JavaScript; all three checks must pass for 1.
                String apkCode = "" + appUtil.getVersionCode(apkfile);
                String apkVersionName = appUtil.getVersionName(apkfile);
                String fileMD5 = appUtil.getFileMD5(apkfile);
                Log.e(TAG,"installApk==apkMD5====="+fileMD5+"===="+apkCode+"===="+apkVersionName);
                if(apkCode.equals(versionCode)&&apkVersionName.equals(versionName)&&fileMD5.equalsIgnoreCase(md5)){
                    callBackResult(callbackContext,1);
                }else{
                    callBackResult(callbackContext,0);
                }

            }
        });
    }

    /**
     * 上传
     * @param callbackContext
     * @param filePath
     * @param pkgName
     * @param fileName
     */
    private void upFileCallBack(final CallbackContext callbackContext, String filePath, String pkgName, final String fileName){
        OssUpHelp.getInstance(cordova.getActivity()).uploadFile(filePath,pkgName,fileName,new OnUpLoadListener(){

            // Upload outcomes are sent as "3,fileName" on failure and "2,fileName" on success.
            @Override
            public void fail(String upLoadFile) {
                callBackConnectState(callbackContext,3,upLoadFile);
            }

            @Override
            public void success(String upLoadFile) {
                callBackConnectState(callbackContext,2,upLoadFile);
            }

            @Override
            public void showProgress(String upLoadFile,long haveUpLoadSize,long wholeSize) {
                // Fraction uploaded, to four decimals: 512 of 2048 bytes gives "0.2500", sent as
                // "0.2500,photo.jpg".
                double upData = (double)haveUpLoadSize/(double)wholeSize;
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,dfomat.format(upData)+","+upLoadFile);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);

            }
        });
    }

    /**
     * 下载
     * @param downUrl
     * @param downfile
     * @param callbackContext
     */
    private void downApk(String downUrl, String downfile, final CallbackContext callbackContext){

        if(downUrl!=null){
            final String[] downName = downUrl.split(".com/");
            OssDownHelp.getInstance(cordova.getActivity()).asyDownLoadFile(downName[1],downfile,new OnDownLoadListener(){
                // Download replies are 3 on failure and 2 on success. Progress is a bare fraction
                // such as "0.7500" with no file name, and 0 is sent when the URL is null.
                @Override
                public void fail(String downLoadPath,String failmsg) {
                    LogUtils.edd(TAG,"下载回调---failmsg=="+failmsg);
                    callBackResult(callbackContext,3);
                }

                @Override
                public void success(String downLoadPath) {
                    callBackResult(callbackContext,2);
                }

                @Override
                public void showProgress(String downLoadPath,long havedownLoadSize,long wholeSize) {
                    double upData = (double)havedownLoadSize/(double)wholeSize;
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,dfomat.format(upData));
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                }
            });
        }else{
            LogUtils.edd(TAG,"下载回调---url==null");
            callBackResult(callbackContext,0);
        }
    }

    /**
     * 回调状态码结果
     */
    private void callBackResult(CallbackContext callBack, int state) {
        // Every reply in this class keeps the callback registered, so one JavaScript callback can
        // receive progress and then the final state.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, state);
        pluginResult.setKeepCallback(true);
        callBack.sendPluginResult(pluginResult);
    }

    private void callBackConnectState(CallbackContext callBack,int state, String fileName) {
        // Joins the state and the file name, e.g. "2,photo.jpg", so JavaScript can tell which file
        // the state belongs to.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, state + "," + fileName);
        pluginResult.setKeepCallback(true);
        callBack.sendPluginResult(pluginResult);
    }
}
