package com.xiaomi.appstore.openplatform.thrift.service;

import com.xiaomi.appstore.openplatform.exception.AuthException;
import com.xiaomi.appstore.openplatform.thrift.model.Authentication;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the app store's key service. It answers the registered apps listed in the data file named by the
 * system property {@value #DATA_FILE_PROPERTY}, one app a line: {@code appId appKey secretKey developerId}
 * (blank lines and lines starting with # are skipped). The file is read on every call.
 */
public class AuthService {
    public static final String DATA_FILE_PROPERTY = "appstore.auth.file";

    public static Authentication getAuthInfoByKey(String appKey) throws AuthException {
        return find(1, appKey);
    }

    public static Authentication getAuthInfoById(long appId) throws AuthException {
        return find(0, Long.toString(appId));
    }

    private static Authentication find(int column, String value) throws AuthException {
        String file = System.getProperty(DATA_FILE_PROPERTY);
        if (file == null) {
            throw new AuthException("System property " + DATA_FILE_PROPERTY + " is not set");
        }
        try {
            for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 4 && !f[0].startsWith("#") && f[column].equals(value)) {
                    return new Authentication(f[2], Long.parseLong(f[3]));
                }
            }
        } catch (IOException | NumberFormatException e) {
            throw new AuthException("Cannot read app data from " + file, e);
        }
        throw new AuthException("Unknown app " + value);
    }
}
