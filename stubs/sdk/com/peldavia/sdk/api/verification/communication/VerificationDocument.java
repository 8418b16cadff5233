/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.verification.communication;

import java.util.Arrays;

public class VerificationDocument {
    private int id;
    private String name;
    private String path;
    private String fileName;
    private String workflowId;
    private int pages;

    public VerificationDocument(int id, String name, String path, String fileName, String workflowId, int pages) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.fileName = fileName;
        this.workflowId = workflowId;
        this.pages = pages;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getPath() { return path; }
    public String getFileName() { return fileName; }
    public String getWorkflowId() { return workflowId; }
    public int getPages() { return pages; }

    private Object[] content() {
        return new Object[] {id, name, path, fileName, workflowId, pages};
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VerificationDocument && Arrays.equals(content(), ((VerificationDocument) other).content());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(content());
    }
}
