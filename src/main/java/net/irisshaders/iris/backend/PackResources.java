/*
 * Pack resources with a per-frame hook and no-checked-exception close.
 */
package net.irisshaders.iris.backend;

public interface PackResources extends AutoCloseable {
    void beginFrame();

    @Override
    void close();
}
