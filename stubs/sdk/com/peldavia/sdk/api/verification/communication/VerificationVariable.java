/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.verification.communication;

public class VerificationVariable {
    private String key;
    private String name;
    private String value;
    private String defaultValue;
    private boolean user;

    public VerificationVariable(String key, String name, String value, String defaultValue, boolean user) {
        this.key = key;
        this.name = name;
        this.value = value;
        this.defaultValue = defaultValue;
        this.user = user;
    }

    public String getKey() { return key; }
    public String getName() { return name; }
    public String getValue() { return value; }
    public String getDefaultValue() { return defaultValue; }
    public boolean getUser() { return user; }
    public void setValue(String value) { this.value = value; }
}
