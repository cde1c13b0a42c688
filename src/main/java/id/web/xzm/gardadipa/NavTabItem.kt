/*
 * Immutable value that pairs a navigation route with its tab label and vector icon.
 */
package id.web.xzm.gardadipa

import androidx.compose.ui.graphics.vector.ImageVector

data class NavTabItem(
  val route: String,
  val label: String,
  val icon: ImageVector
)
