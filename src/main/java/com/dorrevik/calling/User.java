/*
 * Holds a name, a mobile number and a subdomain, set once by the constructor and read only through
 * getters.
 */
package com.dorrevik.calling;

public class User {
   private String name;
    private String mobile;
    private String subdomain;

    public User(String name, String mobile, String subdomain) {
        this.name = name;
        this.mobile = mobile;
        this.subdomain = subdomain;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getSubdomain() {
        return subdomain;
    }
}
