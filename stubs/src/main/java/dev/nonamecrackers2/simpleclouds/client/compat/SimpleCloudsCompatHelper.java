// Stand-in for Simple Clouds' SimpleCloudsCompatHelper: a mixin target of this mod, no members used.
package dev.nonamecrackers2.simpleclouds.client.compat;

public class SimpleCloudsCompatHelper {
}
