package net.irisshaders.iris.gl.state;

/**
 * Tells a uniform that its value may have changed, by calling the listener it was given.
 */
public interface ValueUpdateNotifier {
	void setListener(Runnable listener);
}
