// Stand-in for Fabric (io.fabric.sdk.android): the base type of the kits Fabric.with is given.
package io.fabric.sdk.android;

public abstract class Kit {
}
