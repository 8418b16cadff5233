/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.clients.communication;

public class QuestionSettings {
    private final int id;
    private final String label;
    private final String defaultValue;
    private final boolean pickList;
    private String answer;

    public QuestionSettings(int id, String label, String defaultValue, boolean pickList) {
        this.id = id;
        this.label = label;
        this.defaultValue = defaultValue;
        this.pickList = pickList;
    }

    public int getId() { return id; }
    public String getLabel() { return label; }
    public String getDefaultValue() { return defaultValue; }
    public boolean getPickList() { return pickList; }
    public String getAnswer() { return answer; }
    public void setAnswer(String answer) { this.answer = answer; }
}
