/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.clients.communication;

public class WorkflowSettings {
    private final int id;
    private final String name;
    private final QuestionSettings[] questions;

    public WorkflowSettings(int id, String name, QuestionSettings[] questions) {
        this.id = id;
        this.name = name;
        this.questions = questions;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public QuestionSettings[] getQuestionsJson() { return questions; }
}
