/*
 * Runs GestureScopeBlock for the pointer scope and frame callback request inside coroutineScope,
 * so the call suspends until that block and its children complete.
 */
package app.flow2

import app.compose.layout.FrameCallbackRequest
import app.compose.layout.GestureScopeBlock
import kotlinx.coroutines.coroutineScope

suspend fun suspendedScopeAction(scope: app.input.PointerScope, store: FrameCallbackRequest) { coroutineScope(GestureScopeBlock(scope, store, null)) }
