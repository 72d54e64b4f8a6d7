/*
 * Composes MyApplicationTheme in a bare activity and captures MaterialTheme.colorScheme from
 * inside its content. This shows which scheme a pair of flags selects.
 */
package com.example

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import com.example.ui.theme.CryptoDarkBg
import com.example.ui.theme.CryptoGreen
import com.example.ui.theme.CryptoLightBg
import com.example.ui.theme.CryptoPrimaryLight
import com.example.ui.theme.MyApplicationTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    private fun schemeOf(darkTheme: Boolean, dynamicColor: Boolean): ColorScheme {
        // Set inside the content lambda, so the return depends on setContent having composed
        // before it returns; otherwise reading it throws.
        lateinit var scheme: ColorScheme
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MyApplicationTheme(darkTheme, dynamicColor) { scheme = MaterialTheme.colorScheme }
        }
        return scheme
    }

    @Test
    fun picksFixedPaletteWithoutDynamicColorAndDynamicSchemeOnSdk35() {
        val dark = schemeOf(darkTheme = true, dynamicColor = false)
        assertEquals(CryptoGreen, dark.primary)
        assertEquals(CryptoDarkBg, dark.background)
        val light = schemeOf(darkTheme = false, dynamicColor = false)
        assertEquals(CryptoPrimaryLight, light.primary)
        assertEquals(CryptoLightBg, light.background)
        // With dynamicColor true, the primary must differ from the fixed green, showing that the
        // dynamic branch was chosen on the test's SDK.
        assertNotEquals(CryptoGreen, schemeOf(darkTheme = true, dynamicColor = true).primary)
    }
}
