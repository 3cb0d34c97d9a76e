package com.dorrevik.calling;

import com.google.gson.annotations.SerializedName;

/**
 * One reply object of the company server: a client row of a status list or of a trace search
 * (table names the status list the client sits in), or the outcome of a sign-in step.
 */
public class ApiResponse {
    private String id;
    @SerializedName("company_name")
    private String companyName;
    @SerializedName("contact_person")
    private String contactPerson;
    private String mobile;
    private String table;
    private boolean success;
    private String message;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTable() {
        return table;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
