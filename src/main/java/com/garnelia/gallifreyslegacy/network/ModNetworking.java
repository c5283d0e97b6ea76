/*
 * Registers the mod's payloads with NeoForge during RegisterPayloadHandlersEvent. Each call pairs
 * a payload type with its stream codec and a handler. playToClient registrations use handleClient
 * methods for clientbound packets, and playToServer registrations use handleServer methods for
 * serverbound ones. The handler each payload supplies has to match the direction it is registered
 * in.
 */
package com.garnelia.gallifreyslegacy.network;

import com.garnelia.gallifreyslegacy.network.console.ConsoleActionPayload;
import com.garnelia.gallifreyslegacy.network.console.ConsoleOpenPayload;
import com.garnelia.gallifreyslegacy.network.console.ScannerAimPayload;
import com.garnelia.gallifreyslegacy.network.console.ScannerAimStatePayload;
import com.garnelia.gallifreyslegacy.network.console.ScannerPortalAimPayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightActionPayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightInputPayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightStatePayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightTogglePayload;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers every networking payload the mod uses. Clientbound payloads
 * (S→C) install their client handler here; serverbound payloads (C→S) install
 * their server handler here.
 */
public final class ModNetworking {

	private ModNetworking() {
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Every payload below shares this registrar and its version string. If a codec's byte
		// layout changes while this string stays the same, a peer on an older build would accept
		// packets it then decodes wrongly.
		PayloadRegistrar registrar = event.registrar("gallifreys_legacy").versioned("1");

		// Clientbound state and effect payloads: dimension and world state, impact shake, portal
		// particles, local sound, cabin calm, monitor page and chronology sync.
		registrar.playToClient(
				TardisDimensionPayload.TYPE,
				TardisDimensionPayload.STREAM_CODEC,
				TardisDimensionPayload::handleClient);

		registrar.playToClient(
				TardisWorldStatePayload.TYPE,
				TardisWorldStatePayload.STREAM_CODEC,
				TardisWorldStatePayload::handleClient);

		registrar.playToClient(
				TardisImpactShakePayload.TYPE,
				TardisImpactShakePayload.STREAM_CODEC,
				TardisImpactShakePayload::handleClient);

		registrar.playToClient(
				PortalViewParticlePayload.TYPE,
				PortalViewParticlePayload.STREAM_CODEC,
				PortalViewParticlePayload::handleClient);

		registrar.playToClient(
				LocalSoundPayload.TYPE,
				LocalSoundPayload.STREAM_CODEC,
				LocalSoundPayload::handleClient);

		registrar.playToClient(
				CabinCalmPayload.TYPE,
				CabinCalmPayload.STREAM_CODEC,
				CabinCalmPayload::handleClient);

		registrar.playToClient(
				MonitorPagePayload.TYPE,
				MonitorPagePayload.STREAM_CODEC,
				MonitorPagePayload::handleClient);

		registrar.playToClient(
				ChronologySyncPayload.TYPE,
				ChronologySyncPayload.STREAM_CODEC,
				ChronologySyncPayload::handleClient);

		// Console traffic is split by direction: opening the console screen is clientbound, while
		// the actions a player takes there are serverbound.
		registrar.playToClient(
				ConsoleOpenPayload.TYPE,
				ConsoleOpenPayload.STREAM_CODEC,
				ConsoleOpenPayload::handleClient);

		registrar.playToServer(
				ConsoleActionPayload.TYPE,
				ConsoleActionPayload.STREAM_CODEC,
				ConsoleActionPayload::handleServer);

		// Scanner aiming goes to the server as plain or portal aim requests, and the server
		// answers with the clientbound aim state registered after them.
		registrar.playToServer(
				ScannerAimPayload.TYPE,
				ScannerAimPayload.STREAM_CODEC,
				ScannerAimPayload::handleServer);
		registrar.playToServer(
				ScannerPortalAimPayload.TYPE,
				ScannerPortalAimPayload.STREAM_CODEC,
				ScannerPortalAimPayload::handleServer);
		registrar.playToClient(
				ScannerAimStatePayload.TYPE,
				ScannerAimStatePayload.STREAM_CODEC,
				ScannerAimStatePayload::handleClient);
		// Real-world flight sends toggle, input and action to the server, and the resulting flight
		// state comes back through the single clientbound payload.
		registrar.playToServer(
				RealWorldFlightTogglePayload.TYPE,
				RealWorldFlightTogglePayload.STREAM_CODEC,
				RealWorldFlightTogglePayload::handleServer);
		registrar.playToServer(
				RealWorldFlightInputPayload.TYPE,
				RealWorldFlightInputPayload.STREAM_CODEC,
				RealWorldFlightInputPayload::handleServer);
		registrar.playToServer(
				RealWorldFlightActionPayload.TYPE,
				RealWorldFlightActionPayload.STREAM_CODEC,
				RealWorldFlightActionPayload::handleServer);
		registrar.playToClient(
				RealWorldFlightStatePayload.TYPE,
				RealWorldFlightStatePayload.STREAM_CODEC,
				RealWorldFlightStatePayload::handleClient);

		// Remaining serverbound requests: portal entity, keyring selection and crosshair door,
		// each handled only on the server.
		registrar.playToServer(
				PortalEntityPayload.TYPE,
				PortalEntityPayload.STREAM_CODEC,
				PortalEntityPayload::handleServer);

		registrar.playToServer(
				KeyringSelectPayload.TYPE,
				KeyringSelectPayload.STREAM_CODEC,
				KeyringSelectPayload::handleServer);

		registrar.playToServer(
				CrosshairDoorPayload.TYPE,
				CrosshairDoorPayload.STREAM_CODEC,
				CrosshairDoorPayload::handleServer);
	}
}
