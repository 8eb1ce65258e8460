package io.github.talvinor.contour.ui.sheets
