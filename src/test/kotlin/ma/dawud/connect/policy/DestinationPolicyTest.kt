/*
 * Checks DestinationPolicy against one AllowList holding two suffix patterns, one exact host and
 * port 443. It covers which names and ports the policy admits, which address strings count as
 * private, and how pickAddress chooses among resolved addresses. The last test checks how
 * AllowList.fromJson fills defaults and rejects input.
 */
package ma.dawud.connect.policy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DestinationPolicyTest {
    private val policy = DestinationPolicy(AllowList(1, listOf("*.Example.com.", ".shop.example"), listOf("api.other.example"), listOf(443)))

    @Test
    fun namesMatchHostsAndWholeSuffixesOnAllowedPorts() {
        assertTrue(policy.nameAllowed("example.com", 443))
        assertTrue(policy.nameAllowed("A.B.EXAMPLE.COM.", 443))
        assertTrue(policy.nameAllowed("shop.example", 443))
        assertTrue(policy.nameAllowed("api.other.example", 443))
        assertFalse(policy.nameAllowed("badexample.com", 443))
        assertFalse(policy.nameAllowed("www.other.example", 443))
        // A listed name on a port missing from the port list is refused, and so is an empty name.
        assertFalse(policy.nameAllowed("example.com", 80))
        assertFalse(policy.nameAllowed("", 443))
        // A literal address that is not on a list holding only another literal is refused.
        assertFalse(DestinationPolicy(AllowList(1, emptyList(), listOf("93.184.216.34"), listOf(443))).nameAllowed("1.2.3.4", 443))
        // A bracketed IPv6 literal is refused as a name.
        assertFalse(policy.nameAllowed("[::1]", 443))
    }

    @Test
    fun everyPrivateRangeIsRefusedAndPublicIpv4Preferred() {
        listOf("0.1.2.3", "10.0.0.1", "100.64.0.1", "127.0.0.1", "169.254.169.254", "172.16.0.1", "172.31.255.255",
            "192.0.0.8", "192.168.1.1", "198.18.0.1", "198.19.255.255", "224.0.0.1", "255.255.255.255",
            "::", "::1", "fc00::1", "fd12::1", "fe80::1", "ff02::1", "localhost", "not an ip")
            .forEach { assertTrue(it, policy.isPrivateAddress(it)) }
        // Brackets around an IPv6 address are accepted here.
        listOf("8.8.8.8", "172.32.0.1", "198.51.100.2", "100.128.0.1", "2001:db8::1", "[2606:4700::1]")
            .forEach { assertFalse(it, policy.isPrivateAddress(it)) }
        assertEquals("8.8.8.8", policy.pickAddress("example.com", 443, listOf("10.0.0.1", "2606:4700::1", "8.8.8.8")))
        assertEquals("2606:4700::1", policy.pickAddress("example.com", 443, listOf("127.0.0.1", "2606:4700::1")))
        assertNull(policy.pickAddress("example.com", 443, listOf("127.0.0.1")))
        assertNull(policy.pickAddress("evil.example", 443, listOf("8.8.8.8")))
    }

    @Test
    fun allowListParsesWithDefaultsAndNeedsAVersion() {
        // A field absent from the JSON becomes an empty list. A missing version, or text that is
        // not JSON, makes fromJson throw.
        assertEquals(AllowList(2, emptyList(), listOf("h"), listOf(7)), AllowList.fromJson("""{"version":2,"hosts":["h"],"ports":[7]}"""))
        assertTrue(runCatching { AllowList.fromJson("""{"hosts":[]}""") }.isFailure)
        assertTrue(runCatching { AllowList.fromJson("not json") }.isFailure)
    }
}
