package com.peldavia.fragments.data;

/**
 * The server variables of the selected verification document.
 */
public class VariableServerContent {

    public static class ServerVariable {
        public final String key;
        public final String name;
        public final String value;
        public final String defvalue;

        public ServerVariable(String key, String name, String value, String defvalue) {
            this.key = key;
            this.name = name;
            this.value = value;
            this.defvalue = defvalue;
        }
    }
}
