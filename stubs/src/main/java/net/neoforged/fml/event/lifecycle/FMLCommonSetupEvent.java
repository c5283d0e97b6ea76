// Stand-in for FML's FMLCommonSetupEvent: a setup phase event posted on the mod bus.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
