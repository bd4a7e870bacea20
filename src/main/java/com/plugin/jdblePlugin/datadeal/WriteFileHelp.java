/*
 * A singleton helper for plain file work. It appends text under a folder, deletes single files or
 * whole folder trees, and zips a path through `ZipUtils`, reporting the result to a callback.
 * `writeFile` creates the folder when it is missing, then appends through a `RandomAccessFile`
 * that is opened and closed on each call. `getExcelSavePath` chooses external storage when it is
 * mounted and otherwise the app's files directory.
 */
package com.plugin.jdblePlugin.datadeal;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.plugin.jdblePlugin.JdBlePlugin;
import com.plugin.jdblePlugin.callback.CompressFileCallBack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WriteFileHelp {


	/**
	 * Created on the first call to `getInstance`, inside a lock on the class.
	 */
	private static WriteFileHelp mWriteFileHelp;
	private String TAG = "WriteFileHelp";
	/**
	 * Holds the most recently opened file; each append replaces it.
	 */
	private RandomAccessFile randomFileSynUseFile;

	private WriteFileHelp() {

	}

	public static WriteFileHelp getInstance() {
		if(mWriteFileHelp == null){
			synchronized (WriteFileHelp.class) {
				if(mWriteFileHelp == null){
					mWriteFileHelp = new WriteFileHelp();
				}
			}
		}
		return mWriteFileHelp;
	}

	public String getCurrentTimeByTime() {  
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");  
        String strDate = formatter.format(new Date());  
        return strDate;  
    }  

	/**
	 * The target is folder + separator + file name. If the folder is missing and `mkdirs` fails,
	 * nothing is written and the failure only appears in the log.
	 */
	public void writeFile(String pFolderPath,String pFileName,String pWriteStr){
		String filepath = pFolderPath+File.separator;
		File myFilePath = new File(filepath);  
		String newfile = filepath+pFileName;  
		if (myFilePath.exists()) {
			appendInSynUseFile(newfile, pWriteStr);
		}else{
			boolean isSuccess = myFilePath.mkdirs();
			Log.e(TAG, "创建文件夹----"+isSuccess);
			if (isSuccess) {
				Log.e(TAG, "开始写入文件----");
				appendInSynUseFile(newfile, pWriteStr);
			}
		}
        
	}
	

    /**
     * 线程使用同一个文件append通过randomAccessFile来实现
     */
    private void appendInSynUseFile(String fileName, String content){
        // Any earlier handle is closed first. The file is then opened read-write, which creates it
        // if needed. Seeking to the current length makes the write an append. `writeBytes` keeps
        // only the low byte of each char. IO errors are printed and the method returns quietly.
        try {
            // 打开一个随机访问文件流，按读写方式
            if(randomFileSynUseFile != null){
            	randomFileSynUseFile.getChannel().close();
            }
            randomFileSynUseFile = new RandomAccessFile(fileName, "rw");
            // 文件长度，字节数
            long fileLength = randomFileSynUseFile.length();
            //将写文件指针移到文件尾。
            randomFileSynUseFile.seek(fileLength);
            randomFileSynUseFile.writeBytes(content);
            randomFileSynUseFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	/**
	 * 删除指定文件夹及其下所有文件
	 * @param pPath 文件夹完整绝对路径
	 */
	public void deleteDir(String pPath) {
		File dir = new File(pPath);
		deleteDirWihtFile(dir);
	}

	/**
	 * Returns at once for null, a missing path or a non-directory. Otherwise it works depth-first:
	 * it deletes the files, recurses into subfolders, then deletes the now-empty folder. The
	 * results of `delete` are ignored.
	 */
	public void deleteDirWihtFile(File dir) {
		if (dir == null || !dir.exists() || !dir.isDirectory())
			return;

		for (File file : dir.listFiles()) {
			if (file.isFile())
				file.delete(); // 删除所有文件
			else if (file.isDirectory())
				deleteDirWihtFile(file); // 递规的方式删除文件夹
		}
		dir.delete();// 删除目录本身
	}

	/**
	 * 删除文件
	 */
	public void deletefile(String pPath) {
		// Only regular files are deleted; a directory path is left alone.
		File file = new File(pPath);
		if( file.isFile() ){
			file.delete();
		}
	}

	/**
	 * Mounted storage gives "<external>/<package>/excel/". Otherwise the result is
	 * "<filesDir>/<package>/" with no excel folder. Both paths end with a separator, so a file
	 * name can be appended directly.
	 */
	private String getExcelSavePath(){
		Context mContext = JdBlePlugin.getInstance();
        String contentPath = null;
        if (isSdcardExist()) {
            contentPath = Environment.getExternalStorageDirectory()
                    + File.separator + mContext.getPackageName() + File.separator
                    + "excel" + File.separator; // app存放目录都按包名生成
        } else {
            contentPath = mContext.getFilesDir().getAbsolutePath() + File.separator + mContext.getPackageName() + File.separator;
        }
        
        return contentPath;
	}
	
	/**
     * 检测sdcard是否是可用的
     */
    public boolean isSdcardExist() {
        String status = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(status))
            return true;
        else
            return false;
    }
    
    
    /**
     * The callback gets 1 when zipping succeeds and 0 when the source is missing or zipping fails.
     * It is called on every path, so it must not be null.
     */
    public void compressFile(String src,String des,CompressFileCallBack callBack){
    	File srcfile = new File(src);
    	if(srcfile.exists()){
    		boolean isSucess = ZipUtils.zipFile(src, des);
    		if(isSucess){
    			callBack.onResult(1);
    		}else{
    			callBack.onResult(0);
    		}
    	}else{
    		callBack.onResult(0);
    	}
    }
}
