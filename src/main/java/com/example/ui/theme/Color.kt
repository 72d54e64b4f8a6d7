/*
 * Fixed ARGB colors that make up the dark and light palettes the app theme builds its color
 * schemes from.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Palet warna khusus
val CryptoDarkBg = Color(0xFF0B0E14)
val CryptoSurfaceDark = Color(0xFF131722)
val CryptoGreen = Color(0xFF00E676)
val CryptoCyan = Color(0xFF00B0FF)

val CryptoLightBg = Color(0xFFF5F7FB)
val CryptoSurfaceLight = Color(0xFFFFFFFF)
val CryptoPrimaryLight = Color(0xFF0D6EFD)
