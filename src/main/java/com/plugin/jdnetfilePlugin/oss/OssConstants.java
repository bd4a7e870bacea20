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
	public static final String A_LI_YUN_ENDPOINT = "https://oss-cn-shenzhen.aliyuncs.com";

}
