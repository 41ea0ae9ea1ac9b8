package com.lorronia.phonecleaner.services

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Works the system app-details screens that CacheCleanerActivity and PhoneOptimizerActivity open
 * one app at a time. In cache mode it presses "Storage" then "Clear cache"; in force-stop mode
 * "Force stop" then the confirmation "OK". After each app it goes back and sends
 * "PhoneCleaner.forceStop", which makes the screen open the next app.
 */
class PhoneCleanerAccessibilityService : AccessibilityService() {

    companion object {
        private var perAppClean = false
        private var cleanCache = false
        private var forceStop = false
        private var appKill = false

        /** 0: nothing pressed yet on this screen; 1: first button pressed, waiting for the second. */
        private var step = 0

        @JvmStatic
        fun setPerAppCleanEnabled(enabled: Boolean) {
            perAppClean = enabled
            step = 0
        }

        @JvmStatic
        fun setCleanCacheEnabled(enabled: Boolean) {
            cleanCache = enabled
            step = 0
        }

        @JvmStatic
        fun setForceStopEnabled(enabled: Boolean) {
            forceStop = enabled
            step = 0
        }

        @JvmStatic
        fun setForceStopping(enabled: Boolean) = setForceStopEnabled(enabled)

        @JvmStatic
        fun setAppKillEnabled(enabled: Boolean) {
            appKill = enabled
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val root = rootInActiveWindow ?: return
        if (forceStop) {
            if (step == 0) {
                val button = findByText(root, "Force stop") ?: return
                // An app that is already stopped has the button disabled: nothing to do.
                if (!button.isEnabled) return done()
                button.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                step = 1
            } else {
                val ok = findByText(root, "OK") ?: return
                ok.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                done()
            }
        } else if (perAppClean && cleanCache) {
            if (step == 0) {
                val storage = findByText(root, "Storage & cache", "Storage") ?: return
                storage.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                step = 1
            } else {
                val clear = findByText(root, "Clear cache") ?: return
                if (clear.isEnabled) clear.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                done()
            }
        }
    }

    /** The clickable node (the view itself or its nearest clickable parent) whose text is exactly one of texts,
     *  looked for through the whole tree under root, in the order of texts. */
    private fun findByText(root: AccessibilityNodeInfo, vararg texts: String): AccessibilityNodeInfo? {
        for (text in texts) {
            val node = findNode(root, text) ?: continue
            var target: AccessibilityNodeInfo? = node
            while (target != null && !target.isClickable) target = target.parent
            if (target != null) return target
        }
        return null
    }

    private fun findNode(node: AccessibilityNodeInfo, text: String): AccessibilityNodeInfo? {
        if (text.equals(node.text?.toString(), ignoreCase = true)) return node
        for (i in 0 until node.childCount) findNode(node.getChild(i) ?: continue, text)?.let { return it }
        return null
    }

    private fun done() {
        step = 0
        performGlobalAction(GLOBAL_ACTION_BACK)
        sendBroadcast(Intent("PhoneCleaner.forceStop"))
    }

    override fun onInterrupt() {}
}
