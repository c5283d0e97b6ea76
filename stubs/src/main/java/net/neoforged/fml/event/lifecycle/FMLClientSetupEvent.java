// Stand-in for FML's FMLClientSetupEvent: a setup phase event posted on the mod bus.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
