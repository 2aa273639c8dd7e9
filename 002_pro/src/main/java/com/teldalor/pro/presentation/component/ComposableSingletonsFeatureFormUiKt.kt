package com.teldalor.pro.presentation.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import strings.AppStrings

internal object ComposableSingletonsFeatureFormUiKt {
  /**
   * The description comes from AppStrings.ui_return, so screen readers announce the back arrow.
   */
  val lambda_156454247: @Composable () -> Unit = {
    val returnIcon = Icons.AutoMirrored.Filled.ArrowBack
    val returnDescription = AppStrings.ui_return
    Icon(returnIcon, returnDescription)
  }

  /**
   * Empty slot content: renders nothing.
   */
  val lambda_1073114625: @Composable () -> Unit = { }
}
