package examples;

import com.google.common.collect.LinkedListMultimap;
import com.xiaomi.infra.galaxy.auth.Authenticator;
import com.xiaomi.infra.galaxy.auth.GalaxyAuthenticatorException;
import com.xiaomi.infra.galaxy.auth.authentication.HttpMethod;
import com.xiaomi.infra.galaxy.auth.authentication.signature.SignAlgorithm;
import com.xiaomi.infra.galaxy.auth.authentication.signature.SignatureUtil;
import com.xiaomi.infra.galaxy.auth.authentication.signature.Signer;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Signs requests with an app's key and secret (args: appKey secret) and authenticates them through the app store
 * stand-in, whose data file is named by -Dappstore.auth.file.
 */
public class AuthExample {
  public static void main(String[] args) throws Exception {
    String key = args[0];
    String secret = args[1];

    // A GET signed in its headers.
    URI uri = URI.create("http://localhost/bucket/object");
    LinkedListMultimap<String, String> headers = LinkedListMultimap.create();
    headers.put("date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
    String signature = Signer.signToBase64(HttpMethod.GET, uri, headers, secret, SignAlgorithm.HmacSHA1);
    headers.put("authorization", "Galaxy-V2 " + key + ":" + signature);
    System.out.println("Header-signed GET, developer id: "
        + Authenticator.authenticate("GET", uri, headers).getDeveloperId());

    // The same GET as a URI pre-signed for ten minutes.
    URI unsigned = URI.create(uri + "?" + SignatureUtil.ACCESS_KEY_ID_PARAM + "=" + key
        + "&" + SignatureUtil.EXPIRES_PARAM + "=" + (System.currentTimeMillis() + 600_000));
    String uriSignature = Signer.signToBase64(HttpMethod.GET, unsigned, LinkedListMultimap.create(), secret,
        SignAlgorithm.HmacSHA1);
    URI preSigned = URI.create(unsigned + "&" + SignatureUtil.SIGNATURE_PARAM + "="
        + URLEncoder.encode(uriSignature, StandardCharsets.UTF_8));
    System.out.println("Pre-signed URI " + preSigned + ", developer id: "
        + Authenticator.authenticate("GET", preSigned, LinkedListMultimap.create()).getDeveloperId());

    // The header-signed GET with a tampered signature.
    headers.replaceValues("authorization", List.of("Galaxy-V2 " + key + ":x" + signature));
    try {
      Authenticator.authenticate("GET", uri, headers);
    } catch (GalaxyAuthenticatorException e) {
      System.out.println("Tampered signature: " + e);
    }
  }
}
