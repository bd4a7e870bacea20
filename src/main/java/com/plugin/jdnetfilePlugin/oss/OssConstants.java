package com.plugin.jdnetfilePlugin.oss;

/**
 * 阿里云服务 常量
 */
public class OssConstants {
	// 阿里云临时凭证，由js端设置
	public static String A_LI_YUN_AK;
	public static String A_LI_YUN_SK;
	public static String A_LI_YUN_TOKEN;
	public static String A_LI_YUN_EXPIRATION;

	public static final String BUCKET_NAME = "igetwell-media";
	// The system property oss.endpoint points it elsewhere (e.g. a storage server on this machine).
	public static final String A_LI_YUN_ENDPOINT = System.getProperty("oss.endpoint", "https://oss-cn-shenzhen.aliyuncs.com");

}
