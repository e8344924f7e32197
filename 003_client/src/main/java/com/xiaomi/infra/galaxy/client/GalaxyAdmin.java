/*
 * Gives admin and data operations on tables and app info. Each public operation marshals its
 * request object with the shared JSON marshaller and wraps it as a Developer-level request. It
 * then hands it to invoke, which adds the app id header and runs it through the service proxy with
 * the signer and the current credentials. Exceptions never leave these operations; they come back
 * as a fresh result object whose result field holds a return code. Construction checks the
 * credentials before building the proxy, and setCredentials can replace them later.
 */
package com.xiaomi.infra.galaxy.client;

import com.xiaomi.infra.galaxy.common.BasicGalaxyRequest;
import com.xiaomi.infra.galaxy.common.GalaxyClientException;
import com.xiaomi.infra.galaxy.common.GalaxyServiceException;
import com.xiaomi.infra.galaxy.common.auth.AnonymousGalaxyCredentials;
import com.xiaomi.infra.galaxy.common.auth.BasicGalaxyCredentials;
import com.xiaomi.infra.galaxy.common.auth.Galaxy4Signer;
import com.xiaomi.infra.galaxy.common.auth.GalaxyCredentials;
import com.xiaomi.infra.galaxy.common.constants.APILevel;
import com.xiaomi.infra.galaxy.common.constants.ReturnCode;
import com.xiaomi.infra.galaxy.common.http.ClientConfiguration;
import com.xiaomi.infra.galaxy.common.http.ExecutionContext;
import com.xiaomi.infra.galaxy.common.model.AlterAppInfoRequest;
import com.xiaomi.infra.galaxy.common.model.AlterAppInfoResult;
import com.xiaomi.infra.galaxy.common.model.AlterTableRequest;
import com.xiaomi.infra.galaxy.common.model.AlterTableResult;
import com.xiaomi.infra.galaxy.common.model.BatchRequest;
import com.xiaomi.infra.galaxy.common.model.BatchResult;
import com.xiaomi.infra.galaxy.common.model.CreateTableRequest;
import com.xiaomi.infra.galaxy.common.model.CreateTableResult;
import com.xiaomi.infra.galaxy.common.model.DeleteRequest;
import com.xiaomi.infra.galaxy.common.model.DeleteResult;
import com.xiaomi.infra.galaxy.common.model.DeleteTableRequest;
import com.xiaomi.infra.galaxy.common.model.DeleteTableResult;
import com.xiaomi.infra.galaxy.common.model.DescribeTableRequest;
import com.xiaomi.infra.galaxy.common.model.DescribeTableResult;
import com.xiaomi.infra.galaxy.common.model.GalaxyMarshaller;
import com.xiaomi.infra.galaxy.common.model.GetAppInfoRequest;
import com.xiaomi.infra.galaxy.common.model.GetAppInfoResult;
import com.xiaomi.infra.galaxy.common.model.GetRequest;
import com.xiaomi.infra.galaxy.common.model.GetResult;
import com.xiaomi.infra.galaxy.common.model.JsonMarshaller;
import com.xiaomi.infra.galaxy.common.model.ScanAppUserRequest;
import com.xiaomi.infra.galaxy.common.model.ScanAppUserResult;
import com.xiaomi.infra.galaxy.common.model.ScanRequest;
import com.xiaomi.infra.galaxy.common.model.ScanResult;
import com.xiaomi.infra.galaxy.common.model.SetRequest;
import com.xiaomi.infra.galaxy.common.model.SetResult;
import com.xiaomi.infra.galaxy.common.model.ShowTablesRequest;
import com.xiaomi.infra.galaxy.common.model.ShowTablesResult;
import com.xiaomi.infra.galaxy.common.util.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Galaxy admin client.
 *
 */
public final class GalaxyAdmin {
    private static final Log log = LogFactory.getLog(GalaxyAdmin.class);
    /**
     * Passed to the service proxy in the constructor; the constructor and setCredentials overwrite
     * its app id so it matches the credentials.
     */
    private ClientConfiguration clientConfiguration;
    /**
     * Assigned only by the constructor and setCredentials; invoke reads it once per request.
     */
    private GalaxyCredentials credentials;
    private GalaxyServiceProxy serviceProxy;
    /**
     * One signer instance is reused by every request and is configured once in the constructor.
     */
    private Galaxy4Signer signer;
    /**
     * Used here to marshal requests and also handed to the proxy through each execution context.
     */
    private GalaxyMarshaller marshaller;

