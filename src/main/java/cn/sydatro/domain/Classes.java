/*
 * Describes one purchasable package of a course: title, attribution group, price, validity, hours,
 * package kind and upgrade data. Instances come either from reflective JSON reading or from parse,
 * which copies each key by hand with org.json's opt defaults, so missing keys give empty values
 * instead of errors. Course groups its packages by attribution and keeps one checked package per
 * group.
 */
package cn.sydatro.domain;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A course package (班型) as the shop lists it: the entries of a course's "coursetype" array
 * (read with Gson) or of an upgrade price list (read with {@link #parse(JSONObject)}).
 */
public class Classes implements Serializable {

    private String title;
    private String attribution;
    private double price;
    /** validity in days */
    private String youxiaoqi;
    private String module;
    /** study hours */
    private String xueshi;
    /** 4 is the exercise package */
    private int coursetype;
    private String restudytimes;
    private String refunds;
    /** number of predicted exam questions */
    private String yati;
    private String typeid;
    private String updatetitle;
    /** The course this package belongs to. Transient: the course holds its packages, and Gson writes courses. */
    private transient Course parent;

    /**
     * Reads one upgrade-list entry. Missing text keys become "" and a missing coursetype becomes
     * 0. The parent is not set here, so callers must call setParent themselves.
     */
    public static Classes parse(JSONObject json) {
        Classes classes = new Classes();
        classes.title = json.optString("title");
        classes.attribution = json.optString("attribution");
        // Numeric text such as "199.00" is converted to 199.0; a missing or unreadable value gives
        // 0.
        classes.price = json.optDouble("price", 0);
        classes.youxiaoqi = json.optString("youxiaoqi");
        classes.module = json.optString("module");
        classes.xueshi = json.optString("xueshi");
        classes.coursetype = json.optInt("coursetype");
        classes.restudytimes = json.optString("restudytimes");
        classes.refunds = json.optString("refunds");
        classes.yati = json.optString("yati");
        classes.typeid = json.optString("typeid");
        classes.updatetitle = json.optString("updatetitle");
        return classes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getYouxiaoqi() {
        return youxiaoqi;
    }

    public void setYouxiaoqi(String youxiaoqi) {
        this.youxiaoqi = youxiaoqi;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getXueshi() {
        return xueshi;
    }

    public void setXueshi(String xueshi) {
        this.xueshi = xueshi;
    }

    public int getCoursetype() {
        return coursetype;
    }

    public void setCoursetype(int coursetype) {
        this.coursetype = coursetype;
    }

    public String getRestudytimes() {
        return restudytimes;
    }

    public void setRestudytimes(String restudytimes) {
        this.restudytimes = restudytimes;
    }

    public String getRefunds() {
        return refunds;
    }

    public void setRefunds(String refunds) {
        this.refunds = refunds;
    }

    public String getYati() {
        return yati;
    }

    public String getTypeid() {
        return typeid;
    }

    public String getUpdatetitle() {
        return updatetitle;
    }

    /**
     * Only links back to the owning course. The field is transient, so serialization drops the
     * link and it must be set again afterwards.
     */
    public void setParent(Course parent) {
        this.parent = parent;
    }
}
