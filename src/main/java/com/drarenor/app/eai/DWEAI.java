/*
 * Sends one request to the integration endpoint, using a single pooled HTTP client that every
 * instance shares. The caller supplies type, protocol, host, service and parameter map, usually
 * through the builder. execute checks the preconditions for the chosen protocol. getHttpPost
 * combines that state with the context token and the custom headers to build a JSON POST.
 * executeHttpRequest sends it and reduces the reply to a map of digi- headers and body text. The
 * optional setters must run before execute, because their values are read only while the request
 * is built.
 */
package com.drarenor.app.eai;

import com.drarenor.app.eai.util.MD5;
import com.drarenor.app.module.utils.DWResourceUtils;
import com.drarenor.app.service.DWServiceContext;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONObject;

public class DWEAI{

    /**
     * Declared as the request Content-Type, and every body below is encoded as UTF-8 JSON to
     * match.
     */
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * Created once in the static block and reused by every instance and thread, so all requests
     * draw from one connection pool.
     */
    private static CloseableHttpClient httpClient;

    static{

        // The limit of 500 applies both to the whole pool and to each route, so a single endpoint
        // may use every connection.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();

        // 最大连接数
        connectionManager.setMaxTotal(500);
        // 每个路由的最大连接数
        connectionManager.setDefaultMaxPerRoute(500);

        httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .build();

        // Started once per class load and never stopped here, so expired and idle pooled
        // connections are reaped in the background; as a daemon it does not keep the JVM alive.
        IdleConnectionMonitorThread monitor = new IdleConnectionMonitorThread(connectionManager);
        monitor.setDaemon(true);
        monitor.start();

    }

    private DigiType digiType;

    private DigiProtocol digiProtocol;

    private DigiHost digiHost;

    private DigiService digiService;

    /**
     * For serial this map must hold zip_data and file_name, and for ftp zip_path and file_name.
     * For raw it is wrapped under std_data.parameter.
     */
    private Map<String, Object> parameter;


    /**
     * Sent as digi-datakey only when it is not blank.
     */
    private String digiDatakey;

    /**
     * Sent as digi-callback-callback, and only for async requests.
     */
    private String callback;

    /**
     * These start as empty maps so the header loops in getHttpPost have something to iterate even
     * when no setter is called.
     */
    private Map<String, String> customHeader;
    private Map<String, String> customCallbackHeader;

    public DWEAI(DigiType digiType,
                 DigiProtocol digiProtocol,
                 DigiHost digiHost,
                 DigiService digiService,
                 Map<String, Object> parameter) {

        this.digiType = digiType;
        this.digiProtocol = digiProtocol;
        this.digiHost = digiHost;
        this.digiService = digiService;
        this.parameter = parameter;
        this.customHeader = new HashMap<>();
        this.customCallbackHeader = new HashMap<>();
    }

    /**
     * Rejects invalid protocol, type and parameter combinations before any network work, then
     * builds and sends the POST. Exceptions from loading properties or from the HTTP call reach
     * the caller.
     */
    public Map<String, Object> execute() throws Exception {

        // The ftp protocol is accepted only together with async, so a sync ftp call fails here.
        if(digiProtocol.equals(DigiProtocol.ftp) && !digiType.equals(DigiType.async)){
            throw new IllegalStateException("DigiProtocol = ftp, DigiType must be async!!");
        }

        if(digiProtocol.equals(DigiProtocol.serial)){
            if(!parameter.containsKey("zip_data")){
                throw new IllegalStateException("parameter must contain key - zip_data");
            }

            if(!parameter.containsKey("file_name")){
                throw new IllegalStateException("parameter must contain key - file_name");
            }
        }

        if(digiProtocol.equals(DigiProtocol.ftp)){
            if(!parameter.containsKey("zip_path")){
                throw new IllegalStateException("parameter must contain key - zip_path");
            }

            if(!parameter.containsKey("file_name")){
                throw new IllegalStateException("parameter must contain key - file_name");
            }
        }

        HttpPost httpPost = getHttpPost();

        return executeHttpRequest(httpPost);
    }

