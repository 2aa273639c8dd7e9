/*
 * Fixed Dp spacing scale from 4 to 32 dp, plus 1 dp hairline and 3 dp rail values.
 */
package com.teldalor.pro.presentation.component

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ProCatalogSpacing {
  val hairline: Dp = 1.dp

  val xxs: Dp = 4.dp

  val xs: Dp = 8.dp

  val sm: Dp = 12.dp

  val md: Dp = 16.dp

  val lg: Dp = 24.dp

  val xl: Dp = 32.dp

  val rail: Dp = 3.dp
}
