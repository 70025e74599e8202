package app.ui.root

import androidx.lifecycle.Lifecycle
import app.dispatch2.ContextSession
import app.ui2.ScreenController
import callbacks.CloseAction
import shared.AppVisibility
import shared.Hidden
import shared.Visible

public suspend fun lifecycleCloseJob(event: Lifecycle.Event, contextSession: ContextSession, controller: ScreenController) {
	// This is built on every call, even for events that never use it.
	val onClosed = CloseAction(5, contextSession, controller)
	when (event) {
		// Coming to the foreground marks the app visible.
		Lifecycle.Event.ON_CREATE, Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME -> {
			// The flag flips only from Hidden, so a repeated start or resume leaves it untouched.
			AppVisibility.state.compareAndSet(Hidden, Visible)
		}

		// Leaving the foreground runs the close callback, then marks the app hidden.
		Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> {
			// This runs on every pause, stop or destroy, even when the app is already hidden. Only
			// the flag flip is guarded.
			onClosed.invoke()
			AppVisibility.state.compareAndSet(Visible, Hidden)
		}

		else -> Unit
	}
}
