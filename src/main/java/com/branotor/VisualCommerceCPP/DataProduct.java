/*
 * Carries one product record as 68 values fixed when the object is built: identifiers, names and
 * text, price and rating, six numbered attribute slots, physical dimensions, platform ints,
 * model-space bounds and several flags. A caller passes every value to the single constructor in
 * declaration order. After that, each value can be read either straight from its public final
 * field or through the matching getter, and both return the same thing. Nothing is validated,
 * converted or derived, so whatever the caller supplies, including null strings, is what readers
 * get back, and toString lists every field for logging.
 */
package com.branotor.VisualCommerceCPP;

/**
 * Declared final, so no subclass can add state or override the getters. No equals or hashCode is
 * declared, so equality falls back to object identity: two instances built from identical
 * arguments are not equal and sit as separate keys in a HashMap or HashSet.
 */
public final class DataProduct {

  /**
   * The four identifier strings are kept side by side with no link between them; the class does
   * not check that they are present, distinct or consistent with one another.
   */
  public final String mClientId;
  public final String mProductId;
  public final String mClientProductId;  
  public final String mClientSku; 
  public final String mVirtualProductVcn;
  public final String mName;
  public final String mDescr;
  /**
   * Held as a float, so a price such as 19.99 is stored as the nearest float value and sums over
   * many prices can drift slightly, while toString still prints 19.99 because Float.toString gives
   * the shortest form that maps back to the same float.
   */
  public final float mPrice;
  public final String mProductType;
  /**
   * Plain ints taken as passed; no range is enforced, so negative values are stored unchanged.
   */
  public final int mState;
  public final int mPopularity;
  /**
   * A free-text dimension string kept apart from the mLength, mWidth and mHeight floats; nothing
   * here derives one from the other, so a caller that changes one source must supply the other
   * consistently.
   */
  public final String mDimensions;
  public final String mColor;
  public final boolean mBuyable; 
  public final String mMfrNumber;
  public final String mMfrColor;
  /**
   * Both square-foot values are Strings, not numbers, and are not tied to mPrice here; any
   * arithmetic needs the caller to parse them and handle text that is empty or not numeric.
   */
  public final String mSqFootage;
  public final String mPricePerSqFoot;  
  public final String mBrand;
  public final String mFinish;  
  public final String mUrl;
  public final float mRating;  
  /**
   * Six numbered slots follow, each made of a name, value, action id and metadata string. The
   * count is fixed: a seventh slot needs a new field, constructor parameter, assignment, getter
   * and toString entry, all kept in the same order.
   */
  public final String mDefAttrName1;
  public final String mDefAttrValue1;
  public final String mDefActionId1;
  public final String mDefAttrMetadata1;
  public final String mDefAttrName2;
  public final String mDefAttrValue2;
  public final String mDefActionId2;
  public final String mDefAttrMetadata2;
  public final String mDefAttrName3;
  public final String mDefAttrValue3;
  public final String mDefActionId3;
  public final String mDefAttrMetadata3;
  public final String mDefAttrName4;
  public final String mDefAttrValue4;
  public final String mDefActionId4; 
  public final String mDefAttrMetadata4; 
  public final String mDefAttrName5;
  public final String mDefAttrValue5;
  public final String mDefActionId5;
  public final String mDefAttrMetadata5;
  public final String mDefAttrName6;
  public final String mDefAttrValue6;
  public final String mDefActionId6; 
  public final String mDefAttrMetadata6;  
  /**
   * Three floats stored exactly as supplied; no unit conversion or non-negative check happens
   * here.
   */
  public final float mLength;
  public final float mWidth;
  public final float mHeight;
  /**
   * Two ints kept as passed; the class does not interpret their bits or values.
   */
  public final int mApprovedPlatforms;
  public final int mTargetPlatforms;
  /**
   * Center and size triples for X, Y and Z, followed by six signed-axis delta values. All twelve
   * floats are stored independently and the class computes no relation between them, so a change
   * to one is not reflected in the others.
   */
  public final float mRModelSpaceBoundsCenterX;
  public final float mRModelSpaceBoundsCenterY;
  public final float mRModelSpaceBoundsCenterZ;
  public final float mRModelSpaceBoundsSizeX;
  public final float mRModelSpaceBoundsSizeY;
  public final float mRModelSpaceBoundsSizeZ;
  public final float mModelSpaceBoundsDeltaXPositive;
  public final float mModelSpaceBoundsDeltaXNegative;
  public final float mModelSpaceBoundsDeltaYPositive;
  public final float mModelSpaceBoundsDeltaYNegative;
  public final float mModelSpaceBoundsDeltaZPositive;
  public final float mModelSpaceBoundsDeltaZNegative;
  public final String mRMac; 
  public final int mRComposeSurfaceId;
  /**
   * Primitive booleans, so every caller must pass an explicit true or false; unlike the String
   * fields these can never hold null.
   */
  public final boolean mIncludeInBoundsCalc;
  public final boolean mIsArCompatible; 
  public final boolean mIsSearchable;

