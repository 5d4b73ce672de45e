/*
 * Talks over HTTP to a broker service that reports and creates coordinator clusters for a tenant.
 * The constructor checks the broker URI and builds one OkHttp client that both request methods
 * reuse. That client carries timeouts, a cookie jar, optional proxies, an optional access-token
 * interceptor, and either Kerberos or basic authentication. It also sends a version header and a
 * request-source header, and applies SSL setup last. getCoordinatorsInfo sends a GET to the state
 * path with an optional tenant query parameter and returns the decoded PrestoInfoResult.
 * createCoordinators sends a POST with a small JSON body to the create path. Each maps status 200
 * to success; 401, 403, 500 and any other status raise HsBrokerClientException with distinct
 * messages.
 */
package io.prestosql.jdbc.$internal.com.huawei.presto.hsbrokerclient;

import io.prestosql.jdbc.$internal.airlift.json.JsonCodec;
import io.prestosql.jdbc.$internal.airlift.log.Logger;
import io.prestosql.jdbc.$internal.client.JsonResponse;
import io.prestosql.jdbc.$internal.client.OkHttpUtil;
import io.prestosql.jdbc.$internal.client.SocketChannelSocketFactory;
import io.prestosql.jdbc.$internal.guava.base.Preconditions;
import io.prestosql.jdbc.$internal.okhttp3.HttpUrl;
import io.prestosql.jdbc.$internal.okhttp3.MediaType;
import io.prestosql.jdbc.$internal.okhttp3.OkHttpClient;
import io.prestosql.jdbc.$internal.okhttp3.Request;
import io.prestosql.jdbc.$internal.okhttp3.RequestBody;

