package app.camera.sony

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SonyModeControllerTest {
    @Test
    fun interruptConfirmsOnlyItsOwnSessionsPendingSwitch() = runBlocking {
        val controller = SonyModeController()
        controller.resetSession(7)
        val pending = controller.requestTransition(UsbMode.MTP, false)

        assertFalse(controller.confirmInterrupt(UsbMode.MTP, 6))
        assertFalse(pending.isCompleted)
        controller.confirmInterrupt(UsbMode.MTP, 7)

        assertEquals(ConfirmedEvent(UsbMode.MTP), pending.await())
    }

    @Test
    fun resetEndsAPendingSwitchAndTimeoutReportsTheLastConfirmedMode() = runBlocking {
        val controller = SonyModeController()
        val first = controller.requestTransition(UsbMode.MTP, false)
        controller.resetSession(2)
        assertEquals(ModeResetEvent, first.await())

        val second = controller.requestTransition(UsbMode.MTP, false)
        val timedOut = controller.beginTransition(UsbMode.MTP)
        assertEquals(TimedOutEvent(UsbMode.MTP, UsbMode.PTP), timedOut)
        assertEquals(timedOut, second.await())
    }
}
