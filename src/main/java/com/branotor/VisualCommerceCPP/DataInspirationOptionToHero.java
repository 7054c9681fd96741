/*
 * Immutable pair of a filter option id and a hero id, both Strings, set by the constructor and
 * never changed. Because equals is not overridden, two pairs with the same ids count as distinct
 * objects in collections such as HashSet.
 */
package com.branotor.VisualCommerceCPP;

public final class DataInspirationOptionToHero {
    public final String mFilterOptionId;
    public final String mHeroId;

    public DataInspirationOptionToHero(String filterOptionId, String heroId) {
        this.mFilterOptionId = filterOptionId;
        this.mHeroId = heroId;
    }

    public String getFilterOptionId() {
        return this.mFilterOptionId;
    }

    public String getHeroId() {
        return this.mHeroId;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataInspirationOptionToHero{mFilterOptionId=");
        sb.append(this.mFilterOptionId);
        sb.append(",mHeroId=");
        sb.append(this.mHeroId);
        sb.append("}");
        return sb.toString();
    }
}
