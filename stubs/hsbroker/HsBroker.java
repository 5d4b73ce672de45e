// A stand-in for the broker service, which can't be had here. java HsBroker.java PORT USER:PASSWORD:TENANT...
// serves HTTPS with -Djavax.net.ssl.keyStore=FILE -Djavax.net.ssl.keyStorePassword=PASSWORD

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.SSLContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class HsBroker
{
    private static final Pattern JSON_TENANT = Pattern.compile("\"tenant\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern QUERY_TENANT = Pattern.compile("(?:^|&)tenant=([^&]*)");
    private static final Map<String, String> USER_TENANTS = new HashMap<>();
    private static final Map<String, String> COORDINATORS = new HashMap<>();

    public static void main(String[] args)
            throws Exception
    {
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].lastIndexOf(':');
            USER_TENANTS.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]));
        HttpServer server = System.getProperty("javax.net.ssl.keyStore", "").isEmpty() ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
        if (server instanceof HttpsServer) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        }
        server.createContext("/v1/hsbroker/computer_cluster/", HsBroker::handle);
        server.start();
        System.out.println("listening on port " + server.getAddress().getPort());
    }

    private static synchronized void handle(HttpExchange exchange)
            throws IOException
    {
        Headers headers = exchange.getRequestHeaders();
        System.out.println(exchange.getRequestURI() + " version=" + headers.getFirst("version") + " request-source=" + headers.getFirst("request-source"));
        boolean create = exchange.getRequestURI().getPath().endsWith("/create");
        int status;
        String body = "";
        try {
            String authorization = headers.getFirst("Authorization");
            String userTenant = authorization == null ? null : USER_TENANTS.get(new String(Base64.getDecoder().decode(authorization.replace("Basic ", "")), UTF_8));
            Matcher matcher = create ? JSON_TENANT.matcher(new String(exchange.getRequestBody().readAllBytes(), UTF_8)) : QUERY_TENANT.matcher("" + exchange.getRequestURI().getRawQuery());
            String tenant = !matcher.find() ? userTenant : create ? matcher.group(1).replaceAll("\\\\(.)", "$1") : URLDecoder.decode(matcher.group(1), "UTF-8");
            status = userTenant == null ? 401 : tenant.equals(userTenant) ? 200 : 403;
            if (status == 200 && create) {
                COORDINATORS.putIfAbsent(tenant, "127.0.0.1:" + (8090 + COORDINATORS.size()));
            }
            String coordinator = COORDINATORS.get(tenant);
            body = status != 200 ? "" : coordinator == null ? "{\"state\":\"NOT_CREATED\",\"coordinators\":[]}" : "{\"state\":\"RUNNING\",\"coordinators\":[\"" + coordinator + "\"]}";
        }
        catch (RuntimeException e) {
            status = 500;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, 0);
        exchange.getResponseBody().write(body.getBytes(UTF_8));
        exchange.close();
    }
}
