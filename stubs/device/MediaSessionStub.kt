/*
 * Stand-in for the phone's media session service (system_server), which Robolectric does not have:
 * there a session's controller binder goes nowhere, so transport controls never reach the session
 * and Robolectric's MediaController answers metadata and state from canned fields. This shadow
 * gives each framework MediaSession an in-process record: a MediaController built from its token
 * sends its commands to the session's callback, reads the metadata, playback state and extras the
 * session set, and its callbacks hear of their changes, as on a phone. MediaControllerStub puts the
 * real MediaController back. Both are registered in src/test/resources/robolectric.properties.
 */
package stubs.device

import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Process
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSessionManager
import java.lang.reflect.Proxy

@Implements(MediaSessionManager::class)
class MediaSessionStub : ShadowMediaSessionManager() {
    /**
     * The tag and session info are ignored: the controller's getTag always answers "session",
     * where the real service answers the tag the session was made with.
     */
    @Implementation
    protected fun createSession(cbStub: MediaSession.CallbackStub, tag: String, sessionInfo: Bundle?): ISession =
        Record(cbStub).session

    /** What the service keeps of one session, and the two binders that reach it. */
    private class Record(private val callback: ISessionCallback) {
        private var metadata: MediaMetadata? = null
        private var state: PlaybackState? = null
        private var extras: Bundle? = null
        private val listeners = mutableListOf<ISessionControllerCallback>()

        private fun notify(event: (ISessionControllerCallback) -> Unit) = listeners.toList().forEach(event)

        val controller = binder(ISessionController::class.java) { name, args ->
            when (name) {
                "registerCallback" -> listeners += args[1] as ISessionControllerCallback
                "unregisterCallback" -> listeners.removeAll { it.asBinder() == (args[0] as IInterface).asBinder() }
                "getMetadata" -> metadata
                "getPlaybackState" -> state
                "getExtras" -> extras
                "getPackageName" -> RuntimeEnvironment.getApplication().packageName
                "getTag" -> "session"
                else -> {
                    // A command (play, pause, seekTo, sendCustomAction, sendCommand...) goes to the session's
                    // callback as the service passes it: the caller's package, pid and uid, then its arguments.
                    val target = when (name) {
                        "skipToQueueItem" -> "onSkipToTrack"
                        "sendCustomAction" -> "onCustomAction"
                        "sendCommand" -> "onCommand"
                        else -> "on" + name.replaceFirstChar { it.uppercase() }
                    }
                    ISessionCallback::class.java.methods.find { it.name == target && it.parameterCount == args.size + 2 }
                        ?.invoke(callback, args[0], Process.myPid(), Process.myUid(), *args.drop(1).toTypedArray())
                }
            }
        }

        /**
         * Other session calls, such as setActive and setFlags, are dropped and answer defaults,
         * where the real service keeps them.
         */
        val session = binder(ISession::class.java) { name, args ->
            when (name) {
                "getController" -> controller
                "setMetadata" -> { metadata = args[0] as MediaMetadata?; notify { it.onMetadataChanged(metadata) } }
                "setPlaybackState" -> { state = args[0] as PlaybackState?; notify { it.onPlaybackStateChanged(state) } }
                "setExtras" -> { extras = args[0] as Bundle?; notify { it.onExtrasChanged(extras) } }
                "sendEvent" -> notify { it.onEvent(args[0] as String, args[1] as Bundle?) }
                "destroySession" -> { notify { it.onSessionDestroyed() }; listeners.clear() }
                else -> null
            }
        }
    }

    companion object {
        /** An AIDL interface answered by [handle] (null or Unit gives the return type's default), with a local binder. */
        private fun <T : IInterface> binder(type: Class<T>, handle: (String, Array<Any?>) -> Any?): T {
            val binder = Binder()
            val proxy = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
                when (method.name) {
                    "asBinder" -> binder
                    "hashCode" -> System.identityHashCode(self)
                    "equals" -> self === args[0]
                    "toString" -> type.simpleName
                    else -> handle(method.name, args ?: emptyArray()).takeUnless { it == Unit } ?: when (method.returnType) {
                        java.lang.Boolean.TYPE -> false
                        Integer.TYPE -> 0
                        java.lang.Long.TYPE -> 0L
                        java.lang.Float.TYPE -> 0f
                        else -> null
                    }
                }
            })
            binder.attachInterface(proxy, type.name)
            return proxy
        }
    }
}

/** The real MediaController, which talks to the session record above. */
@Implements(MediaController::class)
class MediaControllerStub
