package com.gartetec.tools.stacktrace;

import java.util.ArrayList;
import java.util.List;

/**
 * A Smalltalk frame: its message line with the argN and tmpN lines under it.
 */
public class StStackElement extends StackElement {
    private List<MethodVariable> variables = new ArrayList<MethodVariable>();
    private List<MethodArgument> arguments = new ArrayList<MethodArgument>();

    public List<MethodVariable> getVariables() {
        return variables;
    }

    public List<MethodArgument> getArguments() {
        return arguments;
    }
}
