/*
 * Tests the self-update flow against seeded releases, where the installed version is v2.2.3. When
 * the main screen starts, it looks for a newer release and shows an update dialog. Tapping the
 * button downloads and checks the APK, first asks for install-unknown-apps permission if needed,
 * and then launches the installer through a FileProvider URI. Outgoing intents are read from
 * `host.external`, and the last one is taken as the latest action. Other cases cover a release
 * that is not newer, an asset that is not this app's APK, and the rules of
 * UpdateManager.fetchLatest.
 */
package com.norronex.gaspass

import android.app.Dialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {

    /**
     * Finds the most recent open dialog that holds the update button, or null if there is none.
     */
    private fun updateDialog(): Dialog? = host.dialogs().lastOrNull { it.findViewById<View>(R.id.btnUpdateNow) != null }
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun newerReleaseIsDownloadedVerifiedAndInstalled() {
        release("v2.3.0", "Rilis 2.3.0: bypass lebih cepat.", "MuuiShortlinks-2.3.0.apk" to newerApk)
        val main = main()
        waitFor("the update dialog") { updateDialog() != null }
        val dialog = updateDialog()!!
        assertEquals(listOf("v2.2.3", "v2.3.0", "Rilis 2.3.0: bypass lebih cepat."),
            listOf(dialog.text(R.id.tvCurrentVersion), dialog.text(R.id.tvLatestVersion), dialog.text(R.id.tvChangelog)))

        dialog.findViewById<View>(R.id.btnUpdateNow).performClick()
        // Right after the tap, the button already shows the downloading label at 0 percent, and
        // the progress bar is visible.
        assertEquals(main.getString(R.string.update_btn_downloading, 0), dialog.text(R.id.btnUpdateNow))
        assertTrue(dialog.findViewById<View>(R.id.updateProgress).visibility == View.VISIBLE)
        // The app may not install packages yet: it sends the user to the settings first.
        waitFor("the install-permission settings") { host.external.any { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES } }
        // The settings intent names this app's own package.
        assertEquals("package:com.muui.shortlinks", host.external.last().dataString)
        assertEquals(main.getString(R.string.update_status_permission), dialog.text(R.id.tvUpdateStatus))

        // Granting the permission and then resuming the host is what lets the flow continue to the
        // installer.
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        host.resume()
        val install = host.external.last()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.muui.shortlinks.fileprovider", install.data!!.authority)
        // The read grant lets the installer open the APK through the FileProvider URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(main.getString(R.string.update_status_installer), dialog.text(R.id.tvUpdateStatus))

        // A second tap finds the downloaded APK and installs it straight away.
        val before = host.external.size
        dialog.findViewById<View>(R.id.btnUpdateNow).performClick()
        host.step()
        // Exactly one new intent is sent, and it points at the same URI as the first install.
        assertEquals(before + 1, host.external.size)
        assertEquals(install.data, host.external.last().data)
    }

    @Test
    fun releaseThatIsNotNewerShowsNoDialog() {
        // The tag equals the installed version, so no dialog may appear within 3 seconds.
        release("v2.2.3", "Rilis yang sedang terpasang.", "MuuiShortlinks-2.2.3.apk" to newerApk)
        main()
        assertFalse(host.until(3_000) { updateDialog() != null })
    }

    @Test
    fun assetThatIsNotThisAppFailsVerification() {
        // The asset's bytes are not an APK, so verification fails with a readable message and the
        // button offers a retry.
        release("v2.4.0", "Rilis 2.4.0.", "MuuiShortlinks-2.4.0.apk" to "bukan apk".toByteArray())
        main()
        waitFor("the update dialog") { updateDialog() != null }
        val dialog = updateDialog()!!
        dialog.findViewById<View>(R.id.btnUpdateNow).performClick()
        waitFor("the failure") { dialog.text(R.id.tvUpdateStatus) == "File pembaruan bukan APK MuuiShortlinks." }
        assertEquals(host.app.getString(R.string.update_btn_retry), dialog.text(R.id.btnUpdateNow))
    }

    @Test
    fun fetchLatestComparesVersionsAsNumbersAndNeedsAnApk() {
        // v2.10.0 has to count as newer than v2.2.3. Compared part by part as numbers, 10 is
        // greater than 2, while comparing text would rank "1" below "2".
        release("v2.10.0", "Catatan 2.10.0", "app.apk" to ByteArray(1234))
        val info = UpdateManager.fetchLatest()!!
        // UpdateInfo holds the tag, the version without its "v", the notes, the asset's download
        // URL built from the tag and file name, and the asset size of 1234 bytes.
        assertEquals(UpdateInfo("v2.10.0", "2.10.0", "Catatan 2.10.0",
            "https://github.com/example-owner/example-repo/releases/download/v2.10.0/app.apk", 1234), info)
        clearReleases()
        release("v2.2.3", "sama", "app.apk" to ByteArray(1))
        // A release equal to the installed version yields null, not an error.
        assertNull(UpdateManager.fetchLatest())
        release("v3.0.0", "tanpa apk", "notes.txt" to ByteArray(1))
        // A newer release with no .apk asset throws UpdateException.
        thrown<UpdateException> { UpdateManager.fetchLatest() }
        clearReleases()
        // Having no releases at all throws, unlike the "not newer" case, which returns null.
        thrown<UpdateException> { UpdateManager.fetchLatest() }
    }
}
