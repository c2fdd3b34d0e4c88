/*
 * Extension functions used across the launcher, each paired where needed with a @JvmName top-level
 * twin so Java code can call the same logic. They cover signed token checks, error reporting
 * through ErrorToaster, window insets and layout waits on views, and StrictMode setup gated by
 * FeatureFlags. They also cover locale and script tests, spring animations with suspend helpers
 * that wait for their end, and text forms of billing objects. The suspend helpers return at once
 * when there is nothing to wait for.
 */
package dralalio.launcher.util

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.icu.util.ULocale
import android.location.Address
import android.os.LocaleList
import android.os.StrictMode
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.auth0.android.jwt.JWT
import java.util.Locale
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import androidx.dynamicanimation.animation.DynamicAnimation
import unnamed.DeviceVerifier
import unnamed.ErrorToaster
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

/**
 * Reads the did claim as a string, for the device comparison in verifyJwt.
 */
fun JWT.getDeviceId() = getClaim("did").asString()

/**
 * Checks run in this order: device id, then issuer, then signature. A token for another device
 * therefore throws DeviceIdException before its signature is looked at. On success the same JWT is
 * returned, so calls can chain.
 */
@Throws(SignatureInvalidException::class, DeviceIdException::class)
fun JWT.verifyJwt(purchaseKeys: DeviceVerifier.DeviceCredentials): JWT {
    if (getDeviceId() != purchaseKeys.deviceId)
        throw DeviceIdException()
    // The issuer claim must match exactly, and a missing issuer fails as well.
    if (issuer != "launcher-backend")
        throw SignatureInvalidException("issuer invalid.")
    // Check if the JWT contains a signature separator '.'. If not, it's not a signed token.
    val signatureSeparatorPos = toString().indexOfLast { it == '.' }
    if (signatureSeparatorPos < 0)
        throw SignatureInvalidException("JWT invalid.")
    val decodedJwt = try {
        // The signature segment is base64url without padding or line breaks, so those flags are
        // needed for decoding to accept it.
        Base64.decode(signature, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    } catch (e: IllegalArgumentException) {
        throw SignatureInvalidException(
            "Received bytes didn't correspond to a valid Base64 encoded string."
            , e)
    }
    // The signed input is everything before the last '.', so for "h.p.s" it is "h.p", and the
    // decoded "s" is checked against it.
    if (!DeviceVerifier.verifySignature(purchaseKeys.publicKey, toString().substring(0, signatureSeparatorPos).toByteArray(), decodedJwt))
        throw SignatureInvalidException("Signature verification failed.")
    return this
}

/**
 * Java callers use verifyJwtOf, which throws the same exceptions.
 */
@Throws(SignatureInvalidException::class, DeviceIdException::class)
@JvmName("verifyJwtOf")
fun verifyJwt(jwt: JWT, purchaseKeys: DeviceVerifier.DeviceCredentials) = jwt.verifyJwt(purchaseKeys)

/**
 * This helper and logError both pass through to ErrorToaster, and a null message is forwarded as
 * is.
 */
fun Throwable.showAndLogError(context: Context, message: String? = null) {
    ErrorToaster.showAndLog(context, this, message)
}

fun Throwable.logError(message: String? = null) {
    ErrorToaster.log(this, message)
}

@JvmName("logErrorOf")
fun logError(t: Throwable, message: String? = null) = t.logError(message)

@JvmName("showAndLogErrorOf")
fun showAndLogError(t: Throwable, context: Context, message: String? = null) = t.showAndLogError(context, message)

/**
 * Pixels per dp of this context's display.
 */
fun Context.getDensity() = this.resources.displayMetrics.density

fun Context.getDimension(id: Int) = this.resources.getDimension(id)

@JvmName("getDimensionOf")
fun getDimension(context: Context, id: Int) = context.getDimension(id)

/**
 * typedValue can be passed in to reuse one instance across many lookups. With resolveRefs true, a
 * reference is followed, so data holds the final value rather than a resource id.
 */
fun Context.getColorFromAttr(attrRes: Int, typedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Int {
    theme.resolveAttribute(attrRes, typedValue, resolveRefs)
    return typedValue.data
}

/**
 * A snapshot of the four paddings at the moment it is read.
 */
private val View.padding
    get() = InitialPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

fun View.doOnApplyWindowInsets(
    listener: (view: View, insets: WindowInsets, initialPadding: InitialPadding) -> Unit
) {
    // Padding is captured once, so each inset dispatch starts from the original values instead of
    // stacking onto padding set by earlier calls.
    val initialPadding = this.padding
    // Handle Window Insets
    setOnApplyWindowInsetsListener { v, insets ->
        listener(v, insets, initialPadding)
        // Insets are returned unchanged, so they are not consumed here.
        insets
    }
    // Asks for a new dispatch, so the listener runs even if insets were handed out before it was
    // set.
    requestApplyInsetsWhenAttached()
}

fun View.requestApplyInsetsWhenAttached() {
    // A detached view has no window to dispatch insets from, so the request waits for the first
    // attach.
    if (isAttachedToWindow) {
        requestApplyInsets()
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The listener removes itself so that only the first attach requests insets.
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}

/**
 * Example: a 100x50 view at screen position (10, 200) gives Rect(10, 200, 110, 250), in pixels.
 */
fun View.getScreenBounds(): Rect {
    val screenLocation = IntArray(2)
    this.getLocationOnScreen(screenLocation);

    return Rect(
        screenLocation[0],
        screenLocation[1],
        screenLocation[0] + width,
        screenLocation[1] + height
    )
}

/**
 * NEW_TASK lets a non-activity context start the intent, and TASK_ON_HOME puts home behind the new
 * task so back returns to the launcher. The intent itself is changed and returned.
 */
fun Intent.applyDefaultFlags(taskOnHome: Boolean = true) = apply {
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (taskOnHome) {
        addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME)
    }
}

/**
 * Clearing the tint list first drops any state-dependent tint, so only the single colour applies.
 */
fun Drawable.applyTint(color: Int) {
    this.setTintList(null)
    this.setTint(color);
}

fun ViewGroup.ensureChildCount(count: Int, childInitializer: () -> View) {
    // Example: count 3 with 5 children gives diff -2, so the views at indexes 3 and 4 are removed.
    // New children are always appended at the end.
    val diff = count - childCount
    when {
        diff > 0 -> repeat(diff) {
            // childInitializer runs once for each added child.
            this.addView(childInitializer())
        }
        diff < 0 -> this.removeViews(count, -diff)
    }
}

/**
 * The first five detections apply on every version; the rest are added only where FeatureFlags
 * reports the API level has them. The same builder is returned.
 */
fun StrictMode.VmPolicy.Builder.applyStrictModeDetections() = apply {
    detectLeakedSqlLiteObjects()
    detectActivityLeaks()
    detectLeakedClosableObjects()
    detectLeakedRegistrationObjects()
    detectFileUriExposure()

    if (FeatureFlags.detectCleartextNetwork) {
        detectCleartextNetwork()
    }

    if (FeatureFlags.detectContentUriWithoutPermission) {
        detectContentUriWithoutPermission()
    }
    if (FeatureFlags.detectCredentialProtectedWhileLocked) {
        detectCredentialProtectedWhileLocked()
    }
}

@JvmName("applyStrictModeDetectionsOf")
fun applyStrictModeDetections(builder: StrictMode.VmPolicy.Builder) = builder.applyStrictModeDetections()

/**
 * Locale.language gives the lowercase ISO 639 code, so both ko_KR and ko match.
 */
fun Locale.isLanguageKorean() = "ko" == this.language

/**
 * This is true only when the feature flag is on and the hide-from-picker bit is set.
 */
val AppWidgetProviderInfo.isHiddenFromPicker get() = FeatureFlags.hidePickerWidgets && ((widgetFeatures and AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER) == AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER)

/**
 * Resumes on any end, including a cancelled animation, because the listener does not look at the
 * canceled flag.
 */
suspend fun SpringAnimation.awaitSpringEnd() {
    if (!isRunning) return
    // If this coroutine is cancelled, the listener stays registered until the animation ends. Use
    // awaitSpringEndCancellable to have it removed.
    suspendCoroutine<Unit> { cont ->
        addEndListener(object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(animation: DynamicAnimation<*>, canceled: Boolean, value: Float, velocity: Float) {
                removeEndListener(this)
                cont.resume(Unit)
            }
        })
    }
}

/**
 * The first full address line as the geocoder formatted it.
 */
fun Address.getLongName() = getAddressLine(0)
/**
 * Takes the most local name present: a city before a district, and so on up to the admin area,
 * then falls back to the full first line.
 */
fun Address.getShortName() =
    locality ?: subLocality ?: featureName ?: thoroughfare ?: subAdminArea ?: adminArea ?: getLongName()

/**
 * Example: code 0 with no message gives "Billing code 0: no message provided".
 */
fun BillingResult.describeBillingResult(): String {
    return "Billing code $responseCode: ${debugMessage ?: "no message provided"}"
}

/**
 * Only A to Z count, so accented or non-Latin capitals give false.
 */
val Char.isUpperCaseAscii: Boolean
    inline get() = this in 'A'..'Z'

/**
 * Copies into a new list with room for one more, leaving the receiver unchanged. Example: [b, c]
 * with a gives [a, b, c].
 */
fun <T> List<T>.prependElement(firstElement: T): List<T> {
    val newList = ArrayList<T>(this.size + 1)
    newList.add(firstElement)
    newList.addAll(this)
    return newList
}

@JvmName("prependElementOf")
fun <T> prependElement(list: List<T>, firstElement: T) = list.prependElement(firstElement)

fun Purchase.describePurchase(): String {
    // Only the first 10 characters of the purchase token are included.
    return "Purchase(purchaseToken='${purchaseToken.take(10)}', sku='$sku', purchaseTime=$purchaseTime, orderId='$orderId', isAcknowledged='$isAcknowledged', isAutoRenewing='$isAutoRenewing', purchaseState='$purchaseState'"
}

/**
 * Keeps the list's order, with index 0 first, which is the most preferred locale.
 */
fun LocaleList.localeListToList(): List<Locale> {
    return (0 until this.size()).map {
        this[it]
    }
}

// Falls back to the likely script when the locale doesn't specify one.
private fun Locale.likelyScript(): String {
    var script = this.script
    if (script.isEmpty()) {
        // The locale script is empty when unspecified. Likely subtags fill it in from the
        // language, e.g. "ru" gives "Cyrl".
        script = ULocale.addLikelySubtags(ULocale.forLocale(this)).script
    }
    return script
}

/**
 * Example: ar and fa, given with no script, both expand to Arab.
 */
fun Locale.isScriptArabic() = likelyScript() == "Arab"

/**
 * Example: uk with no script expands to Cyrl, while sr-Latn keeps its Latn script.
 */
fun Locale.isScriptCyrillic() = likelyScript() == "Cyrl"

/**
 * Animates from the current alpha to 1 over 300ms, so the view must already be transparent for the
 * fade to show. The returned animator starts on its own.
 */
fun View.fadeIn() = this.animate().alpha(1F).setDuration(300L)
    .setInterpolator(AnimationUtil.INTERPOLATOR_IN)

suspend fun View.awaitLaidOut() {
    // The view may already be laid out. Otherwise this waits for the next global layout pass.
    if (isLaidOut) return

    suspendCancellableCoroutine<Unit> { continuation ->
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener before resuming keeps it from firing again.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                continuation.resume(Unit)
            }
        }
        // On cancellation the listener is removed so the view tree no longer holds it.
        continuation.invokeOnCancellation {
            viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
        viewTreeObserver.addOnGlobalLayoutListener(listener)
    }
}

