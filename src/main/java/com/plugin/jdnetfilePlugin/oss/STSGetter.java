/*
 * Gives the OSS client a federation token built from the current OssConstants credential fields,
 * which the setosssecret action fills in.
 */
package com.plugin.jdnetfilePlugin.oss;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

public class STSGetter extends OSSFederationCredentialProvider {

	@Override
	public OSSFederationToken getFederationToken() {
		return new OSSFederationToken(OssConstants.A_LI_YUN_AK, OssConstants.A_LI_YUN_SK, OssConstants.A_LI_YUN_TOKEN, OssConstants.A_LI_YUN_EXPIRATION);
	}

}
