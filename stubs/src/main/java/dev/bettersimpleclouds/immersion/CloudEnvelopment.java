// Stand-in for Better Simple Clouds' CloudEnvelopment: a mixin target of this mod, no members used.
package dev.bettersimpleclouds.immersion;

public class CloudEnvelopment {
}