  /**
   * Parameters are positional and many neighbours share a type, such as pName and pDescr, or
   * pLength, pWidth and pHeight, so swapping two of them compiles and silently stores values in
   * the wrong fields. No argument is checked: any String may be null and any number out of range
   * is kept.
   */
  public DataProduct(String pClientId, String pProductId, String pClientProductId, String pClientSku, 
                     String pVirtualProductVcn, String pName, String pDescr, float pPrice, String pProductType, 
                     int pState, int pPopularity, String pDimensions, String pColor, boolean pBuyable, 
                     String pMfrNumber, String pMfrColor, String pSqFootage, String pPricePerSqFoot,                      
                     String pBrand, String pFinish, String pUrl, float pRating,  
                     String pDefAttrName1, String pDefAttrValue1, String pDefActionId1, String pDefAttrMetadata1,
                     String pDefAttrName2, String pDefAttrValue2, String pDefActionId2, String pDefAttrMetadata2, 
                     String pDefAttrName3, String pDefAttrValue3, String pDefActionId3, String pDefAttrMetadata3,
                     String pDefAttrName4, String pDefAttrValue4, String pDefActionId4, String pDefAttrMetadata4, 
                     String pDefAttrName5, String pDefAttrValue5, String pDefActionId5, String pDefAttrMetadata5,
                     String pDefAttrName6, String pDefAttrValue6, String pDefActionId6, String pDefAttrMetadata6, 
                     float pLength, float pWidth, float pHeight, int pApprovedPlatforms, int pTargetPlatforms,
                     float pRModelSpaceBoundsCenterX, float pRModelSpaceBoundsCenterY, float pRModelSpaceBoundsCenterZ, 
                     float pRModelSpaceBoundsSizeX, float pRModelSpaceBoundsSizeY, float pRModelSpaceBoundsSizeZ, 
                     float pModelSpaceBoundsDeltaXPositive, float pModelSpaceBoundsDeltaXNegative, 
                     float pModelSpaceBoundsDeltaYPositive, float pModelSpaceBoundsDeltaYNegative, 
                     float pModelSpaceBoundsDeltaZPositive, float pModelSpaceBoundsDeltaZNegative, 
                     String pRMac, int pRComposeSurfaceId, boolean pIncludeInBoundsCalc, boolean pIsArCompatible, 
                     boolean pIsSearchable) {

    // Each final field must be assigned exactly once here; the compiler rejects the class if a
    // newly added final field is left unassigned, which keeps this list in step with the
    // declarations.
    mClientId = pClientId;
    mProductId = pProductId;
    mClientProductId = pClientProductId;
    mClientSku = pClientSku;
    mVirtualProductVcn = pVirtualProductVcn;
    mName = pName;
    mDescr = pDescr;
    mPrice = pPrice;
    mProductType = pProductType;
    mState = pState;
    mPopularity = pPopularity;
    mDimensions = pDimensions;
    mColor = pColor;
    mBuyable = pBuyable;
    mMfrNumber = pMfrNumber;
    mMfrColor = pMfrColor;
    mSqFootage = pSqFootage;
    mPricePerSqFoot = pPricePerSqFoot;
    mBrand = pBrand;
    mFinish = pFinish;
    mUrl = pUrl;
    mRating = pRating;  
    mDefAttrName1 = pDefAttrName1;
    mDefAttrValue1 = pDefAttrValue1;
    mDefActionId1 = pDefActionId1;
    mDefAttrMetadata1 = pDefAttrMetadata1;
    mDefAttrName2 = pDefAttrName2;
    mDefAttrValue2 = pDefAttrValue2;
    mDefActionId2 = pDefActionId2;
    mDefAttrMetadata2 = pDefAttrMetadata2;
    mDefAttrName3 = pDefAttrName3;
    mDefAttrValue3 = pDefAttrValue3;
    mDefActionId3 = pDefActionId3;
    mDefAttrMetadata3 = pDefAttrMetadata3;
    mDefAttrName4 = pDefAttrName4;
    mDefAttrValue4 = pDefAttrValue4;
    mDefActionId4 = pDefActionId4;
    mDefAttrMetadata4 = pDefAttrMetadata4;
    mDefAttrName5 = pDefAttrName5;
    mDefAttrValue5 = pDefAttrValue5;
    mDefActionId5 = pDefActionId5;
    mDefAttrMetadata5 = pDefAttrMetadata5;
    mDefAttrName6 = pDefAttrName6;
    mDefAttrValue6 = pDefAttrValue6;
    mDefActionId6 = pDefActionId6;
    mDefAttrMetadata6 = pDefAttrMetadata6;    
    mLength = pLength;
    mWidth = pWidth;
    mHeight = pHeight;
    mApprovedPlatforms = pApprovedPlatforms;
    mTargetPlatforms = pTargetPlatforms;
    mRModelSpaceBoundsCenterX = pRModelSpaceBoundsCenterX;
    mRModelSpaceBoundsCenterY = pRModelSpaceBoundsCenterY;
    mRModelSpaceBoundsCenterZ = pRModelSpaceBoundsCenterZ;    
    mRModelSpaceBoundsSizeX = pRModelSpaceBoundsSizeX;
    mRModelSpaceBoundsSizeY = pRModelSpaceBoundsSizeY;
    mRModelSpaceBoundsSizeZ = pRModelSpaceBoundsSizeZ;
    mModelSpaceBoundsDeltaXPositive = pModelSpaceBoundsDeltaXPositive;
    mModelSpaceBoundsDeltaXNegative = pModelSpaceBoundsDeltaXNegative;
    mModelSpaceBoundsDeltaYPositive = pModelSpaceBoundsDeltaYPositive;
    mModelSpaceBoundsDeltaYNegative = pModelSpaceBoundsDeltaYNegative;
    mModelSpaceBoundsDeltaZPositive = pModelSpaceBoundsDeltaZPositive;
    mModelSpaceBoundsDeltaZNegative = pModelSpaceBoundsDeltaZNegative;
    mRMac = pRMac; 
    mRComposeSurfaceId = pRComposeSurfaceId;
    mIncludeInBoundsCalc = pIncludeInBoundsCalc;
    mIsArCompatible = pIsArCompatible;
    mIsSearchable = pIsSearchable;  
  }

