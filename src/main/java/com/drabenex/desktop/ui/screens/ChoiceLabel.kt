package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenex.desktop.ui.textDim

/** Text label used inside a [Choices] option card. */
@Composable
private fun ColumnScope.ChoiceLabel(selected: Boolean, label: String) = Text(
    label,
    Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
    color = if (selected) Color.White else textDim,
    fontSize = 14.sp,
)
