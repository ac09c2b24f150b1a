/*
 * Chainable barrier builder: declare reads and writes of objects with an access kind, name the
 * next stage, then run it.
 */
package net.irisshaders.iris.backend;

public interface SyncCommand {
    enum Stage {
        GRAPHICS,
        COMPUTE,
        TRANSFER
    }

    enum Access {
        SHADER,
        UNIFORM,
        VERTEX,
        INDEX,
        INDIRECT,
        COLOR_ATTACHMENT,
        DEPTH_ATTACHMENT,
        TRANSFER
    }

    /**
     * Access defaults to SHADER for both read and write.
     */
    default SyncCommand read(Object object) {
        return read(object, Access.SHADER);
    }

    SyncCommand read(Object object, Access access);

    default SyncCommand write(Object object) {
        return write(object, Access.SHADER);
    }

    SyncCommand write(Object object, Access access);

    SyncCommand nextIs(Stage stage);

    void run();
}