  /**
   * Every getter returns its field directly. Because the fields are public final too, getter and
   * field reads always agree, and neither can change the value after construction.
   */
  public String getClientId() {
    return mClientId;
  }

  public String getProductId() {
    return mProductId;
  }

  public String getClientProductId() {
    return mClientProductId;
  }

  public String getClientSku() {
    return mClientSku;
  }

  public String getVirtualProductVcn() {
    return mVirtualProductVcn;
  }

  public String getName() {
    return mName;
  }

  public String getDescr() {
    return mDescr;
  }

  public float getPrice() {
    return mPrice;
  }

  public String getProductType(){
    return mProductType;
  }

  public int getState() {
    return mState;
  }

  public int getPopularity() {
    return mPopularity;
  }

  public String getDimensions() {
    return mDimensions;
  }

  public String getColor() {
    return mColor;
  }

  public boolean getBuyable() {
    return mBuyable;
  }

  public String getMfrNumber() {
    return mMfrNumber;
  }
  
  public String getMfrColor() {
    return mMfrColor;
  }

  public String getSqFootage() {
    return mSqFootage;
  }

  public String getPricePerSqFoot() {
    return mPricePerSqFoot;
  }

  public String getBrand() {
    return mBrand;
  }

  public String getFinish() {
    return mFinish;
  }

  public String getUrl() {
    return mUrl;
  }

  public float getRating() { return mRating; }  

  /**
   * The attribute slots are exposed as one getter per slot and part, with no indexed accessor, so
   * code that walks all six slots must call each numbered getter in turn and handle slots whose
   * strings are null.
   */
  public String getDefAttrName1() {
    return mDefAttrName1;
  }

  public String getDefAttrValue1() {
    return mDefAttrValue1;
  }

  public String getDefActionId1() {
    return mDefActionId1;
  }

  public String getDefAttrMetadata1() {
    return mDefAttrMetadata1;
  }

