package com.branotor.VisualCommerceCPP;

/** Immutable material assignment category (MAC) of an assembly step: its name. */
public final class DataMac {
    public final String mName;

    public DataMac(String name) {
        this.mName = name;
    }

    public String getName() {
        return this.mName;
    }
}
