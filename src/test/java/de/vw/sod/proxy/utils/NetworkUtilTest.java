package de.vw.sod.proxy.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The choice of the address that the proxy binds.
 */
class NetworkUtilTest {

	@Test
	void malformedVciAddressBindsAllAddresses() {
		assertTrue(NetworkUtil.getLocalIPAddressOfVciSubnet("127.0.2").isAnyLocalAddress());
	}
}
