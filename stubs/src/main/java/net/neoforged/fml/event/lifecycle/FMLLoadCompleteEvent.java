// Stand-in for FML's FMLLoadCompleteEvent: a setup phase event posted on the mod bus.
package net.neoforged.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
}
