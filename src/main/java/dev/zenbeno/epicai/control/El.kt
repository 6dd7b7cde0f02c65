package dev.zenbeno.epicai.control

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

/** One on-screen element with its accessibility node. */
class El(val id: Int, val kind: String, val label: String, val rect: android.graphics.Rect,
              val clickable: Boolean, val editable: Boolean, val scrollable: Boolean,
              val checked: Boolean?, val password: Boolean, val node: AccessibilityNodeInfo)