    /**
     * Reads eai.url from dw-eai.properties on every call and posts to that base followed by
     * /CROSS/RESTful.
     */
    private HttpPost getHttpPost() throws Exception{

        Properties properties = DWResourceUtils.getProperties("dw-eai.properties");
        String url = properties.getProperty("eai.url");
        HttpPost httpPost = new HttpPost(url + "/CROSS/RESTful");

        httpPost.addHeader("Content-Type", CONTENT_TYPE);
        httpPost.addHeader("digi-type", digiType.value());
        httpPost.addHeader("digi-protocol", digiProtocol.value());

        String digiHostJson = digiHost.toJSON();
        httpPost.addHeader("digi-host", digiHostJson);

        String digiServiceJson = digiService.toJSON();
        httpPost.addHeader("digi-service", digiServiceJson);

        // The token comes from the current service context, and the header is left out when the
        // token is blank.
        String token = DWServiceContext.getContext().getToken();
        if(!StringUtils.isBlank(token)){
            httpPost.addHeader("digi-token", token);
        }

        // digi-key is the uppercase MD5 of the host JSON followed by the service JSON, exactly as
        // sent in the two headers above, so any change to either object's fields changes the key.
        String digiKey = MD5.generate(digiHostJson + digiServiceJson).toUpperCase();
        httpPost.addHeader("digi-key", digiKey);

        if(!StringUtils.isBlank(digiDatakey)){
            httpPost.addHeader("digi-datakey", digiDatakey);
        }

        // Async requests always carry both callback headers, and a blank token is sent as an empty
        // string rather than left out.
        if(DigiType.async.equals(digiType)){
            if(StringUtils.isBlank(token)){
                token = "";
            }


            httpPost.addHeader("digi-callback-token", token);
            httpPost.addHeader("digi-callback-callback", callback);

        }

        // 自定义 Header
        for(Map.Entry<String, String> entry : this.customHeader.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue();

            // A key such as lang is sent as digi-lang, while digi-lang is kept as given. addHeader
            // appends, so a key that matches a header set above adds a second header with that
            // name.
            if(key.startsWith("digi-")){
                httpPost.addHeader(key, value);
                continue;
            }

            httpPost.addHeader("digi-" + key, value);
        }

        // 自定义 Callback Header
        for(Map.Entry<String, String> entry : this.customCallbackHeader.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue();

            // Likewise, token becomes digi-callback-token, and a key that already has the full
            // prefix is used unchanged.
            if(key.startsWith("digi-callback-")){
                httpPost.addHeader(key, value);
                continue;
            }

            httpPost.addHeader("digi-callback-" + key, value);
        }

        // Starts as an empty UTF-8 body, and each DigiProtocol constant replaces it in the switch
        // below.
        StringEntity stringEntity = new StringEntity("", StandardCharsets.UTF_8);

        switch(digiProtocol){
            case raw:
                // raw nests the parameters two levels deep, so {"a":1} is sent as
                // {"std_data":{"parameter":{"a":1}}}.
                JSONObject parameterJo = new JSONObject();
                parameterJo.put("parameter", new JSONObject(this.parameter));

                JSONObject stdDataJo = new JSONObject();
                stdDataJo.put("std_data", parameterJo);

                stringEntity = new StringEntity(stdDataJo.toString(), StandardCharsets.UTF_8);
                break;
            case serial:
                // serial sends the parameter map itself as the top-level JSON object.
                JSONObject serialBody = new JSONObject(this.parameter);
                stringEntity =  new StringEntity(serialBody.toString(), StandardCharsets.UTF_8);
                break;
            case ftp:
                // ftp likewise sends the parameter map unchanged, including zip_path and
                // file_name.
                JSONObject ftpBody = new JSONObject(this.parameter);
                stringEntity =  new StringEntity(ftpBody.toString(), StandardCharsets.UTF_8);
                break;
        }

        httpPost.setEntity(stringEntity);

        return httpPost;
    }

    /**
     * Returns a map with two entries: headers holds the reply's digi- headers, and messageBody
     * holds the body text. The response is closed by try-with-resources once the body has been
     * read.
     */
    private Map<String, Object> executeHttpRequest(HttpPost httpPost) throws Exception{

        JSONObject responseJo = new JSONObject();

        try(CloseableHttpResponse response = httpClient.execute(httpPost)){

            JSONObject headerJo = new JSONObject();
            for(Header header : response.getAllHeaders()){
                // Only header names that start with lowercase digi- are kept. digi-message arrives
                // Base64-encoded and is stored decoded as UTF-8 text.
                if(header.getName().startsWith("digi-")){
                    if("digi-message".equalsIgnoreCase(header.getName())){
                        headerJo.put(header.getName(), new String(Base64.getDecoder().decode(header.getValue()), StandardCharsets.UTF_8));
                        continue;
                    }
                    headerJo.put(header.getName(), header.getValue());
                }
            }
            responseJo.put("headers", headerJo);

            InputStream content = response.getEntity().getContent();
            // A missing content stream yields an empty messageBody instead of an error.
            if(content == null){
                responseJo.put("messageBody", "");
                return responseJo.toMap();
            }

            InputStreamReader inputStreamReader = new InputStreamReader(content, StandardCharsets.UTF_8);
            try(BufferedReader bufferedReader = new BufferedReader(inputStreamReader)){

               StringBuffer stringBuffer = new StringBuffer("");
               String line = "";
               // readLine strips line terminators, so a body spread over several lines comes back
               // joined into one line.
               while((line=bufferedReader.readLine())!=null){
                   stringBuffer.append(line);
               }

               responseJo.put("messageBody", stringBuffer.toString());
            }
        }

        // toMap turns the nested JSONObject into nested Java maps for the caller.
        return responseJo.toMap();
    }

    public void setDigiDatakey(String digiDatakey) {
        this.digiDatakey = digiDatakey;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public void setCustomHeader(Map<String, String> customHeader) {
        this.customHeader = customHeader;
    }

    public void setCustomCallbackHeader(Map<String, String> customCallbackHeader) {
        this.customCallbackHeader = customCallbackHeader;
    }

    /**
     * Every 5 seconds it closes expired pooled connections and those idle for more than 60
     * seconds, until shutdown is called or the thread is interrupted.
     */
    public static class IdleConnectionMonitorThread extends Thread{

        private final HttpClientConnectionManager manager;
        private volatile boolean shutdown;

        public IdleConnectionMonitorThread(HttpClientConnectionManager manager){
            this.manager = manager;
        }

        @Override
        public void run(){
            try {
                while(!shutdown){
                    synchronized (this){
                        // Waiting on this object lets the notifyAll in shutdown end the pause
                        // early, after which the loop checks the flag again.
                        this.wait(5000);
                        this.manager.closeExpiredConnections();
                        this.manager.closeIdleConnections(60, TimeUnit.SECONDS);
                    }
                }
            }catch (InterruptedException ex){
                this.shutdown();
            }
        }

        /**
         * The volatile flag is set before notifying, so the woken loop sees it and exits.
         */
        public void shutdown(){
            this.shutdown = true;
            synchronized (this){
                this.notifyAll();
            }
        }
    }

}
