/*
 * Text element record; toString adds " : TextData" to the inherited output.
 */
package com.cyrevel.apollo.printer.template.bean;

public class TextData extends VariableData {
    @Override
    public String toString() {
        return super.toString() + " : TextData";
    }
}
