/*
 * Carries one product row of an order form as private String fields with getters and setters.
 * Being Serializable lets an ArrayList of these pass through Intent extras, as long as every field
 * stays serializable.
 */
package com.melremex.simpolo.product;

import java.io.Serializable;

/** A product of an order form; Serializable, since the chosen list goes to the preview in an Intent. */
public class ProductModel implements Serializable {

    /**
     * collection, design_name and category_size are what the preview prints for each ordered row.
     * Keeping every field a String keeps the class serializable without extra work.
     */
    private String id, order_form, icon_name, collection, category_size, design_name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrder_form() {
        return order_form;
    }

    public void setOrder_form(String order_form) {
        this.order_form = order_form;
    }

    public void setIcon_name(String icon_name) {
        this.icon_name = icon_name;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public String getCategory_size() {
        return category_size;
    }

    public void setCategory_size(String category_size) {
        this.category_size = category_size;
    }

    public String getDesign_name() {
        return design_name;
    }

    public void setDesign_name(String design_name) {
        this.design_name = design_name;
    }
}
