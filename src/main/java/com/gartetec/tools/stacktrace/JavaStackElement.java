package com.gartetec.tools.stacktrace;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a Java stack, as they stand between two lines of '+'.
 */
public class JavaStackElement extends StackElement {
    private List<String> trace = new ArrayList<String>();

    public List<String> getTrace() {
        return trace;
    }
}
