package org.args;

/** A value that carries a tag, explicitly or in place of its own. */
public class Option extends Message {

    private final boolean explicit;
    private final int tag;
    private final Handler value;

    public Option(boolean explicit, int tag, long key, Handler value) {
        this.explicit = explicit;
        this.tag = tag;
        this.value = value;
    }
}
