// Part of the IDE stand-in: the text a component shows while it is empty.
package com.intellij.util.ui;

public class StatusText {
    private String myText = "Nothing to show";

    public StatusText setText(String text) {
        myText = text;
        return this;
    }

    public String getText() {
        return myText;
    }
}
