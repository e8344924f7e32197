package com.xiaomi.infra.galaxy.auth.authentication.signature;

import com.google.common.collect.LinkedListMultimap;
import com.xiaomi.infra.galaxy.auth.authentication.HttpUtils;

import java.net.URI;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Reads the credentials of a signed request: either the authorization header
 * "{@code <mechanism> <accessKeyId>:<signature>}" with an RFC 1123 date header, or a pre-signed URI whose query
 * carries {@value #ACCESS_KEY_ID_PARAM}, {@value #EXPIRES_PARAM} (epoch milliseconds) and
 * {@value #SIGNATURE_PARAM}.
 */
public class SignatureUtil {
    public static final String ACCESS_KEY_ID_PARAM = "AccessKeyId";
    public static final String EXPIRES_PARAM = "Expires";
    public static final String SIGNATURE_PARAM = "Signature";
    /** Largest difference allowed between a header-signed request's date and this machine's clock. */
    public static final long MAX_SKEW_MILLIS = 15 * 60 * 1000L;

    public static boolean isPreSignedUri(URI uri) {
        return HttpUtils.getSingleParam(EXPIRES_PARAM, uri) != null;
    }

    /** True while the pre-signed URI has not expired. */
    public static boolean checkExpireTime(URI uri) {
        try {
            return Long.parseLong(HttpUtils.getSingleParam(EXPIRES_PARAM, uri)) > System.currentTimeMillis();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String getAccessKeyId(URI uri) {
        return HttpUtils.getSingleParam(ACCESS_KEY_ID_PARAM, uri);
    }

    public static String getSignature(URI uri) {
        return HttpUtils.getSingleParam(SIGNATURE_PARAM, uri);
    }

    public static String getAccessKeyId(String authorizationHeader) {
        String[] credential = getCredential(authorizationHeader);
        return credential == null ? null : credential[0];
    }

    public static String getSignature(String authorizationHeader) {
        String[] credential = getCredential(authorizationHeader);
        return credential == null ? null : credential[1];
    }

    /** True when the date header is within {@link #MAX_SKEW_MILLIS} of this machine's clock. */
    public static boolean checkDateTime(LinkedListMultimap<String, String> headers) {
        String date = HttpUtils.getSingleHeader("date", headers);
        if (date == null) {
            return false;
        }
        try {
            long time = ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            return Math.abs(System.currentTimeMillis() - time) <= MAX_SKEW_MILLIS;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static String[] getCredential(String authorizationHeader) {
        String header = authorizationHeader.trim();
        String[] credential = header.substring(header.lastIndexOf(' ') + 1).split(":", 2);
        return credential.length == 2 ? credential : null;
    }
}
