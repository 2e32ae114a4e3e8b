/*
 * Describes the calling host for the digi-host header. Product, version and id come from
 * configuration, while the constructor captures the local IP, the timezone offset and a
 * millisecond timestamp once. toJSON serializes the fields with Gson, and DWEAI uses that text
 * both as a header and as input to the digi-key hash.
 */
package com.drarenor.app.eai;

import com.drarenor.app.module.utils.DWResourceUtils;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;

public class DigiHost {

    private String prod;
    private String ver;
    private String ip;
    private String id;
    private String lang;
    private String timezone;
    private String timestamp;
    private String acct;

    /**
     * Each instance reads dw-eai.properties. A missing property leaves its field null, and Gson
     * leaves null fields out of the JSON by default.
     */
    public DigiHost(){

        Properties properties = DWResourceUtils.getProperties("dw-eai.properties");

        this.prod = properties.getProperty("eai.host.prod");
        this.ver = properties.getProperty("eai.host.ver");
        this.ip = this.getIP();
        this.id = properties.getProperty("eai.host.id");
        this.timezone = getTimezoneOffset();
        // The timestamp is fixed at construction as 17 digits in yyyyMMddHHmmssSSS form, in local
        // time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        this.timestamp = sdf.format(new Date());
    }

    public String getProd() {
        return prod;
    }

    public String getVer() {
        return ver;
    }

    public String getIp() {
        return ip;
    }

    public String getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(lang lang){
        this.lang = lang.value();
    }

    public String getTimezone() {
        return timezone;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getAcct() {
        return acct;
    }

    public void setAcct(String acct) {
        this.acct = acct;
    }

    /**
     * The codes are stored in the lang field as strings through setLang.
     */
    public enum lang{

        zh_TW("zh_TW"),
        zh_CN("zh_CN"),
        en("en"),
        vi("vi");

        private String value;

        lang(String value) {
            this.value = value;
        }

        public String value(){
            return this.value;
        }
    }

    /**
     * Gives whole hours from UTC with a sign, so an offset of 8 hours gives "+8" and minus 5 hours
     * gives "-5". Dividing by 3600000 keeps only the whole hours.
     */
    private String getTimezoneOffset(){
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = GregorianCalendar.getInstance(timeZone);
        int offsetInMillis = timeZone.getOffset(calendar.getTimeInMillis());
        String offset = String.format("%d",Math.abs(offsetInMillis/3600000));
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
        return offset;
    }

    private String getIP(){
        String ip = "0.0.0.0";
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ip;
    }

    public String toJSON() {
        return new Gson().toJson(this);
    }
}
