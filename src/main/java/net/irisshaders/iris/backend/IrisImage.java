/*
 * Backend image handle with type, three dimensions, raw view and image handles, whole-image upload
 * and clearing.
 */
package net.irisshaders.iris.backend;

import java.nio.ByteBuffer;

import net.irisshaders.iris.gl.texture.TextureType;

public interface IrisImage extends AutoCloseable {
    TextureType getType();

    int getWidth();

    int getHeight();

    int getDepth();

    long getView();

    long getImage();

    void upload(ByteBuffer data);

    void clear();

    @Override
    void close();
}
