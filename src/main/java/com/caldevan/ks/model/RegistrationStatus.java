package com.caldevan.ks.model;

/**
 * A SIP registration result sent to MainActivity's handler (message what 5): the summary text,
 * the SIP status code and the action of the intent that started the service.
 */
public class RegistrationStatus {

    private String message;
    private String code;
    private String action;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