  public String getDefAttrName2() {
    return mDefAttrName2;
  }
  
  public String getDefAttrValue2() {
    return mDefAttrValue2;
  }

  public String getDefActionId2() {
    return mDefActionId2;
  }

  public String getDefAttrMetadata2() {
    return mDefAttrMetadata2;
  }

  public String getDefAttrName3() {
    return mDefAttrName3;
  }
  
  public String getDefAttrValue3() {
    return mDefAttrValue3;
  }

  public String getDefActionId3() {
    return mDefActionId3;
  }

  public String getDefAttrMetadata3() {
    return mDefAttrMetadata3;
  }

  public String getDefAttrName4() {
    return mDefAttrName4;
  }
  
  public String getDefAttrValue4() {
    return mDefAttrValue4;
  }

  public String getDefActionId4() {
    return mDefActionId4;
  }

  public String getDefAttrMetadata4() {
    return mDefAttrMetadata4;
  }

  public String getDefAttrName5() {
    return mDefAttrName5;
  }
  
  public String getDefAttrValue5() {
    return mDefAttrValue5;
  }

  public String getDefActionId5() {
    return mDefActionId5;
  }

  public String getDefAttrMetadata5() {
    return mDefAttrMetadata5;
  }

  public String getDefAttrName6() {
    return mDefAttrName6;
  }
  
  public String getDefAttrValue6() {
    return mDefAttrValue6;
  }

  public String getDefActionId6() {
    return mDefActionId6;
  }

  public String getDefAttrMetadata6() {
    return mDefAttrMetadata6;
  }

  public float getLength() {
    return mLength;
  }

  public float getWidth() {
    return mWidth;
  }
  
  public float getHeight() {
    return mHeight;
  }

  public int getApprovedPlatforms() {
    return mApprovedPlatforms;
  }

  public int getTargetPlatforms() {
    return mTargetPlatforms;
  }

  /**
   * The bounds getters return the stored floats unchanged; combining center, size and deltas into
   * a box is left to callers.
   */
  public float getRModelSpaceBoundsCenterX() {
    return mRModelSpaceBoundsCenterX;
  }

  public float getRModelSpaceBoundsCenterY() {
    return mRModelSpaceBoundsCenterY;
  }

  public float getRModelSpaceBoundsCenterZ() {
    return mRModelSpaceBoundsCenterZ;
  }

  public float getRModelSpaceBoundsSizeX() {
    return mRModelSpaceBoundsSizeX;
  }

  public float getRModelSpaceBoundsSizeY() {
    return mRModelSpaceBoundsSizeY;
  }

  public float getRModelSpaceBoundsSizeZ() {
    return mRModelSpaceBoundsSizeZ;
  }

  public float getModelSpaceBoundsDeltaXPositive() {
    return mModelSpaceBoundsDeltaXPositive;
  }

  public float getModelSpaceBoundsDeltaXNegative() {
    return mModelSpaceBoundsDeltaXNegative;
  }

  public float getModelSpaceBoundsDeltaYPositive() {
    return mModelSpaceBoundsDeltaYPositive;
  }

  public float getModelSpaceBoundsDeltaYNegative() {
    return mModelSpaceBoundsDeltaYNegative;
  }

  public float getModelSpaceBoundsDeltaZPositive() {
    return mModelSpaceBoundsDeltaZPositive;
  }

  public float getModelSpaceBoundsDeltaZNegative() {
    return mModelSpaceBoundsDeltaZNegative;
  }

  public String getRMac() {
    return mRMac;
  }

  public int getRComposeSurfaceId() {
    return mRComposeSurfaceId;
  }

  public boolean getIncludeInBoundsCalc() { return mIncludeInBoundsCalc; }

  public boolean getIsArCompatible() { return mIsArCompatible; }  

  public boolean getIsSearchable() { return mIsSearchable; }   

