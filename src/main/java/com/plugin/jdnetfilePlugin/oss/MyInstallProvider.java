package com.plugin.jdnetfilePlugin.oss;

import android.support.v4.content.FileProvider;

/**
 * 安装时在AndroidManifest中配置provider
 */
public class MyInstallProvider extends FileProvider {

}
