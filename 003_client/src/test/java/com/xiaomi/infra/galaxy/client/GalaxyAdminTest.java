/*
 * Runs GalaxyAdmin against a local SDSServer. The server is started once for the whole class from
 * a temporary apps.json holding app1 with secret s1, info name A and users u1 to u3. Admins find
 * it through a system property set before any test builds one. The tests cover table management,
 * row operations with signed requests, app info and user paging, the codes for mistaken input, the
 * bound on retries of 5xx answers, and removal of the proxy's connection manager on shutdown.
 */
package com.xiaomi.infra.galaxy.client;

import static com.xiaomi.infra.galaxy.common.constants.ReturnCode.*;
import static com.xiaomi.infra.galaxy.common.model.AttributeType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.infra.galaxy.client.http.IdleConnectionReaper;
import com.xiaomi.infra.galaxy.common.GalaxyClientException;
import com.xiaomi.infra.galaxy.common.auth.AnonymousGalaxyCredentials;
import com.xiaomi.infra.galaxy.common.auth.BasicGalaxyCredentials;
import com.xiaomi.infra.galaxy.common.auth.GalaxyCredentials;
import com.xiaomi.infra.galaxy.common.http.ClientConfiguration;
import com.xiaomi.infra.galaxy.common.model.*;
import com.xiaomi.infra.galaxy.sds.server.SDSServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GalaxyAdminTest {
    static HttpServer server;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Path data = Files.writeString(dir.resolve("apps.json"),
                "{\"app1\": {\"secretKey\": \"s1\", \"info\": {\"name\": \"A\"}, \"users\": [\"u1\", \"u2\", \"u3\"]}}");
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        server = SDSServer.start(0, data);
        // Admins built without their own endpoint are expected to reach this server through this
        // property.
        System.setProperty(ClientConfiguration.ENDPOINT_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    void managesTables() {
        // No secret key is given, yet every table call here is expected to succeed.
        GalaxyAdmin admin = GalaxyAdmin.createInstance("app1");
        CreateTableRequest create = new CreateTableRequest("t1", "id", Map.of("id", STRING, "n", INT));
        assertEquals(SUCCESS.getResult(), admin.createTable(create).getResult());
        // Creating the same table again is expected to answer TABLE_ALREADY_EXIST in the result
        // rather than throw.
        assertEquals(TABLE_ALREADY_EXIST.getResult(), admin.createTable(create).getResult());
        assertEquals(SUCCESS.getResult(), admin.alterTable(new AlterTableRequest("t1", Map.of("b", BOOL))).getResult());
        DescribeTableResult table = admin.describeTable(new DescribeTableRequest("t1"));
        assertEquals("id", table.getPrimaryKey());
        // Altering adds b beside id and n rather than replacing the attributes.
        assertEquals(Map.of("id", STRING, "n", INT, "b", BOOL), table.getAttributes());
        assertTrue(admin.showTables(new ShowTablesRequest()).getTableNames().contains("t1"));
        assertEquals(SUCCESS.getResult(), admin.deleteTable(new DeleteTableRequest("t1")).getResult());
        // Once the table is deleted, describing it answers TABLE_NOT_EXIST.
        assertEquals(TABLE_NOT_EXIST.getResult(), admin.describeTable(new DescribeTableRequest("t1")).getResult());
    }

    @Test
    void managesRowsWithSignedRequests() throws Exception {
        // Basic credentials make execute sign each request with app1's secret s1.
        GalaxyAdmin admin = new GalaxyAdmin(new BasicGalaxyCredentials("app1", "s1"));
        admin.createTable(new CreateTableRequest("t2", "id", Map.of("id", INT, "s", STRING)));
        for (int i = 1; i <= 3; i++) {
            assertEquals(SUCCESS.getResult(), admin.set(new SetRequest("t2", Map.of("id", i, "s", "v" + i))).getResult());
        }
        assertEquals(Map.of("id", 2, "s", "v2"), admin.get(new GetRequest("t2", 2)).getRow());
        // Limit 2 from the first key returns rows 1 and 2, and nextKey is 3, the first key not
        // returned.
        ScanResult page = admin.scan(new ScanRequest("t2", null, 2));
        assertEquals(List.of(1, 2), page.getRows().stream().map(r -> r.get("id")).toList());
        assertEquals(3, page.getNextKey());
        // The codes list the two sets, then the delete. The set into the missing table t9 fails on
        // its own, while the set before it and the delete after it still succeed.
        BatchResult batch = admin.batch(new BatchRequest(
                List.of(new SetRequest("t2", Map.of("id", 4)), new SetRequest("t9", Map.of("id", 5))),
                List.of(new DeleteRequest("t2", 1))));
        assertEquals(List.of(SUCCESS.getResult(), TABLE_NOT_EXIST.getResult(), SUCCESS.getResult()), batch.getCodes());
        assertEquals(SUCCESS.getResult(), admin.delete(new DeleteRequest("t2", 2)).getResult());
        // Getting a deleted key answers with a null row.
        assertNull(admin.get(new GetRequest("t2", 2)).getRow());
        // Resuming from key 3 with limit 0 reads every row left: 3 and the batch's 4, since 1 and
        // 2 were deleted. Nothing is left after them, so nextKey is null.
        page = admin.scan(new ScanRequest("t2", page.getNextKey(), 0));
        assertEquals(List.of(3, 4), page.getRows().stream().map(r -> r.get("id")).toList());
        assertNull(page.getNextKey());

        // A wrong secret still yields a signed request, but the server answers SIGNATURE_INVALID
        // in the result.
        admin.setCredentials(new BasicGalaxyCredentials("app1", "wrong"));
        assertEquals(SIGNATURE_INVALID.getResult(), admin.get(new GetRequest("t2", 3)).getResult());
    }

    @Test
    void changesAppInfoAndPagesUsers() {
        GalaxyAdmin admin = GalaxyAdmin.createInstance("app1");
        assertEquals(SUCCESS.getResult(), admin.alterAppInfo(new AlterAppInfoRequest(Map.of("owner", "me"))).getResult());
        // The change merges into the info: the existing name A stays beside the new owner.
        assertEquals(Map.of("name", "A", "owner", "me"), admin.getAppInfo(new GetAppInfoRequest()).getAppInfo());
        // Users come in order two per page; the second page, started from nextUser, holds only u3.
        ScanAppUserResult users = admin.scanAppUser(new ScanAppUserRequest(null, 2));
        assertEquals(List.of("u1", "u2"), users.getUsers());
        assertEquals(List.of("u3"), admin.scanAppUser(new ScanAppUserRequest(users.getNextUser(), 2)).getUsers());
    }

    @Test
    void answersClientSideMistakesWithTheirCodes() throws Exception {
        // A blank app id makes createInstance answer null instead of throwing.
        assertNull(GalaxyAdmin.createInstance(" "));
        // A blank secret is refused when the admin is built, as a GalaxyClientException carrying
        // APP_SECRET_IS_BLANK.
        assertEquals(APP_SECRET_IS_BLANK, assertThrows(GalaxyClientException.class,
                () -> new GalaxyAdmin(new BasicGalaxyCredentials("app1", ""))).getReturnCode());
        GalaxyAdmin admin = GalaxyAdmin.createInstance("app1");
        // A credentials type that is neither basic nor anonymous, which setCredentials is expected
        // to refuse.
        GalaxyCredentials other = new GalaxyCredentials() {
            public String getGalaxyAppId() {
                return "app1";
            }

            public String getGalaxySecretKey() {
                return "s1";
            }
        };
        assertEquals(CREDENTIAL_TYPE_IS_INVALID,
                assertThrows(GalaxyClientException.class, () -> admin.setCredentials(other)).getReturnCode());
        assertEquals(APP_ID_IS_BLANK, assertThrows(GalaxyClientException.class,
                () -> admin.setCredentials(new AnonymousGalaxyCredentials(""))).getReturnCode());
        // A null request does not throw; the failure comes back as OPERATION_FAILED in the result.
        assertEquals(OPERATION_FAILED.getResult(), admin.get(null).getResult());
        admin.setCredentials(new AnonymousGalaxyCredentials("app9"));
        // An app id missing from apps.json is answered with APP_NOT_EXIST.
        assertEquals(APP_NOT_EXIST.getResult(), admin.showTables(new ShowTablesRequest()).getResult());
    }

    @Test
    void retriesServerErrorsAtMostFiveTimes() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // A second local server that counts each request and answers it with 503.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            calls.incrementAndGet();
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        ClientConfiguration configuration = new ClientConfiguration(false).withAppId("app1");
        configuration.setEndpoint("http://127.0.0.1:" + failing.getAddress().getPort());
        // Eight retries are asked for, yet the test expects only six calls, one attempt plus five
        // retries.
        configuration.setMaxErrorRetry(8);
        GalaxyAdmin admin = new GalaxyAdmin(configuration);
        // After the last 503 the failure comes back as OPERATION_FAILED in the result rather than
        // as an exception.
        assertEquals(OPERATION_FAILED.getResult(), admin.showTables(new ShowTablesRequest()).getResult());
        assertEquals(6, calls.get());
        failing.stop(0);
    }

    @Test
    void buildsClientsAndShutsTheProxyDown() throws Exception {
        // Each of the three client types is built for a real app id, and null is answered for an
        // empty one.
        assertNotNull(GalaxyOAuthClient.createInstance("app1"));
        assertNotNull(GalaxySSOClient.createInstance("app1"));
        assertNotNull(GalaxySecretTokenClient.createInstance("app1"));
        assertNull(GalaxyOAuthClient.createInstance(""));
        assertNull(GalaxySSOClient.createInstance(""));
        assertNull(GalaxySecretTokenClient.createInstance(""));

        // The anonymous subclass exists only to reach the protected client field and its
        // keep-alive HttpClient.
        var proxy = new GalaxyServiceProxy(new ClientConfiguration(false).withAppId("app1")) {
            HttpClient http() {
                return client.getOrCreateKeepAliveHttpClient();
            }
        };
        ClientConnectionManager manager = proxy.http().getConnectionManager();
        // Removal answering true shows the manager had been registered with the reaper; it is
        // registered again so shutdown has something to remove.
        assertTrue(IdleConnectionReaper.removeConnectionManager(manager));
        IdleConnectionReaper.registerConnectionManager(manager);
        proxy.shutdown();
        // After shutdown the manager is no longer registered, so removal answers false.
        assertFalse(IdleConnectionReaper.removeConnectionManager(manager));
    }
}
