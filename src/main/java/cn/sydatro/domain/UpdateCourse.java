/*
 * Read-only holder of one course and its added-hours package. There are no setters, so the fields
 * are filled only by reflection, such as a JSON reader, and are read back through the getters. The
 * price and the course type stay as text.
 */
package cn.sydatro.domain;

import java.io.Serializable;

/**
 * A course of the user that can be given more study hours (增加学时).
 */
public class UpdateCourse implements Serializable {

    private int courseid;
    private String coursename;
    /** the title of the added-hours package */
    private String updatetitle;
    private String coursetype;
    private String price;

    public int getCourseid() {
        return courseid;
    }

    public String getCoursename() {
        return coursename;
    }

    public String getUpdatetitle() {
        return updatetitle;
    }

    public String getCoursetype() {
        return coursetype;
    }

    public String getPrice() {
        return price;
    }
}
