/*
 * Collects request settings step by step and produces a DWEAI. The defaults are sync type and raw
 * protocol. The constructors create the host description, which reads configuration and records
 * the time, and the service description, and the chained setters fill in optional fields. build
 * hands over the host and service objects and the header maps themselves, so changing them after
 * build also changes that DWEAI.
 */
package com.drarenor.app.eai;

import com.drarenor.app.service.DWServiceContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class DWEAIBuilder {

    private DigiType digiType = DigiType.sync;

    private DigiProtocol digiProtocol = DigiProtocol.raw;

    private DigiHost digiHost;
    private DigiService digiService;
    private Map<String, Object> parameter;

    private Map<String, String> customHeader;
    private Map<String, String> customCallbackHeader;

    private String digiDatakey;

    private String callback;

    public DWEAIBuilder(String prod,
                        String name,
                        Map<String, Object> parameter){

        this.digiHost = new DigiHost();
        this.digiService = new DigiService(prod, name);
        this.parameter = parameter;
        this.customHeader = new HashMap<>();
        this.customCallbackHeader = new HashMap<>();

    }

    /**
     * Works like the three-argument constructor, and also sets the site id and a tenant id taken
     * from tenantId in the context profile. A null profile or a missing key gives an empty tenant
     * id.
     */
    public DWEAIBuilder(String site_id,
                        String prod,
                        String name,
                        Map<String, Object> parameter){

        this.digiHost = new DigiHost();
        this.digiService = new DigiService(prod, name);
        this.parameter = parameter;
        this.customHeader = new HashMap<>();
        this.customCallbackHeader = new HashMap<>();
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        Optional<Map<String, Object>> profileOptional = profile == null ?
                Optional.empty() : Optional.of(profile);

        // String.valueOf turns a non-string tenantId into text, so the number 42 becomes "42".
        String tenant_id = String.valueOf(profileOptional.orElse(new HashMap<>()).getOrDefault("tenantId", ""));

        this.digiService.setTenantId(tenant_id);
        this.digiService.setSiteId(site_id);
    }

    public DWEAIBuilder sync(){
        this.digiType = DigiType.sync;
        return this;
    }

    /**
     * The callback is later sent as digi-callback-callback, and ftp requests need this mode to
     * pass execute.
     */
    public DWEAIBuilder async(String callback){
        this.digiType = DigiType.async;
        this.callback = callback;
        return this;
    }

    public DWEAIBuilder setDigiProtocol(DigiProtocol digiProtocol) {
        this.digiProtocol = digiProtocol;
        return this;
    }

    public DWEAIBuilder setDigiHostLang(DigiHost.lang lang){
        this.digiHost.setLang(lang);
        return this;
    }

    public DWEAIBuilder setDigiHostAcct(String acct){
        this.digiHost.setAcct(acct);
        return this;
    }

    public DWEAIBuilder setDigiServiceSrvver(String srvver){
        this.digiService.setSrvver(srvver);
        return this;
    }

    public DWEAIBuilder setDigiServiceIp(String ip){
        this.digiService.setIp(ip);
        return this;
    }

    public DWEAIBuilder setDigiServiceId(String id){
        this.digiService.setId(id);
        return this;
    }

    public DWEAIBuilder setDigiServiceUid(String uid){
        this.digiService.setUid(uid);
        return this;
    }

    public DWEAIBuilder setDigiDatakey(String digiDatakey){
        this.digiDatakey = digiDatakey;
        return this;
    }

    public DWEAIBuilder setCustomHeader(Map<String, String> customHeader){
        this.customHeader = customHeader;
        return this;
    }

    public DWEAIBuilder setCustomCallbackHeader(Map<String, String> customCallbackHeader){
        this.customCallbackHeader = customCallbackHeader;
        return this;
    }

    /**
     * May be called more than once, and every DWEAI it returns shares the same DigiHost,
     * DigiService and maps. The host timestamp therefore stays at the builder's creation time.
     */
    public DWEAI build(){
        DWEAI dwEAI = new DWEAI(this.digiType, this.digiProtocol, this.digiHost, this.digiService, this.parameter);

        dwEAI.setDigiDatakey(this.digiDatakey);
        dwEAI.setCallback(this.callback);

        dwEAI.setCustomHeader(this.customHeader);
        dwEAI.setCustomCallbackHeader(this.customCallbackHeader);

        return dwEAI;
    }

}
