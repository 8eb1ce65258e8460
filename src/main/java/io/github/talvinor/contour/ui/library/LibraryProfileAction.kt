package io.github.talvinor.contour.ui.library
