/*
 * Converts verification variables into fixed rows for the server variable list; a null input gives
 * an empty list instead of failing.
 */
package com.peldavia.fragments.data;

import com.peldavia.sdk.api.verification.communication.VerificationVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * The server variables of the selected verification document.
 */
public class VariableServerContent {

    /**
     * The variables as their fields show them. An empty value counts as none, so that the field
     * shows the default value.
     */
    public static List<ServerVariable> items(List<VerificationVariable> variables) {
        List<ServerVariable> items = new ArrayList<ServerVariable>();
        if (variables != null) {
            for (VerificationVariable variable : variables) {
                // Example: a value of "" becomes null, while "0" and " " are kept as they are; a
                // null value also stays null, since the check compares from the literal side.
                items.add(new ServerVariable(variable.getKey(), variable.getName(),
                        "".equals(variable.getValue()) ? null : variable.getValue(), variable.getDefaultValue()));
            }
        }
        return items;
    }

    public static class ServerVariable {
        public final String key;
        public final String name;
        public final String value;
        /**
         * The default value is kept even when a value is present, so the row always has both to
         * choose from.
         */
        public final String defvalue;

        public ServerVariable(String key, String name, String value, String defvalue) {
            this.key = key;
            this.name = name;
            this.value = value;
            this.defvalue = defvalue;
        }
    }
}
