package com.drarenor.app.eai;

import com.drarenor.app.service.DWServiceContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.bootstrap.HttpServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.EaiGateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DWEAITest {

    /**
     * One server is shared by every test in the class; it is started before the first test and
     * stopped after the last.
     */
    private static HttpServer gateway;

    @BeforeAll
    static void startGateway() throws Exception {
        gateway = EaiGateway.start(18080);
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    @BeforeEach
    void clearContext() {
        DWServiceContext.getContext().setToken(null);
        DWServiceContext.getContext().setProfile(null);
    }

    /**
     * Pairs up alternating arguments, so parameter("a", 1, "b", "x") gives {a=1, b=x}. Every key
     * must be a String and the argument count must be even, or the cast or the index i + 1 throws.
     */
    private static Map<String, Object> parameter(Object... keysAndValues) {
        Map<String, Object> parameter = new HashMap<>();
        for(int i = 0; i < keysAndValues.length; i += 2){
            parameter.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return parameter;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> headers(Map<String, Object> result) {
        return (Map<String, Object>) result.get("headers");
    }

    /**
     * The body is parsed from its JSON text into a map, so assertions compare values rather than
     * exact formatting.
     */
    private static Map<String, Object> body(Map<String, Object> result) {
        return new JSONObject((String) result.get("messageBody")).toMap();
    }

    /**
     * digi-service is itself a JSON object; it is parsed to read the tenant_id and site_id the
     * library put into it.
     */
    private static Map<String, Object> service(Map<String, Object> result) {
        return new JSONObject((String) headers(result).get("digi-service")).toMap();
    }

    @Test
    void syncRawCallIsAcceptedAndWrapsParameter() throws Exception {
        // Sets neither async nor a protocol, so the assertions below treat sync and raw as the
        // defaults. The body is expected to be {"std_data": {"parameter": {a=1, b=x}}}.
        Map<String, Object> result = new DWEAIBuilder("prod", "svc.get", parameter("a", 1, "b", "x")).build().execute();

        Map<String, Object> headers = headers(result);
        assertEquals("sync", headers.get("digi-type"));
        assertEquals("raw", headers.get("digi-protocol"));
        assertEquals("000", headers.get("digi-code"));
        assertEquals("success", headers.get("digi-message"));
        assertEquals(Collections.singletonMap("std_data", Collections.singletonMap("parameter", parameter("a", 1, "b", "x"))),
                body(result));
        // A caller's JVM must still exit once its own threads end.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof DWEAI.IdleConnectionMonitorThread).findFirst().get().isDaemon());
    }

    @Test
    void siteBuilderSendsTokenTenantAndSite() throws Exception {
        Map<String, Object> profile = parameter("tenantId", "T1");
        DWServiceContext.getContext().setToken("tok");
        DWServiceContext.getContext().setProfile(profile);

        // The four-argument form takes the site first; it travels as site_id inside digi-service,
        // and the tenant comes from the profile's tenantId.
        Map<String, Object> result = new DWEAIBuilder("S1", "prod", "svc.get", parameter()).build().execute();
        assertEquals("tok", headers(result).get("digi-token"));
        Map<String, Object> service = service(result);
        assertEquals("T1", service.get("tenant_id"));
        assertEquals("S1", service.get("site_id"));
        assertEquals("000", headers(result).get("digi-code"));

        // Clears the context directly to repeat the call with no token or profile. No digi-token
        // header is then expected, and tenant_id is expected to be an empty string rather than
        // absent.
        clearContext();
        result = new DWEAIBuilder("S1", "prod", "svc.get", parameter()).build().execute();
        assertFalse(headers(result).containsKey("digi-token"));
        assertEquals("", service(result).get("tenant_id"));
    }

    @Test
    void asyncCallSendsCallbackDatakeyAndCustomHeaders() throws Exception {
        Map<String, String> custom = new HashMap<>();
        custom.put("foo", "1");
        custom.put("digi-bar", "2");

        Map<String, Object> result = new DWEAIBuilder("prod", "svc.get", parameter())
                .async("http://callback")
                .setDigiDatakey("dk")
                .setCustomHeader(custom)
                .setCustomCallbackHeader(Collections.singletonMap("x", "3"))
                .build().execute();

        Map<String, Object> headers = headers(result);
        assertEquals("async", headers.get("digi-type"));
        assertEquals("http://callback", headers.get("digi-callback-callback"));
        // No token is bound in this test, and the callback token header is expected to be an empty
        // string, not missing.
        assertEquals("", headers.get("digi-callback-token"));
        assertEquals("dk", headers.get("digi-datakey"));
        // A custom header without the prefix gets "digi-" added ("foo" becomes digi-foo).
        // "digi-bar" is expected unchanged rather than doubled, and callback header "x" becomes
        // digi-callback-x.
        assertEquals("1", headers.get("digi-foo"));
        assertEquals("2", headers.get("digi-bar"));
        assertEquals("3", headers.get("digi-callback-x"));
        assertEquals("000", headers.get("digi-code"));
    }

    @Test
    void serialSendsParameterUnwrappedAndNeedsZipData() throws Exception {
        Map<String, Object> parameter = parameter("zip_data", "UEsDBA==", "file_name", "a.zip");
        Map<String, Object> result = new DWEAIBuilder("prod", "svc.put", parameter)
                .setDigiProtocol(DigiProtocol.serial).build().execute();
        assertEquals("serial", headers(result).get("digi-protocol"));
        // With serial, the body is the parameter map itself, not wrapped in std_data.
        assertEquals(parameter, body(result));

        DWEAI missingZipData = new DWEAIBuilder("prod", "svc.put", parameter("file_name", "a.zip"))
                .setDigiProtocol(DigiProtocol.serial).build();
        // build() accepts the missing zip_data; the check happens only when execute() runs.
        assertThrows(IllegalStateException.class, missingZipData::execute);
    }

    @Test
    void ftpIsAsyncOnlyAndNeedsZipPath() throws Exception {
        Map<String, Object> parameter = parameter("zip_path", "/in/a.zip", "file_name", "a.zip");

        DWEAI sync = new DWEAIBuilder("prod", "svc.put", parameter).setDigiProtocol(DigiProtocol.ftp).build();
        // ftp without async() fails at execute, even though zip_path is present.
        assertThrows(IllegalStateException.class, sync::execute);

        DWEAI missingZipPath = new DWEAIBuilder("prod", "svc.put", parameter("file_name", "a.zip"))
                .async("cb").setDigiProtocol(DigiProtocol.ftp).build();
        // With async set, ftp still requires zip_path in the parameter.
        assertThrows(IllegalStateException.class, missingZipPath::execute);

        Map<String, Object> result = new DWEAIBuilder("prod", "svc.put", parameter)
                .async("cb").setDigiProtocol(DigiProtocol.ftp).build().execute();
        assertEquals("ftp", headers(result).get("digi-protocol"));
        // Like serial, ftp sends the parameter unwrapped.
        assertEquals(parameter, body(result));
    }
}
