/*
 * A fixed name and password for a server user. The email is never set here, so it always reads as
 * the empty string.
 */
package com.peldavia.objects.impl;

/**
 * A user of the server: name, password and email.
 */
public class User {

    private String name;
    private String password;
    private String email = "";

    public User(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }
}