fun CharSequence.codePointToString(index: Int): String {
    // With fewer than two chars left no surrogate pair can start here, e.g. index == length - 1.
    if (index + 2 > length)
        return this[index].toString()
    var str: String
    // At a low surrogate, codePointAt returns that surrogate alone, which is BMP, so a single char
    // comes back. Example: for "a" followed by an emoji, index 1 yields the full code point and
    // both surrogates, while index 0 yields "a".
    val c = Character.codePointAt(this, index)
    // A BMP code point is a single char. Otherwise both surrogates are rebuilt from the code
    // point.
    if (Character.isBmpCodePoint(c)) {
        str = this[index].toString()
    } else {
        str = StringBuilder(2)
            .append(Character.highSurrogate(c))
            .append(Character.lowSurrogate(c))
            .toString()
    }
    return str
}

/**
 * The array is usable only inside block and is recycled as soon as block returns or throws.
 */
inline fun Context.withStyledAttributes(attributes: IntArray, block: TypedArray.() -> Unit) {
    // Recycling in finally returns the TypedArray even when block throws.
    obtainStyledAttributes(attributes).apply { try { block() } finally { recycle() } }
}

/**
 * A damping ratio of 1 is critically damped, so the spring settles without overshoot.
 */
fun SpringAnimation.attachSpring(stiffness: Float = 200F, dampingRatio: Float = 1F): SpringAnimation {
    // The defaults are stiffness 200 and damping ratio 1; the same animation is returned for
    // chaining.
    val springForce = SpringForce()
    springForce.stiffness = stiffness
    springForce.dampingRatio = dampingRatio
    attachSpringForce(springForce)
    return this
}

/**
 * Replaces any spring attached earlier.
 */
fun SpringAnimation.attachSpringForce(springForce: SpringForce): SpringAnimation {
    this.spring = springForce
    return this
}

/**
 * Works like awaitSpringEnd, but cancelling the coroutine removes the end listener, so a cancelled
 * continuation is never resumed.
 */
suspend fun SpringAnimation.awaitSpringEndCancellable() {
    if (!isRunning) return
    suspendCancellableCoroutine<Unit> { cont ->
        val endListener =  object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(animation: DynamicAnimation<*>, canceled: Boolean, value: Float, velocity: Float) {
                removeEndListener(this)
                cont.resume(Unit)
            }
        }
        addEndListener(endListener)

        cont.invokeOnCancellation { removeEndListener(endListener) }
    }
}
