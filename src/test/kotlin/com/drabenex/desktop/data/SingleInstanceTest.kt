package com.drabenex.desktop.data

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SingleInstanceTest {

    @Test
    fun `a second start signals the first and is told to exit`() {
        val shown = CountDownLatch(1)
        SingleInstance.onActivate = { shown.countDown() }
        assertTrue(SingleInstance.acquire(), "the first start holds the port")
        assertFalse(SingleInstance.acquire(), "a second start exits")
        assertTrue(shown.await(5, TimeUnit.SECONDS), "the first one is asked to show its window")
    }
}
