/*
 * Stand-in for the EAI gateway, which is not part of this project: a plain local server that
 * answers POST /CROSS/RESTful so the library's calls can run. It checks digi-key, echoes every
 * digi-* request header, adds digi-code and a Base64 digi-message, and returns the request body.
 * Run: java -cp "target/dependency/*" stubs/EaiGateway.java [port]   (default port 18080)
 */
package stubs;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.util.EntityUtils;

public class EaiGateway {

    public static HttpServer start(int port) throws Exception {
        HttpServer server = ServerBootstrap.bootstrap()
                .setLocalAddress(InetAddress.getLoopbackAddress())
                .setListenerPort(port)
                .registerHandler("/CROSS/RESTful", (request, response, context) -> {
                    if(!(request instanceof HttpEntityEnclosingRequest)){
                        response.setStatusCode(405);
                        return;
                    }
                    String key = DigestUtils.md5Hex(value(request.getFirstHeader("digi-host"))
                            + value(request.getFirstHeader("digi-service"))).toUpperCase();
                    boolean matches = key.equals(value(request.getFirstHeader("digi-key")));

                    for(Header header : request.getAllHeaders()){
                        if(header.getName().startsWith("digi-")){
                            response.addHeader(header.getName(), header.getValue());
                        }
                    }
                    response.addHeader("digi-code", matches ? "000" : "401");
                    String message = matches ? "success" : "digi-key does not match";
                    response.addHeader("digi-message",
                            Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8)));

                    String body = EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), StandardCharsets.UTF_8);
                    response.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
                })
                .create();
        server.start();
        return server;
    }

    private static String value(Header header) {
        return header == null ? "" : header.getValue();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = start(port);
        System.out.println("EAI gateway stand-in on http://localhost:" + port + "/CROSS/RESTful");
        server.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
    }
}
