/*
 * Converts verification variables into fixed rows for the user variable list; a null input
 * produces an empty list.
 */
package com.peldavia.fragments.data;

import com.peldavia.sdk.api.verification.communication.VerificationVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * The user variables of the selected verification document.
 */
public class VariableUserContent {

    /**
     * The variables as their fields show them. An empty value counts as none, so that the field
     * shows the default value.
     */
    public static List<UserVariable> items(List<VerificationVariable> variables) {
        List<UserVariable> items = new ArrayList<UserVariable>();
        if (variables != null) {
            for (VerificationVariable variable : variables) {
                // Only an exactly empty value turns into null; for example " " or "0" is kept, and
                // a null value passes through as null.
                items.add(new UserVariable(variable.getKey(), variable.getName(),
                        "".equals(variable.getValue()) ? null : variable.getValue(), variable.getDefaultValue()));
            }
        }
        return items;
    }

    public static class UserVariable {
        public final String key;
        public final String name;
        public final String value;
        /**
         * The default value is kept alongside any value, so a row holds both whichever it ends up
         * showing.
         */
        public final String defvalue;

        public UserVariable(String key, String name, String value, String defvalue) {
            this.key = key;
            this.name = name;
            this.value = value;
            this.defvalue = defvalue;
        }
    }
}
