/*
 * Holds a bundle's id, title and price. There are no setters, so the values come only from the
 * object as read.
 */
package cn.sydatro.domain;

import java.io.Serializable;

/**
 * A bundle offered beside a course's own packages; an order lists it under "package".
 */
public class Packages implements Serializable {

    private String id;
    private String title;
    private double price;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public double getPrice() {
        return price;
    }
}
