package com.drarenor.app.service;

import java.util.Map;

/**
 * Per-thread context of the calling service; the service binds its token and profile here.
 */
public class DWServiceContext {

    /**
     * Each thread gets its own instance on first use; values stay until overwritten, so pooled
     * threads carry them into later work.
     */
    private static final ThreadLocal<DWServiceContext> CONTEXT = ThreadLocal.withInitial(DWServiceContext::new);

    private String token;

    private Map<String, Object> profile;

    public static DWServiceContext getContext() {
        return CONTEXT.get();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Map<String, Object> getProfile() {
        return profile;
    }

    public void setProfile(Map<String, Object> profile) {
        this.profile = profile;
    }
}
