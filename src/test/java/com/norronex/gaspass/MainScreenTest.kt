/*
 * Robolectric tests that drive the app's screens through the shared `host` from AppTest, mostly by
 * advancing its clock with `step` and reading visible views and dialogs. The launch test walks
 * from the splash to MainActivity and then splits on `active`: one branch expects the blocked
 * state, the other the welcome dialog and a notification-permission request. The remaining tests
 * check tab switching, the persisted theme choice and its colours, and the edges of AccessWindow.
 */
package com.norronex.gaspass

import android.Manifest
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDateTime

class MainScreenTest : AppTest() {

    @Test
    fun launcherShowsSplashThenMainScreenWithWelcome() {
        val splash = host.launch()
        assertTrue(splash is SplashActivity)
        assertShowsText("Lewati")
        // The splash's fallback takes over when nobody taps Skip.
        host.step(advanceMs = 13_000)
        // The cast fails unless the splash has already handed off to MainActivity within the 13
        // seconds stepped above.
        val main = host.top() as MainActivity
        assertEquals("MuuiShortlinks", main.text(R.id.tvTitle))
        assertTrue(main.shown(R.id.paneSkip))
        assertFalse(main.shown(R.id.paneDl))
        val texts = host.visibleTexts()
        Providers.all.forEach { p -> assertTrue(p.name, texts.contains(p.name)) }
        // When `active` is false, the screen must show the blocked state and never the ready text,
        // and the test ends here without looking for the welcome dialog.
        if (!active) {
            assertBlocked()
            assertFalse(texts.contains("Siap, gas!"))
            return
        }
        assertShowsText("Halo, selamat datang!")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnWelcomeDone).performClick()
        host.step()
        assertFalse(host.visibleTexts().contains("Halo, selamat datang!"))
        // Closing the welcome dialog is expected to lead to a POST_NOTIFICATIONS request, which is
        // read back from the activity's shadow.
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test
    fun tabsSwitchPanes() {
        val main = main()
        main.click(R.id.tabDl)
        assertTrue(main.shown(R.id.paneDl))
        assertFalse(main.shown(R.id.paneSkip))
        main.click(R.id.tabSkip)
        assertTrue(main.shown(R.id.paneSkip))
        assertFalse(main.shown(R.id.paneDl))
    }

    @Test
    fun themePickerSavesChoiceAndRecolours() {
        val main = main()
        main.click(R.id.btnTheme)
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Index 1 picks the second entry. The colour checks below compare against ThemeManager's
        // palette for that choice, not against fixed values.
        shadowOf(picker.listView).performItemClick(1)
        host.step()
        assertEquals(1, ThemeManager.selected(main))
        val blue = ThemeManager.palette(main)
        assertEquals(blue.accent, main.view<MaterialButton>(R.id.btnBypass).backgroundTintList!!.defaultColor)
        val pane = main.view<ScrollView>(R.id.paneSkip).background as GradientDrawable
        // The skip pane's gradient must run from the palette's top colour to its base colour, in
        // that order.
        assertEquals(listOf(blue.bgTop, blue.bg), pane.colors!!.toList())
        // A new screen reads the saved theme.
        assertEquals(1, ThemeManager.selected(main().applicationContext))
    }

    @Test
    fun accessWindowOpensOnTheStartAndClosesOnTheEnd() {
        // The minute before the start is NOT_STARTED and the start minute is ACTIVE. The last
        // minute of the final day is still ACTIVE and the following midnight is EXPIRED, so the
        // start is inclusive and the end is exclusive.
        assertEquals(AccessWindow.State.NOT_STARTED, AccessWindow.currentState(LocalDateTime.of(2026, 12, 10, 23, 59)))
        assertEquals(AccessWindow.State.ACTIVE, AccessWindow.currentState(LocalDateTime.of(2026, 12, 11, 0, 0)))
        assertEquals(AccessWindow.State.ACTIVE, AccessWindow.currentState(LocalDateTime.of(2026, 12, 24, 23, 59)))
        assertEquals(AccessWindow.State.EXPIRED, AccessWindow.currentState(LocalDateTime.of(2026, 12, 25, 0, 0)))
    }
}
