/*
 * Looks up app credentials through AuthService, by access key or by numeric app ID, and returns
 * the secret key or the developer ID as a string. Each of the four methods makes its own lookup,
 * so fetching both the secret and the developer ID for one key takes two service calls. Every
 * failure becomes a null return: a null result is logged at info level and an AuthException at
 * error level. Callers therefore cannot tell an unknown key from a service error.
 */
package com.xiaomi.infra.galaxy.auth.authentication.miauth;

import com.xiaomi.appstore.openplatform.exception.AuthException;
import com.xiaomi.appstore.openplatform.thrift.model.Authentication;
import com.xiaomi.appstore.openplatform.thrift.service.AuthService;
import com.xiaomi.infra.galaxy.auth.authentication.XiaomiAuthSpi;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of auth provider, based on the AppStore AuthService.
 */
public class XiaomiAuthProvider extends XiaomiAuthSpi {
    private static final Log LOG = LogFactory.getLog(XiaomiAuthProvider.class);

    @Override
    public String getAppSecretByAccessKey(String appKey) {
        try {
            Authentication authInfo = AuthService.getAuthInfoByKey(appKey);
            if (authInfo == null) {
                LOG.info("Get null authInfo return with appKey=" + appKey);
                return null;
            } else {
                // Returned unchanged; SignatureAuthenticator stores it as the session's secret
                // access key.
                return authInfo.getSecretKey();
            }
        } catch (AuthException e) {
            LOG.error("Get authentication information failed, appKey=" + appKey, e);
            return null;
        }
    }

    @Override
    public String getAppSecretByAppId(long appId) {
        try {
            Authentication authInfo = AuthService.getAuthInfoById(appId);
            if (authInfo == null) {
                LOG.info("Get null authInfo return with appId=" + appId);
                return null;
            } else {
                return authInfo.getSecretKey();
            }
        } catch (AuthException e) {
            LOG.error("Get authentication information failed, appId=" + appId, e);
            return null;
        }
    }

    @Override
    public String getDeveloperIdByAccessKey(String accessKeyId) {
        try {
            Authentication authInfo = AuthService.getAuthInfoByKey(accessKeyId);
            if (authInfo == null) {
                LOG.info("Get null authInfo return with appKey=" + accessKeyId);
                return null;
            } else {
                // Long.toString turns a developer ID of 1001 into "1001", the String form that
                // SignatureAuthenticator passes to the session builder.
                return Long.toString(authInfo.getDeveloperId());
            }
        } catch (AuthException e) {
            LOG.error("Get authentication information failed, appKey=" + accessKeyId, e);
            return null;
        }
    }

    @Override
    public String getDeveloperIdByAppId(long appId) {
        try {
            Authentication authInfo = AuthService.getAuthInfoById(appId);
            if (authInfo == null) {
                LOG.info("Get null authInfo return with appId=" + appId);
                return null;
            } else {
                return Long.toString(authInfo.getDeveloperId());
            }
        } catch (AuthException e) {
            LOG.error("Get authentication information failed, appId=" + appId, e);
            return null;
        }
    }
}
