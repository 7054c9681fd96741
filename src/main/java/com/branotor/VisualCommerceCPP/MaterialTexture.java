/*
 * Wraps a single Texture, one for each texture asset that BinaryReader reads for a material.
 */
package com.branotor.VisualCommerceCPP;

/** One texture of a material. */
public final class MaterialTexture {
    private final Texture texture;

    MaterialTexture(Texture texture) {
        this.texture = texture;
    }

    public Texture getTexture() {
        return texture;
    }
}
