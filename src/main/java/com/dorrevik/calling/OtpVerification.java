/*
 * Holds a mobile number, an OTP and a subdomain, all set once in the constructor. There are no
 * setters, so the values stay fixed for the object's lifetime.
 */
package com.dorrevik.calling;

public class OtpVerification {
    private String mobile;
    private String otp;
    private String subdomain;

    public OtpVerification(String mobile, String otp, String subdomain) {
        this.mobile = mobile;
        this.otp = otp;
        this.subdomain = subdomain;
    }

    // Getters
    public String getMobile() {
        return mobile;
    }

    public String getOtp() {
        return otp;
    }

    public String getSubdomain() {
        return subdomain;
    }
}
