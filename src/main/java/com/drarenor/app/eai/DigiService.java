/*
 * Describes the target service for the digi-service header. Product and name are fixed at
 * construction, and the other fields are set through the builder. Gson keeps the field names as
 * written, so tenant and site appear as tenant_id and site_id, and unset fields are left out.
 */
package com.drarenor.app.eai;

import com.google.gson.Gson;

public class DigiService {

    private String prod;
    private String name;
    private String srvver;
    private String ip;
    private String id;
    private String uid;
    private String tenant_id;
    private String site_id;

    public DigiService(String prod, String name) {
        this.prod = prod;
        this.name = name;
    }

    public String getProd() {
        return prod;
    }

    public String getName() {
        return name;
    }

    public String getSrvver() {
        return srvver;
    }

    public void setSrvver(String srvver) {
        this.srvver = srvver;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTenantId() {
        return tenant_id;
    }

    public void setTenantId(String tenantId) {
        this.tenant_id = tenantId;
    }

    public String getSiteId() {
        return site_id;
    }

    public void setSiteId(String siteId) {
        this.site_id = siteId;
    }

    /**
     * This output also feeds the digi-key hash, so renaming or adding fields changes the key.
     */
    public String toJSON() {
        return new Gson().toJson(this);
    }
}
