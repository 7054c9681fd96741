/*
 * Holds an immutable record of a product id string plus twenty int option ids, set once by the
 * constructor and exposed both as public final fields and through getters. Nothing in this class
 * links these ints to option records; they are plain values with no checks. The class is final,
 * every field is a primitive or a String, and equals and hashCode come from Object, so equality is
 * by reference.
 */
package com.branotor.VisualCommerceCPP;

public final class DataProductFilterSelection {
    public final String mProductId;
    /**
     * Fields are declared in text order (1, 10, 11 … 19, 2, 20, 3 …), not numeric order; this
     * changes nothing at run time but makes it easy to misread which slot sits where.
     */
    public final int mOptionId1;
    public final int mOptionId10;
    public final int mOptionId11;
    public final int mOptionId12;
    public final int mOptionId13;
    public final int mOptionId14;
    public final int mOptionId15;
    public final int mOptionId16;
    public final int mOptionId17;
    public final int mOptionId18;
    public final int mOptionId19;
    public final int mOptionId2;
    public final int mOptionId20;
    public final int mOptionId3;
    public final int mOptionId4;
    public final int mOptionId5;
    public final int mOptionId6;
    public final int mOptionId7;
    public final int mOptionId8;
    public final int mOptionId9;

    /**
     * Takes the twenty ints in numeric order: the first int argument goes to mOptionId1, the tenth
     * to mOptionId10 and the twentieth to mOptionId20, whatever the field order above. All twenty
     * share type int, so swapping two arguments at a call site compiles silently and stores values
     * in the wrong slots.
     */
    public DataProductFilterSelection(String productId, int optionId1, int optionId2, int optionId3, int optionId4, int optionId5, int optionId6, int optionId7, int optionId8, int optionId9, int optionId10, int optionId11, int optionId12, int optionId13, int optionId14, int optionId15, int optionId16, int optionId17, int optionId18, int optionId19, int optionId20) {
        this.mProductId = productId;
        this.mOptionId1 = optionId1;
        this.mOptionId2 = optionId2;
        this.mOptionId3 = optionId3;
        this.mOptionId4 = optionId4;
        this.mOptionId5 = optionId5;
        this.mOptionId6 = optionId6;
        this.mOptionId7 = optionId7;
        this.mOptionId8 = optionId8;
        this.mOptionId9 = optionId9;
        this.mOptionId10 = optionId10;
        this.mOptionId11 = optionId11;
        this.mOptionId12 = optionId12;
        this.mOptionId13 = optionId13;
        this.mOptionId14 = optionId14;
        this.mOptionId15 = optionId15;
        this.mOptionId16 = optionId16;
        this.mOptionId17 = optionId17;
        this.mOptionId18 = optionId18;
        this.mOptionId19 = optionId19;
        this.mOptionId20 = optionId20;
    }

    /**
     * Getters follow the same text order as the fields; each returns its field unchanged, so
     * getOptionId2 and mOptionId2 always agree.
     */
    public int getOptionId1() {
        return this.mOptionId1;
    }

    public int getOptionId10() {
        return this.mOptionId10;
    }

    public int getOptionId11() {
        return this.mOptionId11;
    }

    public int getOptionId12() {
        return this.mOptionId12;
    }

    public int getOptionId13() {
        return this.mOptionId13;
    }

    public int getOptionId14() {
        return this.mOptionId14;
    }

    public int getOptionId15() {
        return this.mOptionId15;
    }

    public int getOptionId16() {
        return this.mOptionId16;
    }

    public int getOptionId17() {
        return this.mOptionId17;
    }

    public int getOptionId18() {
        return this.mOptionId18;
    }

    public int getOptionId19() {
        return this.mOptionId19;
    }

    public int getOptionId2() {
        return this.mOptionId2;
    }

    public int getOptionId20() {
        return this.mOptionId20;
    }

    public int getOptionId3() {
        return this.mOptionId3;
    }

    public int getOptionId4() {
        return this.mOptionId4;
    }

    public int getOptionId5() {
        return this.mOptionId5;
    }

    public int getOptionId6() {
        return this.mOptionId6;
    }

    public int getOptionId7() {
        return this.mOptionId7;
    }

    public int getOptionId8() {
        return this.mOptionId8;
    }

    public int getOptionId9() {
        return this.mOptionId9;
    }

    public String getProductId() {
        return this.mProductId;
    }

    /**
     * Prints the product id first and then slots 1 through 20 in numeric order, unlike the field
     * and getter order; a null product id prints as null.
     */
    public String toString() {
        return "DataProductFilterSelection{mProductId=" + this.mProductId + ",mOptionId1=" + this.mOptionId1 + ",mOptionId2=" + this.mOptionId2 + ",mOptionId3=" + this.mOptionId3 + ",mOptionId4=" + this.mOptionId4 + ",mOptionId5=" + this.mOptionId5 + ",mOptionId6=" + this.mOptionId6 + ",mOptionId7=" + this.mOptionId7 + ",mOptionId8=" + this.mOptionId8 + ",mOptionId9=" + this.mOptionId9 + ",mOptionId10=" + this.mOptionId10 + ",mOptionId11=" + this.mOptionId11 + ",mOptionId12=" + this.mOptionId12 + ",mOptionId13=" + this.mOptionId13 + ",mOptionId14=" + this.mOptionId14 + ",mOptionId15=" + this.mOptionId15 + ",mOptionId16=" + this.mOptionId16 + ",mOptionId17=" + this.mOptionId17 + ",mOptionId18=" + this.mOptionId18 + ",mOptionId19=" + this.mOptionId19 + ",mOptionId20=" + this.mOptionId20 + "}";
    }
}
