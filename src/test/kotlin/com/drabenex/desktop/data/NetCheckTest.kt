package com.drabenex.desktop.data

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NetCheckTest {

    @Test
    fun `online while the services answer, offline once their port is closed`() {
        val s = ServicesStandIn()
        Store.services = s.base
        assertTrue(NetCheck.online())
        s.close()
        assertFalse(NetCheck.online(500))
    }
}
