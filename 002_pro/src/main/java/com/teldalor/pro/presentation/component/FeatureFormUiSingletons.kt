/*
 * Shared composable lambdas for form screens: a back-arrow icon labelled with the app's return
 * string, and an empty content slot.
 */
package com.teldalor.pro.presentation.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import strings.AppStrings

internal object FeatureFormUiSingletons {
  /**
   * A property with an initializer, so each read returns the same lambda instance.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, AppStrings.ui_return)
  }

  val emptyContent: @Composable () -> Unit = { }
}
