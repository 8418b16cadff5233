/*
 * Holds the object id and the share id of one repository download share; only the share id is read
 * back.
 */
package com.peldavia.objects.impl;

/**
 * A download share made on the repository for one object.
 */
public class DownloadFile {

    private int idObject;
    private String idShare;

    public DownloadFile(int idObject, String idShare) {
        this.idObject = idObject;
        this.idShare = idShare;
    }

    public String getIdShare() {
        return idShare;
    }
}