  /**
   * Builds a single line listing every field in declaration order as name=value pairs separated by
   * commas, wrapped in DataProduct{...}.
   */
  @Override
  public String toString() {
    // String concatenation prints null fields as null and does not quote or escape text, so a name
    // containing a comma makes the output ambiguous to split; for example mName Oak, Natural with
    // mPrice 19.99f appears as ,mName=Oak, Natural,mPrice=19.99 in the result.
    return "DataProduct{" + 
      "mClientId=" + mClientId +
      ",mProductId=" + mProductId +
      ",mClientProductId=" + mClientProductId +
      ",mClientSku=" + mClientSku +
      ",mVirtualProductVcn=" + mVirtualProductVcn +
      ",mName=" + mName +
      ",mDescr=" + mDescr +
      ",mPrice=" + mPrice +
      ",mProductType=" + mProductType +
      ",mState=" + mState +
      ",mPopularity=" + mPopularity +
      ",mDimensions=" + mDimensions +
      ",mColor=" + mColor +
      ",mBuyable=" + mBuyable +
      ",mMfrNumber=" + mMfrNumber +
      ",mMfrColor=" + mMfrColor +
      ",mSqFootage=" + mSqFootage +
      ",mPricePerSqFoot=" + mPricePerSqFoot +
      ",mBrand=" + mBrand +
      ",mFinish=" + mFinish +
      ",mUrl=" + mUrl +
      ",mRating=" + mRating +
      ",mDefAttrName1=" + mDefAttrName1 +
      ",mDefAttrValue1=" + mDefAttrValue1 +
      ",mDefActionId1=" + mDefActionId1 +
      ",mDefAttrMetadata1=" + mDefAttrMetadata1 +
      ",mDefAttrName2=" + mDefAttrName2 +
      ",mDefAttrValue2=" + mDefAttrValue2 +
      ",mDefActionId2=" + mDefActionId2 +
      ",mDefAttrMetadata2=" + mDefAttrMetadata2 +
      ",mDefAttrName3=" + mDefAttrName3 +
      ",mDefAttrValue3=" + mDefAttrValue3 +
      ",mDefActionId3=" + mDefActionId3 +
      ",mDefAttrMetadata3=" + mDefAttrMetadata3 +
      ",mDefAttrName4=" + mDefAttrName4 +
      ",mDefAttrValue4=" + mDefAttrValue4 +
      ",mDefActionId4=" + mDefActionId4 + 
      ",mDefAttrMetadata4=" + mDefAttrMetadata4 +
      ",mDefAttrName5=" + mDefAttrName5 +
      ",mDefAttrValue5=" + mDefAttrValue5 +
      ",mDefActionId5=" + mDefActionId5 +
      ",mDefAttrMetadata5=" + mDefAttrMetadata5 +
      ",mDefAttrName6=" + mDefAttrName6 +
      ",mDefAttrValue6=" + mDefAttrValue6 +
      ",mDefActionId6=" + mDefActionId6 +
      ",mDefAttrMetadata6=" + mDefAttrMetadata6 +
      ",mLength=" + mLength +
      ",mWidth=" + mWidth +
      ",mHeight=" + mHeight +      
      ",mApprovedPlatforms=" + mApprovedPlatforms + 
      ",mTargetPlatforms=" + mTargetPlatforms +  
      ",mRModelSpaceBoundsCenterX=" + mRModelSpaceBoundsCenterX +
      ",mRModelSpaceBoundsCenterY=" + mRModelSpaceBoundsCenterY +
      ",mRModelSpaceBoundsCenterZ=" + mRModelSpaceBoundsCenterZ +
      ",mRModelSpaceBoundsSizeX=" + mRModelSpaceBoundsSizeX +
      ",mRModelSpaceBoundsSizeY=" + mRModelSpaceBoundsSizeY +
      ",mRModelSpaceBoundsSizeZ=" + mRModelSpaceBoundsSizeZ +
      ",mModelSpaceBoundsDeltaXPositive=" + mModelSpaceBoundsDeltaXPositive +
      ",mModelSpaceBoundsDeltaXNegative=" + mModelSpaceBoundsDeltaXNegative +
      ",mModelSpaceBoundsDeltaYPositive=" + mModelSpaceBoundsDeltaYPositive +
      ",mModelSpaceBoundsDeltaYNegative=" + mModelSpaceBoundsDeltaYNegative +
      ",mModelSpaceBoundsDeltaZPositive=" + mModelSpaceBoundsDeltaZPositive +
      ",mModelSpaceBoundsDeltaZNegative=" + mModelSpaceBoundsDeltaZNegative +
      ",mRMac=" + mRMac +
      ",mRComposeSurfaceId=" + mRComposeSurfaceId +
      ",mIncludeInBoundsCalc=" + mIncludeInBoundsCalc + 
      ",mIsArCompatible=" + mIsArCompatible +
      ",mIsSearchable=" + mIsSearchable +
      '}';
  }
 
}
