/*
 * Shows the first-start screen over the home activity: an intro animation, a terms panel with
 * accept and decline buttons, a progress bar for setup work, and a sliding exit. Construction adds
 * the views and registers the observers, and the first global layout starts the intro, whose
 * wordmark ending slides the terms panel in. Accepting sets startCompleted and either goes home at
 * once or shows progress fed by firstStartManager.progress, after which the completed observer
 * goes home. continueToHome queues a FirstStartAction and posts close(); dismiss requires
 * startCompleted and slides the screen away in staggered colour layers.
 */
package dralalio.launcher.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.imported.ViewAnimatorBuilder
import dralalio.launcher.util.AnimationAdapter
import dralalio.launcher.util.CircularReveal
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.ViewUtils
import unnamed.FirstStartManager
import unnamed.HomeItemView
import androidx.core.content.ContextCompat
import unnamed.FirstStartAction
import kotlin.math.roundToInt

class FirstStartController(mainViewModel: LauncherComponent, private val homeActivity: HomeActivity,
        private val firstStartManager: FirstStartManager) : HomeItemView(mainViewModel, homeActivity, firstStartManager),
        ViewTreeObserver.OnGlobalLayoutListener {

    private val parentView: ViewGroup = homeActivity.parentView
    private val layoutInflater: LayoutInflater = homeActivity.layoutInflater

    /**
     * Inflated with attachToRoot false so init can add it to parentView itself; it holds the logo,
     * wordmark, terms panel, buttons and progress bar.
     */
    private val firstStartLayout: View = layoutInflater.inflate(R.layout.activity_first_start, parentView, false)
    private val logoView: ImageView = firstStartLayout.findViewById(R.id.logo)
    private val progressBar: ProgressBar = firstStartLayout.findViewById(R.id.progress_bar)
    private val termsContainer: View = firstStartLayout.findViewById(R.id.terms_container)

    /**
     * Solid backdrop inserted at index 0 of parentView in init, so it sits behind every child
     * already there; dismiss slides it away and removes it.
     */
    private val backgroundView: View = layoutInflater.inflate(R.layout.first_start_background, parentView, false)

    private val positiveButton: TextView = firstStartLayout.findViewById(R.id.button_positive)

    /**
     * Multiplier that stretches the remaining work over the whole bar; it stays 1 unless
     * prepareProgress sees a start value below 1.
     */
    private var progressScale: Float = 1f
    /**
     * Progress already reached when the bar appeared; applyProgress subtracts it before scaling,
     * so the bar starts at 0.
     */
    private var progressStart: Float = 0f
    /**
     * Set once by the positive button and never cleared; it blocks repeat clicks, gates the
     * completed observer and is required by dismiss.
     */
    private var startCompleted: Boolean = false

    init {
        ViewUtils.setBackgroundColor(ContextCompat.getColor(homeActivity, R.color.niagara_dark_blue), backgroundView)

        parentView.addView(firstStartLayout)
        // The intro waits for the first layout pass; onGlobalLayout removes the listener so the
        // intro runs once.
        firstStartLayout.viewTreeObserver.also {
            it.addOnGlobalLayoutListener(this)
        }

        parentView.addView(backgroundView, 0)

        // Values that arrive while the bar is hidden are dropped; prepareProgress reads the latest
        // value itself when it shows the bar.
        firstStartManager.progress.observe(homeActivity, Observer {
            if (progressBar.visibility == View.VISIBLE) applyProgress(it)
        })

        // Completion reported before the terms are accepted does nothing here; the positive button
        // then sees completed.value and goes home directly.
        firstStartManager.completed.observe(homeActivity, Observer {
            if (!it || !startCompleted) return@Observer
            continueToHome()
        })
    }

    override fun onGlobalLayout() {
        firstStartLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

        val wordmark = firstStartLayout.findViewById<ImageView>(R.id.wordmark)

        // The logo fades in from 2000 ms to 4800 ms; it becomes visible only when the animation
        // starts, so it stays hidden during the delay.
        ViewAnimatorBuilder.animate(logoView).apply {
            duration(2800)
            withLayer()
            startDelay(2000)
            listener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    logoView.visibility = View.VISIBLE
                }
            })
            fadeIn()
        }

        // The wordmark fades in from 500 ms to 4500 ms, then fades out over 1100 ms while the
        // terms panel slides in; GONE after the fade-out frees its space.
        ViewAnimatorBuilder.animate(wordmark).apply {
            duration(4000)
            withLayer()
            startDelay(500)
            listener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    wordmark.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    ViewAnimatorBuilder.animate(wordmark).apply {
                        duration(1100)
                        withLayer()
                        listener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                wordmark.visibility = View.GONE
                            }
                        })
                        fadeOut()
                    }

                    animateTerms(true)
                }
            })

            fadeIn()
        }

        val negativeButton = firstStartLayout.findViewById<TextView>(R.id.button_negative)
        val text = firstStartLayout.findViewById<TextView>(R.id.text)
        setupTermsLinks(text)

        // If the manager is already done, go home at once; otherwise record acceptance, then go
        // home if work has completed, else show progress and let the completed observer go home
        // later.
        positiveButton.setOnClickListener {
            if (startCompleted) return@setOnClickListener

            startCompleted = true

            if (firstStartManager.isDone) {
                continueToHome()
            } else {
                launcherComponent.sharedPreferences.edit().putBoolean(FirstStartManager.KEY_ACCEPTED_TERMS, true).apply()

                if (firstStartManager.completed.value == true) {
                    continueToHome()
                } else {
                    prepareProgress()
                }
            }
        }

        negativeButton.setOnClickListener {
            ViewUtils.exit(launcherComponent)
        }
    }

    /**
     * Example of the rescaling below: a start of 0.4 gives a scale of 1 / 0.6 ≈ 1.667, so a later
     * value of 0.7 maps to 0.3 × 1.667 = 0.5 before interpolation.
     */
    private fun prepareProgress() {
        animateTerms(false)

        // Progress already made before the terms were accepted is scaled out of the bar
        firstStartManager.progress.value?.also {
            progressStart = it
            // A start of exactly 1 leaves the scale at 1, avoiding division by zero; the value 1
            // then maps to 0.
            if (progressStart != 1f) progressScale = 1f / (1f - progressStart)
        }

        progressBar.visibility = View.VISIBLE
        // Draws the current value right away; this must follow the visibility change, because the
        // progress observer only applies values while the bar is visible.
        applyProgress(firstStartManager.progress.value)
    }

    private fun applyProgress(progress: Float?) {
        progress ?: return

        // Shifted and scaled into the 0..1 range, then passed through the accelerate interpolator,
        // so early progress moves the bar slowly and later progress faster.
        val p: Float = ((progress - progressStart) * progressScale).let {
            CircularReveal.accelerateInterpolator.getInterpolation(it)
        }

        // Turned into a percentage and rounded, so 0.504 becomes 50.
        val progressInt: Int = (100 * p).roundToInt()

        // setProgress(int, boolean) animates the change; the flag chooses between that and a
        // direct jump.
        if (FeatureFlags.animateProgress) {
            progressBar.setProgress(progressInt, true)
        } else {
            progressBar.progress = progressInt
        }
    }

    private fun continueToHome() {
        // Handler() binds to the calling thread's looper. The post runs close after the
        // current callback returns, once the action is queued.
        launcherComponent.overlayQueue.add(FirstStartAction(launcherComponent, firstStartManager), true)
        Handler().post { close() }
    }

    override fun onHidden() {
    }

    override fun dismiss() {
        // check throws IllegalStateException when dismiss is reached before the terms were
        // accepted.
        check(startCompleted)

        val inflater = homeActivity.layoutInflater
        val parent = parentView
        val firstBg = inflater.inflate(R.layout.first_start_background, parent, false)
        val secondBg = inflater.inflate(R.layout.first_start_background, parent, false)
        ViewUtils.setBackgroundColor(ContextCompat.getColor(homeActivity, R.color.niagara_white), firstBg)
        ViewUtils.setBackgroundColor(ContextCompat.getColor(homeActivity, R.color.niagara_light_blue), secondBg)

        // Both new layers go to index 0, so the stack from the bottom is white, light blue, then
        // the dark backdrop, with the first-start layout above them.
        parent.addView(secondBg, 0)
        parent.addView(firstBg, 0)

        // All four slide down by the parent height over 1500 ms; the layout and dark backdrop
        // start together, light blue after 100 ms and white after 200 ms, so the colours pass one
        // after another.
        val logoAnimation = createSlideAnimation(0, true)
        val firstBackgroundAnimation = createSlideAnimation(0, true)
        val secondBackgroundAnimation = createSlideAnimation(100, true)
        val thirdBackgroundAnimation = createSlideAnimation(200, true)

        firstStartLayout.startAnimation(logoAnimation)
        backgroundView.startAnimation(firstBackgroundAnimation)
        secondBg.startAnimation(secondBackgroundAnimation)
        firstBg.startAnimation(thirdBackgroundAnimation)

        // Each view is removed from parentView when its own slide ends.
        logoAnimation.setAnimationListener(object : AnimationAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                parentView.removeView(firstStartLayout)
            }
        })

        firstBackgroundAnimation.setAnimationListener(object : AnimationAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                parentView.removeView(backgroundView)
            }
        })

        secondBackgroundAnimation.setAnimationListener(object : AnimationAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                parentView.removeView(secondBg)
            }
        })

        thirdBackgroundAnimation.setAnimationListener(object : AnimationAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                parentView.removeView(firstBg)
            }
        })
    }

    private fun animateTerms(visible: Boolean) {
        // The slide distance is the panel height plus the status bar height; showing moves from
        // that far down up to its place, and hiding moves the other way.
        val offset = termsContainer.height + launcherComponent.dimensionUnits.getStatusBarHeight()

        TranslateAnimation(0f, 0f, if (visible) offset.toFloat() else 0f,
                if (visible) 0f else offset.toFloat()).apply {
            duration = 1100L
            interpolator = CircularReveal.decelerateInterpolator

            setAnimationListener(object : AnimationAdapter() {
                override fun onAnimationStart(animation: Animation) {
                    // VISIBLE at the start so the panel is drawn while it moves in; INVISIBLE
                    // rather than GONE at the end keeps its layout height, which the next call
                    // reads for the offset.
                    if (visible) termsContainer.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    if (!visible) termsContainer.visibility = View.INVISIBLE
                }
            })

            termsContainer.startAnimation(this)
        }
    }

    private fun createSlideAnimation(offset: Int, visible: Boolean): Animation {
        // The distance is the full parent height; visible true slides from 0 down to that height
        // with acceleration, false slides from one height above down to 0 with deceleration, and
        // offset becomes the start delay in ms.
        val offsetPixels = parentView.height

        return TranslateAnimation(0f, 0f, if (visible) 0f else -offsetPixels.toFloat(),
                if (visible) offsetPixels.toFloat() else 0f).apply {
            interpolator = if (visible) {
                CircularReveal.accelerateInterpolator
            } else {
                CircularReveal.decelerateInterpolator
            }

            duration = 1500L
            startOffset = offset.toLong()
        }
    }

    private fun setupTermsLinks(textView: TextView) {
        val context = launcherComponent.context

        // updateDrawState is overridden without calling super, so the link is drawn bold and light
        // blue without the default underline.
        val privacyPolicySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                launcherComponent.tasks.postAction(13)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.apply {
                    color = ContextCompat.getColor(context, R.color.niagara_light_blue)
                    isFakeBoldText = true
                }
            }
        }

        val termsOfServiceSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                launcherComponent.tasks.postAction(14)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.apply {
                    color = ContextCompat.getColor(context, R.color.niagara_light_blue)
                    isFakeBoldText = true
                }
            }
        }

        val privacyPolicy = context.getString(R.string.terms_privacy_policy)
        val termsOfService = context.getString(R.string.terms_terms_of_service)

        // The terms text is formatted with the positive button label and both link labels.
        val text = context.getString(R.string.terms_text,
                context.getString(R.string.terms_positive), privacyPolicy, termsOfService)

        // Each span covers the first occurrence of its label, so each label must appear in the
        // formatted text, since indexOf returns -1 otherwise.
        val termsStart = text.indexOf(termsOfService)
        val privacyStart = text.indexOf(privacyPolicy)

        val spannable = SpannableStringBuilder(text)
        spannable.setSpan(privacyPolicySpan, privacyStart, privacyStart + privacyPolicy.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spannable.setSpan(termsOfServiceSpan, termsStart, termsStart + termsOfService.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        // LinkMovementMethod routes taps on the text to the clickable spans.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.setText(spannable, TextView.BufferType.SPANNABLE)
    }

    companion object
}