import java.io.File;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class HsBrokerClient
{
    private static final Logger LOGGER = Logger.get(HsBrokerClient.class);
    /**
     * Value in seconds, passed with TimeUnit.SECONDS to setupTimeouts.
     */
    private static final int DEFAULT_CONNECT_TIME = 30;
    private static final String PARAM_TENANT = "tenant";
    /**
     * Suffix stripped from the package specification version before it is sent as the version
     * header.
     */
    private static final String SNAPSHOTTAG = "-SNAPSHOT";

    private final HsBrokerClientConfig hsBrokerClientConfig;
    private final OkHttpClient httpClient;
    private final URI selectedUri;
    private static final String INFO_URI = "/v1/hsbroker/computer_cluster/state";
    private static final String CLUSTER_URI = "/v1/hsbroker/computer_cluster/create";
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json");
    /**
     * Shared by both methods; createCoordinators decodes with it but looks only at the status
     * code.
     */
    private static final JsonCodec<PrestoInfoResult> PRESTO_INFO_RESULT_JSON_CODEC = JsonCodec.jsonCodec(PrestoInfoResult.class);

    public HsBrokerClient(URI hsBrokerUri, HsBrokerClientConfig config)
            throws Exception
    {
        if (hsBrokerUri == null) {
            throw new HsBrokerClientException("Got hsbroker uri is empty");
        }
        // The URI is not parsed here; one that HttpUrl cannot handle is reported only when a
        // request is built.
        selectedUri = hsBrokerUri;
        LOGGER.info("hsbroker finalUri is " + selectedUri);

        this.hsBrokerClientConfig = config;

        // Built now but applied just before build, after the socket factory and all interceptors
        // are in place.
        Consumer<OkHttpClient.Builder> sslSetup = clientBuilder -> OkHttpUtil.setupSsl(
                clientBuilder,
                config.getKeystorePath(),
                config.getKeystorePassword(),
                config.getTruststorePath(),
                config.getTruststorePassword());

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (config.getKeystorePath().isPresent()) {
            builder.socketFactory(new SocketChannelSocketFactory());
        }

        OkHttpUtil.setupTimeouts(builder, DEFAULT_CONNECT_TIME, TimeUnit.SECONDS);
        OkHttpUtil.setupCookieJar(builder);

        OkHttpUtil.setupSocksProxy(
                builder,
                config.getSocksProxy());

        OkHttpUtil.setupHttpProxy(
                builder,
                config.getHttpProxy());

        if (config.getAccessToken().isPresent()) {
            builder.addInterceptor(OkHttpUtil.tokenAuth(config.getAccessToken().get()));
        }

        if (config.getKerberosRemoteServiceName().isPresent()) {
            // Kerberos is allowed only over https; checkArgument throws IllegalArgumentException
            // otherwise. The principal pattern must also be present whenever a remote service name
            // is set, or get() throws.
            Preconditions.checkArgument(selectedUri.getScheme().equalsIgnoreCase("https"), "Authentication using Kerberos requires HTTPS to be enabled");
            OkHttpUtil.setupKerberos(
                    builder,
                    config.getKrb5ServicePrincipalPattern().get(),
                    config.getKerberosRemoteServiceName().get(),
                    config.isKerberosUseCanonicalHostname(),
                    config.getKerberosPrincipal(),
                    config.getKerberosConfigPath().map(File::new),
                    config.getKerberosKeytabPath().map(File::new),
                    config.getKerberosCredentialCachePath().map(File::new),
                    config.getUser(),
                    config.getPassword());
        }
        else {
            // Without Kerberos a user is required, so on this path the presence check inside
            // setupBasicAuth always passes.
            Preconditions.checkArgument(this.hsBrokerClientConfig.getUser().isPresent(), "Authentication using Basic requires User to be provided");
            setupBasicAuth(
                    builder,
                    this.hsBrokerClientConfig.getUser(),
                    this.hsBrokerClientConfig.getPassword());
        }

        // Every request carries this header; its value is an empty string when no specification
        // version is found.
        builder.addInterceptor(OkHttpUtil.customisedHead("version", getVersion()));
        builder.addInterceptor(OkHttpUtil.customisedHead(RequestSource.getSourceKey(), RequestSource.JDBCDRIVER.getSource()));

        sslSetup.accept(builder);

        httpClient = builder.build();
    }

    protected PrestoInfoResult getCoordinatorsInfo(String tenant)
    {
        HttpUrl url = HttpUrl.get(selectedUri);
        // HttpUrl.get returns null for a URI it cannot turn into an http or https URL.
        if (url == null) {
            throw new HsBrokerClientException("Invalid hsbroker url : " + selectedUri);
        }
        url = url.newBuilder()
                .encodedPath(INFO_URI)
                .build();

        // A null or empty tenant sends no query parameter; setQueryParameter replaces any existing
        // value of the same name.
        if (tenant != null && !tenant.isEmpty()) {
            url = url.newBuilder()
                    .setQueryParameter(PARAM_TENANT, tenant)
                    .build();
        }

        Request request = new Request.Builder()
                .url(url)
                .build();

        LOGGER.debug("url:%s", url);

        JsonResponse<PrestoInfoResult> response = JsonResponse.execute(PRESTO_INFO_RESULT_JSON_CODEC, httpClient, request);
        LOGGER.debug(response.toString());
        LOGGER.debug(response.getResponseBody());
        // Only 200 yields a result; every other status ends in an exception, whatever the body
        // says.
        if (response.getStatusCode() == 200) {
            return response.getValue();
        }
        else if (response.getStatusCode() == 401) {
            throw new HsBrokerClientException("Get cluster failed for Kerberos unauthorized error");
        }
        else if (response.getStatusCode() == 500) {
            throw new HsBrokerClientException("Get cluster failed for Internal error");
        }
        else if (response.getStatusCode() == 403) {
            throw new HsBrokerClientException(
                    "Get cluster failed for user does not belong to the specifiedtenant or user is not bound to any tenant.");
        }
        else {
            // Any status not matched above, such as 404, lands here.
            throw new HsBrokerClientException("Get coordinators form hsbroker failed.");
        }
    }

    public boolean createCoordinators(String tenant)
    {
        HttpUrl url = HttpUrl.get(selectedUri);
        if (url == null) {
            throw new HsBrokerClientException("Invalid hsbroker url : " + selectedUri);
        }
        url = url.newBuilder()
                .encodedPath(CLUSTER_URI)
                .build();
        // escape the tenant so it cannot break out of the JSON string value
        String useTenant = tenant == null ? null : tenant.replace("\\", "\\\\").replace("\"", "\\\"");
        // Example: tenant a"b becomes {"tenant":"a\"b"}. A null tenant would give "null" here, but
        // the next check overwrites it.
        String content = "{\"tenant\":\"" + useTenant + "\"}";
        // With no tenant the body is an empty JSON object.
        if (tenant == null || tenant.isEmpty()) {
            content = "{}";
        }
        LOGGER.debug("content:%s", content);
        LOGGER.debug("url:%s", url);

        RequestBody body = RequestBody.create(MEDIA_TYPE, content);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        LOGGER.debug("request:%s", request);
        LOGGER.debug("request.body:%s", request.body().contentType());
        JsonResponse<PrestoInfoResult> response = JsonResponse.execute(PRESTO_INFO_RESULT_JSON_CODEC, httpClient, request);
        // The decoded body is ignored; success means status 200 alone.
        if (response.getStatusCode() == 200) {
            return true;
        }
        else if (response.getStatusCode() == 401) {
            throw new HsBrokerClientException("Create cluster failed for Kerberos unauthorized error");
        }
        else if (response.getStatusCode() == 500) {
            throw new HsBrokerClientException("Create cluster failed for Internal error");
        }
        else if (response.getStatusCode() == 403) {
            throw new HsBrokerClientException(
                    "Create cluster failed for user does not belong to the specifiedtenant or user is not bound to any tenant.");
        }
        else {
            LOGGER.debug(response.toString());
            throw new HsBrokerClientException("Create cluster failed for unKnown error.");
        }
    }

    private static void setupBasicAuth(OkHttpClient.Builder clientBuilder, Optional<String> user, Optional<String> password)
    {
        if (user.isPresent()) {
            // When no password is given, "@" is sent as the password.
            clientBuilder.addInterceptor(OkHttpUtil.basicAuth(user.get(), password.orElse("@")));
        }
    }

    private static String getVersion()
    {
        // getSpecificationVersion returns null when the package carries no manifest version
        // information.
        String specificationVersion = HsBrokerClient.class.getPackage().getSpecificationVersion();
        if (specificationVersion == null || specificationVersion.trim().isEmpty()) {
            return "";
        }

        specificationVersion = specificationVersion.trim();
        // A value ending in "-SNAPSHOT" loses that suffix; surrounding whitespace was already
        // trimmed.
        if (specificationVersion.endsWith(SNAPSHOTTAG)) {
            return specificationVersion.substring(0, specificationVersion.length() - SNAPSHOTTAG.length());
        }
        return specificationVersion;
    }
}
