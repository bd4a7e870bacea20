package com.plugin.jdnetfilePlugin.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.plugin.jdnetfilePlugin.oss.callback.OnDownLoadListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * oss服务 下载帮助类: an object of the bucket into a local file.
 */
public class OssDownHelp {

	private static OssDownHelp mInstance = null;
	private Context mContext = null;

	private OssDownHelp(Context context) {
		mContext = context;
	}

	public static synchronized OssDownHelp getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new OssDownHelp(context);
		}
		return mInstance;
	}

	/**
	 * Progress is reported as the stream is written; then success with the local file, or fail
	 * with the object key.
	 */
	public void asyDownLoadFile(final String objectKey, final String localFile, final OnDownLoadListener listener) {
		GetObjectRequest get = new GetObjectRequest(OssConstants.BUCKET_NAME, objectKey);
		OssUpHelp.getInstance(mContext).initAliOss().asyncGetObject(get,
				new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
			@Override
			public void onSuccess(GetObjectRequest request, GetObjectResult result) {
				long total = result.getContentLength();
				long done = 0;
				try (InputStream in = result.getObjectContent(); OutputStream out = new FileOutputStream(localFile)) {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						done += len;
						listener.showProgress(objectKey, done, total);
					}
				} catch (IOException e) {
					listener.fail(objectKey, e.getMessage());
					return;
				}
				listener.success(localFile);
			}

			@Override
			public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
				String msg = serviceException != null ? serviceException.getErrorCode()
						: clientException != null ? clientException.getMessage() : "";
				listener.fail(objectKey, msg);
			}
		});
	}
}
