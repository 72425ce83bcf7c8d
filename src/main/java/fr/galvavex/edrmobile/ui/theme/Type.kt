package fr.galvavex.edrmobile.ui.theme

import androidx.compose.material3.Typography

/** Material 3's default type scale in the system font. */
val galvavexTypography = Typography()
