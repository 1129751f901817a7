// Stand-in for the Fabric SDK's Kit (io.fabric.sdk.android, not on Maven Central): the base of the
// services that Fabric.with() takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
