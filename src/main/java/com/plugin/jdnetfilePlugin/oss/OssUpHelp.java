/*
 * Runs OSS uploads, allowing one at a time for each local file path. uploadFile checks the path
 * and records an UpFileThread in a synchronized map keyed by that path. It then hands the thread
 * to the shared thread pool. The thread starts an asynchronous put through a newly built OSS
 * client, whose callbacks forward progress, success or failure to the listener. On success or
 * failure they also remove the map entry and cancel the thread in the pool. The singleton keeps
 * the Context from its first getInstance call, and the client gets its credentials from
 * OssConstants through STSGetter.
 */
package com.plugin.jdnetfilePlugin.oss;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.plugin.jdnetfilePlugin.oss.callback.OnUpLoadListener;
import com.plugin.jdblePlugin.bluetooth.ThreadManager;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * oss服务 上传帮助类
 */
public class OssUpHelp {

	private String TAG = "OssUpHelp";
	private static OssUpHelp mInstance = null;
	private Context mContext = null;
	/**
	 * Keyed by local file path; an entry lasts from uploadFile until the SDK reports success or
	 * failure, and blocks repeat uploads of that path meanwhile.
	 */
	private Map<String, UpFileThread> mUpFileMapList = null;//上传任务保存

	private OssUpHelp(Context context) {
		mUpFileMapList = Collections.synchronizedMap(new HashMap<String, UpFileThread>());
		mContext = context;
	}

	/**
	 * Lazily creates the single instance; a context passed after the first call is ignored.
	 */
	public static OssUpHelp getInstance(Context context) {
		if (mInstance == null) {
			synchronized (OssUpHelp.class) {
				if (mInstance == null) {
					mInstance = new OssUpHelp(context);
				}
			}
		}
		return mInstance;
	}

	/**
	 * 上传文件
	 */
	public void uploadFile(String filePath,String pkgName,String fileName,OnUpLoadListener onUpLoadListener){
		if(mUpFileMapList != null){
			if(filePath != null && filePath.length() > 0 ){
				File file = new File(filePath);
				if (file.exists()) {
					UpFileThread upThread = mUpFileMapList.get(filePath);
					// If the path already has a running task, the call is dropped and this
					// listener gets no callback.
					if(upThread == null){
						UpFileThread newUp = new UpFileThread(filePath,pkgName,fileName,onUpLoadListener);
						mUpFileMapList.put(filePath,newUp);
						ThreadManager.getThreadProxyPool().execute(newUp);
					}
				}else{
					// A missing file or an empty path fails at once with fileName and leaves the
					// map untouched.
					Log.e(TAG,"uploadFile----fail===文件不存在");
					if(onUpLoadListener!=null){
						onUpLoadListener.fail(fileName);
					}
				}
			}else{
				Log.e(TAG,"uploadFile----fail===路径为空");
				if(onUpLoadListener!=null){
					onUpLoadListener.fail(fileName);
				}
			}
		}
	}

	/**
	 * 上传文件到 pkgName/fileName
	 */
	private void uploadFileBack(final String filePath, String pkgName, final String fileName, final OnUpLoadListener onUpLoadListener){
		// Object key is pkgName + "/" + fileName, e.g. "com.demo.app/photo.jpg", in the fixed
		// bucket.
		PutObjectRequest put = new PutObjectRequest(OssConstants.BUCKET_NAME, pkgName+"/" + fileName, filePath);
		put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
			@Override
			public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
				if(onUpLoadListener!=null){
					onUpLoadListener.showProgress(fileName,currentSize,totalSize);
				}
			}
		});
		// Each upload gets its own client and its own STSGetter, so credentials set after earlier
		// uploads are used.
		OSS oss = initAliOss();
		oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
			@Override
			public void onSuccess(PutObjectRequest request, PutObjectResult result) {
				Log.e(TAG, "uploadFile----UploadSuccess");
				if(onUpLoadListener!=null){
					onUpLoadListener.success(fileName);
				}
				// Removing the entry lets the same path be uploaded again; the thread is then
				// cancelled in the pool.
				UpFileThread upThread = mUpFileMapList.get(filePath);
				if(upThread !=null){
					mUpFileMapList.remove(filePath);
					ThreadManager.getThreadProxyPool().cancel(upThread);
				}
			}

			@Override
			public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
				Log.e(TAG, "uploadFile----onFailure");
				if (clientExcepion != null) {
					clientExcepion.printStackTrace();
				}
				if (serviceException != null) {
					Log.e(TAG, serviceException.getErrorCode() + "==="+ serviceException.getRequestId() + "==="+ serviceException.getHostId()+ "==="+ serviceException.getRawMessage());
				}
				if(request!=null){
					Log.e(TAG,"uploadFile----onFailure---request--"+request.getCallbackParam()+"==="+request.toString());
				}
				if(onUpLoadListener!=null){
					onUpLoadListener.fail(fileName);
				}
				UpFileThread upThread = mUpFileMapList.get(filePath);
				if(upThread !=null){
					mUpFileMapList.remove(filePath);
					ThreadManager.getThreadProxyPool().cancel(upThread);
				}
			}

		});
	}


	/**
	 * 阿里云初始化服务 (OssDownHelp uses it too)
	 */
	OSS initAliOss() {

		OSSCredentialProvider credentialProvider = new STSGetter();

		ClientConfiguration conf = new ClientConfiguration();
		// 15-second connect and socket timeouts, up to 5 concurrent requests, and 2 retries for a
		// failed request.
		conf.setConnectionTimeout(15 * 1000);
		conf.setSocketTimeout(15 * 1000);
		conf.setMaxConcurrentRequest(5);
		conf.setMaxErrorRetry(2);

		OSS ossClient = new OSSClient(mContext, OssConstants.A_LI_YUN_ENDPOINT, credentialProvider, conf);

		return ossClient;
	}

	/**
	 * Carries the upload arguments into the pool. run only starts the asynchronous put and
	 * returns, and the transfer goes on in the OSS SDK.
	 */
	private class UpFileThread extends Thread{

		private OnUpLoadListener onUpLoadListener = null;
		private String filePath = null;
		private String pkgName = null;
		private String fileName = null;
		public UpFileThread(String filePath,String pkgName,String fileName,OnUpLoadListener onUpLoadListener){
			this.onUpLoadListener = onUpLoadListener;
			this.filePath = filePath;
			this.pkgName = pkgName;
			this.fileName = fileName;
		}

		public void run() {
			super.run();
			uploadFileBack(filePath,pkgName,fileName,onUpLoadListener);
		}
	}
}
