/*
 * The text styles the app theme hands to MaterialTheme: Material 3's default type scale.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography

val Typography = Typography()
