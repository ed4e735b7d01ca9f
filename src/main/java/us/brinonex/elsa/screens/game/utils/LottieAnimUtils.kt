/*
 * Helpers for Lottie animation views. configEmojiAnimation attaches a listener that zooms the
 * emoji view in while hiding a companion icon, then zooms it out and shows the icon again when the
 * animation ends or is cancelled. playAnimation and stopAnimation treat -1 as "leave unchanged"
 * for the animation resource and the visibility.
 */
package us.brinonex.elsa.screens.game.utils

import android.animation.Animator
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageView

import com.airbnb.lottie.LottieAnimationView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

class LottieAnimUtils {

    companion object {

        fun configEmojiAnimation(lottieEmojiView: LottieAnimationView?, icon: ImageView?) {
            // Each call adds another listener, so configuring the same view twice makes every
            // start, end or cancel trigger the zoom and visibility changes twice.
            lottieEmojiView?.addAnimatorListener(object : Animator.AnimatorListener {

                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    YoYo.with(Techniques.ZoomOut).duration(400).playOn(lottieEmojiView)
                    icon?.visibility = VISIBLE
                }

                // Cancel is handled the same as end, so a stopped animation still zooms out and
                // restores the icon.
                override fun onAnimationCancel(animation: Animator?) {
                    YoYo.with(Techniques.ZoomOut).duration(400).playOn(lottieEmojiView)
                    icon?.visibility = VISIBLE
                }

                override fun onAnimationStart(animation: Animator?) {
                    icon?.visibility = INVISIBLE
                    YoYo.with(Techniques.ZoomIn).duration(400).playOn(lottieEmojiView)
                }
            })
        }

        @JvmOverloads
        fun playAnimation(
            view: LottieAnimationView?,
            animationRes: Int = -1,
            visibility: Int = -1
        ) {

            if (animationRes != -1) {
                view?.setAnimation(animationRes)
            }

            if (visibility != -1) {
                view?.visibility = visibility
            }

            view?.playAnimation()
        }

        fun stopAnimation(view: LottieAnimationView?, visibility: Int = -1) {
            // Visibility is applied only when the view was actually animating, so stopping an idle
            // view leaves its visibility as it was.
            if (view != null && view.isAnimating) {
                view.cancelAnimation()

                if (visibility != -1) {
                    view.visibility = visibility
                }
            }
        }
    }
}
