package com.evtefen.cord

import com.evtefen.cord.push.PushManager
import java.lang.reflect.Modifier
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric keeps a sandbox's static state from one test to the next; each test here starts
 * as a fresh process would, with the app's singletons and session caches empty.
 */
class FreshProcessPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        listOf(
            TokenManager::class.java, ActivityManager::class.java, PrivacyPolicyManager::class.java,
            FusionAuthManager::class.java, SoundManager::class.java, PushManager::class.java,
            DetectionSettings::class.java, AliAuthManager::class.java
        ).forEach { type ->
            for (field in type.declaredFields) {
                if (!Modifier.isStatic(field.modifiers)) continue
                field.isAccessible = true
                val value = field.get(null)
                when {
                    !Modifier.isFinal(field.modifiers) ->
                        field.set(null, if (field.type.isPrimitive) java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(field.type, 1), 0) else null)
                    value is MutableCollection<*> -> runCatching { value.clear() } // fixed-size lists stay
                }
            }
        }
    }
}
