/*
 * Drives the app's Expo modules under Robolectric as the app's runtime would. Host builds an
 * activity and a React context whose event dispatcher is a proxy that records each dispatched
 * event. It also instantiates every module class named in expo-module.config.json and registers
 * their activity contracts. Calls run through start on the IO dispatcher, and await pumps the main
 * looper until the call finishes, so main-thread work the call posts can run. HostExample makes
 * one pass over every function and prints each result.
 */
package app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.text.SpannableString
import android.widget.FrameLayout
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.camera.view.feed
import app.textspans.ClickableTextSpan
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherProvider
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example, started by `mvn -q test -Dtest=HostExample`: the host's part, as Expo's runtime
 * plays it in the app. It creates the modules that expo-module.config.json lists, calls each
 * JavaScript function once on input it makes, prints what comes back, runs OnDestroy, and clicks
 * a text span.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val host = Host()
    val torreLia = host.definitions.getValue("TorreLia")
    // The property getter is invoked directly, not through call.
    println("TorreLia.available = " + torreLia.properties.getValue("available")())
    println("TorreLia.warmUp() = " + host.call("TorreLia", "warmUp"))
    println("TorreLia.recognize(HELLO WORLD) = " + host.call("TorreLia", "recognize", host.printedLine("HELLO WORLD")))
    println("TorreLia.release() = " + host.call("TorreLia", "release"))
    println("TorreLia.warmUpInk() = " + host.call("TorreLia", "warmUpInk"))
    // Numbers arrive as Double, as they do from JavaScript.
    println("TorreLia.readInk(十, 3) = " + host.call("TorreLia", "readInk", CROSS, 3.0))
    println("TorreLia.shouldPickFromGallery() = " + host.call("TorreLia", "shouldPickFromGallery"))
    // The call is started, not called, because it completes only after answerPicker delivers the
    // activity result; awaiting it first would loop forever.
    val pick = host.start("TorreLia", "pickFromGallery")
    host.answerPicker(Uri.parse("content://media/picker/0/1"))
    println("TorreLia.pickFromGallery() = " + host.await(pick))

    // previewIn returns the tag of the outer FrameLayout, not of the preview.
    val cameraTag = host.previewIn(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
    println("CameraSnapshot.snapshot($cameraTag) = " + host.call("CameraSnapshot", "snapshot", cameraTag.toDouble()))
    host.destroy()

    val span = ClickableTextSpan(42)
    val text = TextView(host.reactContext).apply { text = SpannableString("tap here").apply { setSpan(span, 0, 8, 0) } }
    // The TextView's context is the React context, so the span's event reaches the recording
    // dispatcher.
    span.onClick(text)
    println("ClickableTextSpan click sent: " + host.events.map { "${it.eventName} to ${it.viewTag}" })
  }
}

/** Strokes of a drawn 十, as the drawing pad hands them in. */
val CROSS = listOf(listOf(10.0, 50.0, 90.0, 50.0), listOf(50.0, 10.0, 50.0, 90.0))

/**
 * What Expo's runtime and React Native do for the modules: an activity with a React context
 * whose event dispatcher keeps the events that it is sent, the modules of
 * expo-module.config.json with their app context and activity contracts, and calls as
 * JavaScript makes them.
 */
class Host {
  // setup() takes the activity through create, start and resume, so it can hold views and start
  // activities for results.
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val events = ArrayList<Event<*>>()
  // Only dispatchEvent is recorded, and every other method of the proxy returns null.
  private val eventDispatcher = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EventDispatcher::class.java)) { _, method, args ->
    if (method.name == "dispatchEvent") events += args[0] as Event<*>
    null
  } as EventDispatcher
  // The context is its own EventDispatcherProvider, and onHostResume makes activity its current
  // activity, which findView and startActivityForResult go through.
  val reactContext: BridgeReactContext = object : BridgeReactContext(activity), EventDispatcherProvider {
    override fun isBridgeless() = true
    override fun getEventDispatcher() = eventDispatcher
  }.apply { onHostResume(activity) }
  // AppContext registers itself as an activity-event listener of this context, so results passed
  // to reactContext.onActivityResult reach pending launches.
  val appContext = AppContext(reactContext)
  // The config is read relative to the working directory. Each listed class needs a no-argument
  // constructor, and modules keep the file's order.
  val modules = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules").let { names ->
    (0 until names.length()).map { Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module }
  }.onEach { it.appContext = appContext }
  // registerContracts runs once per module before any call. associateBy keys definitions by name,
  // and a duplicate name keeps the last one.
  val definitions = modules.map { it.definition() }.onEach { it.registerContracts?.invoke(appContext) }.associateBy { it.name }

  // Each call gets a new scope on Dispatchers.IO, which leaves the test thread free to pump the
  // main looper.
  fun start(module: String, function: String, vararg args: Any?) =
    CoroutineScope(Dispatchers.IO).async { definitions.getValue(module).functions.getValue(function).call(*args) }

  /** Runs the main thread's queue until [done]. */
  private fun idleUntil(done: () -> Boolean) {
    while (!done()) {
      shadowOf(Looper.getMainLooper()).idle()
      // The sleep gives the IO thread time between looper passes. There is no timeout, so a call
      // that never finishes hangs the test.
      Thread.sleep(2)
    }
  }

  fun <T> await(call: Deferred<T>): T {
    idleUntil { call.isCompleted }
    return runBlocking { call.await() }
  }

  fun call(module: String, function: String, vararg args: Any?) = await(start(module, function, *args))

  fun destroy() = definitions.values.forEach { it.onDestroy?.invoke() }

  /** Once a call has started the photo picker, answers as it does when [picked] is chosen (null: cancelled). */
  fun answerPicker(picked: Uri?): Intent {
    // Each read of nextStartedActivityForResult consumes the record, so the first one found is
    // kept in started. Polling is needed because the picker is started on another thread after
    // start returns.
    var started = shadowOf(activity).nextStartedActivityForResult
    idleUntil { started != null || shadowOf(activity).nextStartedActivityForResult.also { started = it } != null }
    val resultCode = if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
    // The result enters through the React context with the request code the launcher registered; a
    // null picked gives a cancelled result with no intent.
    reactContext.onActivityResult(activity, started.requestCode, resultCode, picked?.let { Intent().setData(it) })
    return started.intent
  }

  // Returns the code of the CodedException that the call ends with. The assertion fails if the
  // call returns or throws anything else.
  fun rejection(module: String, function: String, vararg args: Any?) =
    assertThrows(CodedException::class.java) { call(module, function, *args) }.code

  /** A file with [text] printed on it, black on white. */
  fun printedLine(text: String): String {
    // The width grows 30 pixels per character, so "HELLO" gives a 190x80 image.
    val bitmap = Bitmap.createBitmap(40 + 30 * text.length, 80, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    canvas.drawText(text, 20f, 55f, Paint().apply { textSize = 40f; isAntiAlias = true })
    // The name comes from the text's hash, so the same text rewrites the same cache file.
    val file = File(activity.cacheDir, "line-${text.hashCode()}.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.path
  }

  /** Shows a camera preview that has [frame], nested in a view; gives that view's tag. */
  fun previewIn(frame: Bitmap?): Int {
    val preview = PreviewView(activity).apply { feed(frame) }
    // The preview sits two FrameLayouts deep and only the outer one has id 7, so a lookup by tag
    // finds the outer layout, not the preview.
    val view = FrameLayout(activity).apply { id = 7; addView(FrameLayout(activity).apply { addView(preview) }) }
    activity.setContentView(view)
    return view.id
  }
}
