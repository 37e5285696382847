package com.ixrerel.Shared;

public class ActionRegistry extends HistoryDocument {
    static public BaseAction createAction(final String basename) {
        BaseAction result = null;
        try {
            // Maps "Foo" to the class com.ixrerel.FooAction. Any failure returns null.
            result = (BaseAction) Class.forName("com.ixrerel." + basename + "Action").newInstance();
        } catch (Exception ex) {
        }
        return result;
    }

    static public String saveState(final BaseAction action) {
        final String className = action.getClass().getName();
        // The inverse of createAction: com.ixrerel.FooAction gives "Foo". The class name must
        // follow that pattern.
        return className.substring("com.ixrerel.".length(), className.length() - "Action".length());
    }
}
