/*
 * Holds a dealer's id, name, party name, mobile and city in plain setters and getters. toString
 * yields the party name, so any widget that renders items by toString shows that value, or null
 * when it was never set.
 */
package com.melremex.simpolo.product;

/** A dealer the order is placed for; the dealer spinner shows its party name. */
public class DealerModel {

    private String id, name, party_name, mobile, city;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParty_name() {
        return party_name;
    }

    public void setParty_name(String party_name) {
        this.party_name = party_name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public String toString() {
        return party_name;
    }
}