    /**
     * Builds an anonymous-credential client for appId. If construction throws, it prints the stack
     * trace and returns null, so callers must check for null; a blank appId ends this way.
     */
    public static GalaxyAdmin createInstance(String appId)
    {
        try {
            return new GalaxyAdmin(appId);
        } catch (GalaxyClientException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both the anonymous credentials and the fresh configuration (built with false) carry the same
     * appId.
     */
    private GalaxyAdmin(String appId)
        throws GalaxyClientException
    {
        this(new AnonymousGalaxyCredentials(appId),
                new ClientConfiguration(false).withAppId(appId));
    }

    /**
     * The anonymous credentials take the configuration's own app id, so a blank id there is
     * rejected by the main constructor.
     */
    public GalaxyAdmin(ClientConfiguration clientConfiguration)
        throws GalaxyClientException
    {
        this(new AnonymousGalaxyCredentials(clientConfiguration.getAppId()), clientConfiguration);
    }

    /**
     * Construct a new Galaxy Client with {@link GalaxyCredentials} and default
     * {@link ClientConfiguration}.
     *
     * @param galaxyCredentials     The Galaxy credentials used to pass rest client.
     */
    public GalaxyAdmin(GalaxyCredentials galaxyCredentials)
        throws GalaxyClientException
    {
        // galaxyCredentials must be non-null, because its app id is read here before the main
        // constructor runs any check.
        this(galaxyCredentials, new ClientConfiguration(false).withAppId(galaxyCredentials.getGalaxyAppId()));
    }

    /**
     * Construct a new Galaxy Client with {@link GalaxyCredentials} and
     * specified {@link ClientConfiguration}.
     *
     * @param galaxyCredentials     The Galaxy credentials used to pass rest client.
     * @param clientConfiguration   The client configuration.
     */
    public GalaxyAdmin(GalaxyCredentials galaxyCredentials,
                       ClientConfiguration clientConfiguration)
        throws GalaxyClientException
    {
        // Checked first, so a blank app id is reported before the credential type or secret key is
        // looked at.
        if (StringUtils.isBlank(galaxyCredentials.getGalaxyAppId())) {
            throw new GalaxyClientException(ReturnCode.APP_ID_IS_BLANK, "galaxy credentials's appid is empty");
        }
        // Only these two credential kinds are accepted; any other implementation is rejected even
        // if its app id and secret are filled in.
        if (galaxyCredentials instanceof AnonymousGalaxyCredentials) {
            // anonymous credentials need no secret key
        } else if (galaxyCredentials instanceof BasicGalaxyCredentials) {
            // Basic credentials also need a non-blank secret key.
            if (StringUtils.isBlank(galaxyCredentials.getGalaxySecretKey())) {
                throw new GalaxyClientException(ReturnCode.APP_SECRET_IS_BLANK);
            }
        } else {
            throw new GalaxyClientException(ReturnCode.CREDENTIAL_TYPE_IS_INVALID);
        }

        // Built from the caller's configuration, whose own app id must already be non-blank here
        // even though it is replaced by the credentials' id just below. For example, a
        // configuration with a blank id fails here even if the credentials carry one.
        this.serviceProxy = new GalaxyServiceProxy(clientConfiguration);
        this.credentials = galaxyCredentials;
        this.clientConfiguration = clientConfiguration;
        this.signer = new Galaxy4Signer();
        signer.setServiceName("Galaxy");
        this.marshaller = JsonMarshaller.getInstance();
        // Brings the configuration's app id in line with the credentials; a configuration holding
        // "a" given credentials for "b" ends up holding "b".
        this.clientConfiguration.setAppId(galaxyCredentials.getGalaxyAppId());
    }

    /**
     * Sets the Galaxy credentials to use when making requests to Galaxy
     * services with this client.
     *
     * @param galaxyCredentials The new Galaxy credentials.
     */
    public synchronized void setCredentials(GalaxyCredentials galaxyCredentials)
        throws GalaxyClientException
    {
        // Null falls back to anonymous credentials for the app id the configuration already holds,
        // and that id is left unchanged.
        if (galaxyCredentials == null) {
            credentials = new AnonymousGalaxyCredentials(clientConfiguration.getAppId());
        } else {
            // On every failed check, both the old credentials and the configuration's app id stay
            // as they were, because they are assigned only after the checks pass.
            if (galaxyCredentials instanceof AnonymousGalaxyCredentials) {
                if (StringUtils.isBlank(galaxyCredentials.getGalaxyAppId())) {
                    throw new GalaxyClientException(ReturnCode.APP_ID_IS_BLANK, "galaxy credentials's appid is empty");
                }
                credentials = galaxyCredentials;
                // Keeps the configuration's app id in step with the new credentials, as the
                // constructor does.
                clientConfiguration.setAppId(credentials.getGalaxyAppId());
            } else if (galaxyCredentials instanceof BasicGalaxyCredentials) {
                // A blank app id and a blank secret key are both reported with the same return
                // code here.
                if (StringUtils.isBlank(galaxyCredentials.getGalaxyAppId()) ||
                        StringUtils.isBlank(galaxyCredentials.getGalaxySecretKey())) {
                    throw new GalaxyClientException(ReturnCode.APP_SECRET_IS_BLANK);
                } else {
                    credentials = galaxyCredentials;
                    clientConfiguration.setAppId(credentials.getGalaxyAppId());
                }
            } else {
                throw new GalaxyClientException(ReturnCode.CREDENTIAL_TYPE_IS_INVALID);
            }
        }
    }

    /**
     * Marshals the request, builds a Developer-level request from it and sends it through invoke.
     * A GalaxyClientException becomes a result carrying that exception's return code. Any other
     * exception, including a service error or a null request, becomes OPERATION_FAILED. The
     * operations below follow this same pattern, each with its own request and result types.
     */
    public CreateTableResult createTable(CreateTableRequest createTableRequest)
    {
        try {
            BasicGalaxyRequest galaxyRequest = createTableRequest.getGalaxyRequest(
                    marshaller.marshall(createTableRequest), APILevel.Developer);
            return invoke(galaxyRequest, CreateTableResult.class);
        } catch (GalaxyClientException e) {
            log.error(e);
            CreateTableResult createResult = new CreateTableResult();
            createResult.setResult(e.getReturnCode().getResult());
            return createResult;
        } catch (Exception e) {
            log.error("operation failed", e);
            CreateTableResult createResult = new CreateTableResult();
            createResult.setResult(ReturnCode.OPERATION_FAILED.getResult());
            return createResult;
        }
    }

    /**
     * Same flow as createTable; callers can tell success from failure only by the result code,
     * since nothing is thrown.
     */
    public DeleteTableResult deleteTable(DeleteTableRequest deleteTableRequest)
    {
        try {
            BasicGalaxyRequest galaxyRequest = deleteTableRequest.getGalaxyRequest(
                    marshaller.marshall(deleteTableRequest), APILevel.Developer);
            return invoke(galaxyRequest, DeleteTableResult.class);
        } catch (GalaxyClientException e) {
            log.error(e);
            DeleteTableResult deleteTableResult = new DeleteTableResult();
            deleteTableResult.setResult(e.getReturnCode().getResult());
            return deleteTableResult;
        } catch (Exception e) {
            log.error("operation failed", e);
            DeleteTableResult deleteTableResult = new DeleteTableResult();
            deleteTableResult.setResult(ReturnCode.OPERATION_FAILED.getResult());
            return deleteTableResult;
        }
    }

    /**
     * Same flow as createTable; on failure the returned result holds only its result code and no
     * table description.
     */
    public DescribeTableResult describeTable(DescribeTableRequest describeTableRequest)
    {
        try {
            BasicGalaxyRequest galaxyRequest = describeTableRequest.getGalaxyRequest(
                    marshaller.marshall(describeTableRequest), APILevel.Developer);
            return invoke(galaxyRequest, DescribeTableResult.class);
        } catch (GalaxyClientException e) {
            log.error(e);
            DescribeTableResult describeTableResult = new DescribeTableResult();
            describeTableResult.setResult(e.getReturnCode().getResult());
            return describeTableResult;
        } catch (Exception e) {
            log.error("operation failed", e);
            DescribeTableResult describeTableResult = new DescribeTableResult();
            describeTableResult.setResult(ReturnCode.OPERATION_FAILED.getResult());
            return describeTableResult;
        }
    }

    /**
     * Same flow as createTable for writes; a failed marshal and a failed send both come back as a
     * result code.
     */
    public SetResult set(SetRequest setRequest)
    {
        try {
            BasicGalaxyRequest galaxyRequest = setRequest.getGalaxyRequest(
                    marshaller.marshall(setRequest), APILevel.Developer);
            return invoke(galaxyRequest, SetResult.class);
        } catch (GalaxyClientException e) {
            log.error(e);
            SetResult setResult = new SetResult();
            setResult.setResult(e.getReturnCode().getResult());
            return setResult;
        } catch (Exception e) {
            log.error("operation failed", e);
            SetResult setResult = new SetResult();
            setResult.setResult(ReturnCode.OPERATION_FAILED.getResult());
            return setResult;
        }
    }

    /**
     * Same flow as createTable; on failure the result holds only the return code.
     */
    public GetResult get(GetRequest getRequest)
    {
        try {
            BasicGalaxyRequest galaxyRequest = getRequest.getGalaxyRequest(
                    marshaller.marshall(getRequest), APILevel.Developer);
            return invoke(galaxyRequest, GetResult.class);
        } catch (GalaxyClientException e) {
            log.error(e);
            GetResult getResult = new GetResult();
            getResult.setResult(e.getReturnCode().getResult());
            return getResult;
        } catch (Exception e) {
            log.error("operation failed", e);
            GetResult getResult = new GetResult();
            getResult.setResult(ReturnCode.OPERATION_FAILED.getResult());
            return getResult;
        }
    }

    /**
     * Same flow as createTable; a failed scan returns a result object holding only the return
     * code.
     */
    public ScanResult scan(ScanRequest scanRequest)
    {
        try {
            BasicGalaxyRequest galaxyRequest = scanRequest.getGalaxyRequest(
                    marshaller.marshall(scanRequest), APILevel.Developer);
            return invoke(galaxyRequest, ScanResult.class);
        } catch (GalaxyClientException e) {
            log.error(e);
            ScanResult scanResult = new ScanResult();
            scanResult.setResult(e.getReturnCode().getResult());
            return scanResult;
        } catch (Exception e) {
            log.error("operation failed", e);
            ScanResult scanResult = new ScanResult();
            scanResult.setResult(ReturnCode.OPERATION_FAILED.getResult());
            return scanResult;
        }
    }

    /**
     * Same flow as createTable; the whole batch is marshalled and sent as one request, so one
     * failure code covers it.
     */
    public BatchResult batch(BatchRequest batchRequest)
    {
        try {
            BasicGalaxyRequest galaxyRequest = batchRequest.getGalaxyRequest(
                    marshaller.marshall(batchRequest), APILevel.Developer);
            return invoke(galaxyRequest, BatchResult.class);
        } catch (GalaxyClientException e) {
            log.error(e);
            BatchResult batchResult = new BatchResult();
            batchResult.setResult(e.getReturnCode().getResult());
            return batchResult;
        } catch (Exception e) {
            log.error("operation failed", e);
            BatchResult batchResult = new BatchResult();
            batchResult.setResult(ReturnCode.OPERATION_FAILED.getResult());
            return batchResult;
        }
    }

    /**
     * Same flow as createTable for deletion requests.
     */
    public DeleteResult delete(DeleteRequest deleteRequest)
    {
        try {
            BasicGalaxyRequest galaxyRequest = deleteRequest.getGalaxyRequest(
                    marshaller.marshall(deleteRequest), APILevel.Developer);
            return invoke(galaxyRequest, DeleteResult.class);
        } catch (GalaxyClientException e) {
            log.error(e);
            DeleteResult deleteResult = new DeleteResult();
            deleteResult.setResult(e.getReturnCode().getResult());
            return deleteResult;
        } catch (Exception e) {
            log.error("operation failed", e);
            DeleteResult deleteResult = new DeleteResult();
            deleteResult.setResult(ReturnCode.OPERATION_FAILED.getResult());
            return deleteResult;
        }
    }

    /**
     * Same flow as createTable; on failure the result carries only the code.
     */
    public ShowTablesResult showTables(ShowTablesRequest showTablesRequest)
    {
        try {
            BasicGalaxyRequest galaxyRequest = showTablesRequest.getGalaxyRequest(
                    marshaller.marshall(showTablesRequest), APILevel.Developer);
            return invoke(galaxyRequest, ShowTablesResult.class);
        } catch (GalaxyClientException e) {
            log.error(e);
            ShowTablesResult showTablesResult = new ShowTablesResult();
            showTablesResult.setResult(e.getReturnCode().getResult());
            return showTablesResult;
        } catch (Exception e) {
            log.error("operation failed", e);
            ShowTablesResult showTablesResult = new ShowTablesResult();
            showTablesResult.setResult(ReturnCode.OPERATION_FAILED.getResult());
            return showTablesResult;
        }
    }

    /**
     * Same flow as createTable for table alterations.
     */
    public AlterTableResult alterTable(AlterTableRequest alterTableRequest)
    {
        try {
            BasicGalaxyRequest galaxyRequest = alterTableRequest.getGalaxyRequest(
                    marshaller.marshall(alterTableRequest), APILevel.Developer);
            return invoke(galaxyRequest, AlterTableResult.class);
        } catch (GalaxyClientException e) {
            log.error(e);
            AlterTableResult alterTableResult = new AlterTableResult();
            alterTableResult.setResult(e.getReturnCode().getResult());
            return alterTableResult;
        } catch (Exception e) {
            log.error("operation failed", e);
            AlterTableResult alterTableResult = new AlterTableResult();
            alterTableResult.setResult(ReturnCode.OPERATION_FAILED.getResult());
            return alterTableResult;
        }
    }

    /**
     * Same flow as createTable, applied to app info updates.
     */
    public AlterAppInfoResult alterAppInfo(AlterAppInfoRequest alterAppInfoRequest)
    {
        try {
            BasicGalaxyRequest galaxyRequest = alterAppInfoRequest.getGalaxyRequest(
                    marshaller.marshall(alterAppInfoRequest), APILevel.Developer);
            return invoke(galaxyRequest, AlterAppInfoResult.class);
        } catch (GalaxyClientException e) {
            log.error(e);
            AlterAppInfoResult alterAppInfoResult = new AlterAppInfoResult();
            alterAppInfoResult.setResult(e.getReturnCode().getResult());
            return alterAppInfoResult;
        } catch (Exception e) {
            log.error("operation failed", e);
            AlterAppInfoResult alterAppInfoResult = new AlterAppInfoResult();
            alterAppInfoResult.setResult(ReturnCode.OPERATION_FAILED.getResult());
            return alterAppInfoResult;
        }
    }

    /**
     * Same flow as createTable; on failure no app info is filled in, only the return code.
     */
    public GetAppInfoResult getAppInfo(GetAppInfoRequest getAppInfoRequest)
    {
        try {
            BasicGalaxyRequest galaxyRequest = getAppInfoRequest.getGalaxyRequest(
                    marshaller.marshall(getAppInfoRequest), APILevel.Developer);
            return invoke(galaxyRequest, GetAppInfoResult.class);
        } catch (GalaxyClientException e) {
            log.error(e);
            GetAppInfoResult getAppInfoResult = new GetAppInfoResult();
            getAppInfoResult.setResult(e.getReturnCode().getResult());
            return getAppInfoResult;
        } catch (Exception e) {
            log.error("operation failed", e);
            GetAppInfoResult getAppInfoResult = new GetAppInfoResult();
            getAppInfoResult.setResult(ReturnCode.OPERATION_FAILED.getResult());
            return getAppInfoResult;
        }
    }

    /**
     * Same flow as createTable; an error comes back as a result code, not as an exception.
     */
    public ScanAppUserResult scanAppUser(ScanAppUserRequest scanAppUserRequest)
    {
        try {
            BasicGalaxyRequest galaxyRequest = scanAppUserRequest.getGalaxyRequest(
                    marshaller.marshall(scanAppUserRequest), APILevel.Developer);
            return invoke(galaxyRequest, ScanAppUserResult.class);
        } catch (GalaxyClientException e) {
            log.error(e);
            ScanAppUserResult scanAppUserResult = new ScanAppUserResult();
            scanAppUserResult.setResult(e.getReturnCode().getResult());
            return scanAppUserResult;
        } catch (Exception e) {
            log.error("operation failed", e);
            ScanAppUserResult scanAppUserResult = new ScanAppUserResult();
            scanAppUserResult.setResult(ReturnCode.OPERATION_FAILED.getResult());
            return scanAppUserResult;
        }
    }

    /**
     * This is shared by all public operations, and its exceptions are mapped to result codes by
     * the callers. The credentials field is read once on every call, so a change made through
     * setCredentials applies from the next request on, and one request never mixes two credentials.
     */
    private <X> X invoke(BasicGalaxyRequest request, Class<X> clazz)
        throws GalaxyServiceException, GalaxyClientException
    {
        GalaxyCredentials credentials = this.credentials;
        // The app id header comes from the credentials snapshot, not from the configuration.
        request.addHeader("X-XiaoMi-Appid", credentials.getGalaxyAppId());

        // A new context is built for each call, so requests share the signer and marshaller
        // instances but not the context itself.
        ExecutionContext executionContext = new ExecutionContext();
        executionContext.setSigner(signer);
        executionContext.setCredentials(credentials);
        executionContext.setMarshaller(marshaller);
        // Returns an instance of clazz from the proxy; its exceptions pass up unchanged for the
        // public operation to map.
        return serviceProxy.execute(request, clazz, executionContext);
    }
}
