/*
 * Picks the Material 3 color scheme for app content and wraps that content in MaterialTheme. On
 * Android 12 and later with dynamicColor true, the scheme comes from the system's wallpaper-based
 * dynamic palette. Otherwise the fixed dark or light scheme built from the custom palette applies,
 * chosen by darkTheme.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = CryptoGreen,
    onPrimary = Color.Black,
    secondary = CryptoCyan,
    background = CryptoDarkBg,
    onBackground = Color.White,
    surface = CryptoSurfaceDark,
    onSurface = Color.White
)

private val LightColorScheme = lightColorScheme(
    primary = CryptoPrimaryLight,
    onPrimary = Color.White,
    secondary = CryptoCyan,
    background = CryptoLightBg,
    onBackground = Color(0xFF111827),
    surface = CryptoSurfaceLight,
    onSurface = Color(0xFF111827)
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // Dynamic color is checked first, so on API 31 and later the fixed schemes apply only when
    // dynamicColor is false. For example, darkTheme true and dynamicColor true on API 33 give
    // dynamicDarkColorScheme, while the same flags on API 30 give DarkColorScheme.
    val colorScheme: ColorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
