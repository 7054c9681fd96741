/*
 * Immutable description of one design element. It holds string ids for itself, a product and a
 * hero, plus an integer centre point and size, display texts, foreground and background image
 * vcns, a color string, a display idiom and metadata. The constructor takes fourteen arguments in
 * field order and assigns each once. The getters and public final fields return them unchanged,
 * and toString renders all fourteen.
 */
package com.branotor.VisualCommerceCPP;

public final class DataInspirationDesignElement {
    public final String mId;
    public final String mProductId;
    public final String mHeroId;
    /**
     * The four ints are stored without a sign or range check, so a negative or zero width or
     * height passes through unchanged.
     */
    public final int mCenterX;
    public final int mCenterY;
    public final int mWidth;
    public final int mHeight;
    public final String mName;
    public final String mDescr;
    public final String mImageVcnFg;
    public final String mImageVcnBg;
    public final String mColor;
    public final String mDisplayIdiom;
    public final String mMetadata;

    /**
     * Ten of the fourteen parameters are Strings. Swapping two neighbours such as imageVcnFg and
     * imageVcnBg therefore still compiles and stores each value in the other field.
     */
    public DataInspirationDesignElement(String id, String productId, String heroId, int centerX, int centerY, int width, int height, String name, String descr, String imageVcnFg, String imageVcnBg, String color, String displayIdiom, String metadata) {
        this.mId = id;
        this.mProductId = productId;
        this.mHeroId = heroId;
        this.mCenterX = centerX;
        this.mCenterY = centerY;
        this.mWidth = width;
        this.mHeight = height;
        this.mName = name;
        this.mDescr = descr;
        this.mImageVcnFg = imageVcnFg;
        this.mImageVcnBg = imageVcnBg;
        this.mColor = color;
        this.mDisplayIdiom = displayIdiom;
        this.mMetadata = metadata;
    }

    public int getCenterX() {
        return this.mCenterX;
    }

    public int getCenterY() {
        return this.mCenterY;
    }

    public String getColor() {
        return this.mColor;
    }

    public String getDescr() {
        return this.mDescr;
    }

    public String getDisplayIdiom() {
        return this.mDisplayIdiom;
    }

    public int getHeight() {
        return this.mHeight;
    }

    public String getHeroId() {
        return this.mHeroId;
    }

    public String getId() {
        return this.mId;
    }

    public String getImageVcnBg() {
        return this.mImageVcnBg;
    }

    public String getImageVcnFg() {
        return this.mImageVcnFg;
    }

    public String getMetadata() {
        return this.mMetadata;
    }

    public String getName() {
        return this.mName;
    }

    public String getProductId() {
        return this.mProductId;
    }

    public int getWidth() {
        return this.mWidth;
    }

    /**
     * Emits the fields in declaration order inside DataInspirationDesignElement{...}. Null strings
     * appear as null, for example ...,mColor=null,...
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataInspirationDesignElement{mId=");
        sb.append(this.mId);
        sb.append(",mProductId=");
        sb.append(this.mProductId);
        sb.append(",mHeroId=");
        sb.append(this.mHeroId);
        sb.append(",mCenterX=");
        sb.append(this.mCenterX);
        sb.append(",mCenterY=");
        sb.append(this.mCenterY);
        sb.append(",mWidth=");
        sb.append(this.mWidth);
        sb.append(",mHeight=");
        sb.append(this.mHeight);
        sb.append(",mName=");
        sb.append(this.mName);
        sb.append(",mDescr=");
        sb.append(this.mDescr);
        sb.append(",mImageVcnFg=");
        sb.append(this.mImageVcnFg);
        sb.append(",mImageVcnBg=");
        sb.append(this.mImageVcnBg);
        sb.append(",mColor=");
        sb.append(this.mColor);
        sb.append(",mDisplayIdiom=");
        sb.append(this.mDisplayIdiom);
        sb.append(",mMetadata=");
        sb.append(this.mMetadata);
        sb.append("}");
        return sb.toString();
    }
}
