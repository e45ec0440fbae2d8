package com.belnenex.sensormonitor;

import com.zalletia.belnenex.tvremote.AppListProtocol;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class PacketRulesTest {

	@Test
	public void sensorPacketDecodesWithInclusiveIndices() {
		byte[] payload = ByteBuffer.allocate(20).putFloat(1.5f).putFloat(-2.25f).putFloat(9.81f)
				.putInt(3).putInt(-7).array();
		byte[] datagram = ByteBuffer.allocate(28).putInt(0x101).putInt(20).put(payload).array();
		SensorDataPacket pkt = new SensorDataPacket(new ReceivedPacket(datagram, 28));
		assertArrayEquals(payload, pkt.encode());
		assertEquals(-7, ByteConverter.toInt(payload, 16, 19));
	}

	@Test
	public void appListLengthWaitsForHeaderAndValidityNeedsWholePacket() {
		byte[] pkg = "tv.app".getBytes(), name = "App".getBytes();
		int length = 12 + 4 + 4 + pkg.length + 4 + name.length + 4;
		byte[] packet = ByteBuffer.allocate(length).put("APPS".getBytes()).putInt(length).putInt(1)
				.putInt(0).putInt(pkg.length).put(pkg).putInt(name.length).put(name).putInt(0).array();

		assertEquals(Integer.MAX_VALUE, AppListProtocol.getPacketLength(Arrays.copyOf(packet, 7), 0));
		assertFalse(AppListProtocol.isValid(Arrays.copyOf(packet, length - 1)));
		byte[] wrong = packet.clone();
		wrong[0] = 'X';
		assertFalse(AppListProtocol.isValid(wrong));
	}
}
