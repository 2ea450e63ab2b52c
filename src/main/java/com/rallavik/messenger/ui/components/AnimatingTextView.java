/*
 * Shows a fixed-length passcode as a centred row in which each typed character is briefly readable
 * before a dot masks it. Every position owns a character view and a dot view stacked in the same
 * 50dp box, moved only by translationX from getCharX. appendText and backspace each build one
 * 150ms AnimatorSet that re-centres the row for the new length, while a delayed runnable swaps the
 * newest character for its dot after 1.5 seconds. Each edit, clear and layout first cancels the
 * running set and any pending runnable, so only the latest state animates.
 */
package com.rallavik.messenger.ui.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallavik.messenger.preferences.GeneralPreferences;
import com.rallavik.messenger.utils.ChatUtils;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;

public class AnimatingTextView extends FrameLayout {

    /**
     * Character views by position. Every loop re-reads the passcode length and indexes this list
     * and dotViews by it, so that length must equal the number of pairs the constructor built.
     */
    private final ArrayList<TextView> charViews = new ArrayList<>(GeneralPreferences.getInstance().getPasscodeLength());
    private final ArrayList<TextView> dotViews = new ArrayList<>(GeneralPreferences.getInstance().getPasscodeLength());
    /**
     * The typed characters; their count decides how many slots are visible and where getCharX
     * centres them.
     */
    private final StringBuilder text = new StringBuilder(GeneralPreferences.getInstance().getPasscodeLength());
    /**
     * The 150ms set now running, or null once it ends or is cancelled by onLayout or clear.
     */
    private AnimatorSet animatorSet;
    // Delayed task that turns the last typed character into a dot.
    private Runnable pendingHide;

    public AnimatingTextView(Context context) {
        super(context);

        // One character view and one dot view per passcode position, all transparent until text is
        // typed.
        for (int a = 0; a < GeneralPreferences.getInstance().getPasscodeLength(); a++) {
            TextView textView = new TextView(context);
            textView.setTextColor(0xffffffff);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36);
            textView.setGravity(Gravity.CENTER);
            textView.setAlpha(0.0f);
            // A 25dp pivot is the centre of the 50dp box, so scale animations shrink and grow
            // around the glyph's middle.
            textView.setPivotX(ChatUtils.Helpers.dpToPx(25.0f, context));
            textView.setPivotY(ChatUtils.Helpers.dpToPx(25.0f, context));
            addView(textView);
            FrameLayout.LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
            layoutParams.width = ChatUtils.Helpers.dpToPx(50.0f, context);
            layoutParams.height = ChatUtils.Helpers.dpToPx(50.0f, context);
            // START|TOP gravity pins every view to the left edge, leaving translationX as the only
            // horizontal placement.
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            textView.setLayoutParams(layoutParams);
            charViews.add(textView);

            textView = new TextView(context);
            textView.setTextColor(0xffffffff);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36);
            textView.setGravity(Gravity.CENTER);
            textView.setAlpha(0.0f);
            textView.setText("•");
            textView.setPivotX(ChatUtils.Helpers.dpToPx(25.0f, context));
            textView.setPivotY(ChatUtils.Helpers.dpToPx(25.0f, context));
            addView(textView);
            layoutParams = (LayoutParams) textView.getLayoutParams();
            layoutParams.width = ChatUtils.Helpers.dpToPx(50.0f, context);
            layoutParams.height = ChatUtils.Helpers.dpToPx(50.0f, context);
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            textView.setLayoutParams(layoutParams);
            dotViews.add(textView);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout drops any half-finished reveal or mask and snaps views to rest; positions are set
        // here because getCharX needs the measured width, which Android sets before layout.
        if (pendingHide != null) {
            ChatUtils.Helpers.removeCallbacks(pendingHide);
            pendingHide = null;
        }

        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }

        for(int a = 0; a < GeneralPreferences.getInstance().getPasscodeLength(); a++) {
            // Typed positions rest as a visible dot with the character hidden, so a relayout masks
            // the newest character at once instead of after 1.5 seconds.
            if (a < text.length()) {
                TextView textView = charViews.get(a);
                textView.setAlpha(0.0f);
                textView.setScaleX(1.0f);
                textView.setScaleY(1.0f);
                textView.setTranslationY(0.0f);
                textView.setTranslationX(getCharX(a, textView.getContext()));

                textView = dotViews.get(a);
                textView.setAlpha(1.0f);
                textView.setScaleX(1.0f);
                textView.setScaleY(1.0f);
                textView.setTranslationY(0.0f);
                textView.setTranslationX(getCharX(a, textView.getContext()));
            } else {
                charViews.get(a).setAlpha(0);
                dotViews.get(a).setAlpha(0);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    public void backspace() {
        if (text.length() == 0) {
            return;
        }

        // A haptic feedback failure is only logged, so the key press still takes effect.
        try {
            performHapticFeedback(3);
        } catch (Exception e) {
            Logger.d("" + e);
        }

        ArrayList<Animator> animators = new ArrayList<>();
        int newIndex = text.length() - 1;
        // Order matters because getCharX reads the current length. With two or more characters the
        // last one is deleted first, so the removed view moves with the shorter, re-centred row;
        // with one character the delete waits until its fade-out animators are built, so the view
        // fades where it stands. Example at 1dp=1px and width 100: with length 1, slot 0 is at
        // (100-30)/2-10=25, while with length 0 it would be 40.
        if (newIndex != 0) {
            text.deleteCharAt(newIndex);
        }
        // From the removed slot onward, visible views shrink and fade; translationY returns to 0
        // so a view caught mid-rise from appendText settles at the baseline.
        for(int a = newIndex; a < GeneralPreferences.getInstance().getPasscodeLength(); a++) {
            TextView textView = charViews.get(a);
            if (textView.getAlpha() != 0) {
                animators.add(ObjectAnimator.ofFloat(textView, "scaleX", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "scaleY", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "alpha", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "translationY", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "translationX", getCharX(a, textView.getContext())));
            }

            textView = dotViews.get(a);
            if (textView.getAlpha() != 0) {
                animators.add(ObjectAnimator.ofFloat(textView, "scaleX", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "scaleY", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "alpha", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "translationY", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "translationX", getCharX(a, textView.getContext())));
            }
        }
        if (newIndex == 0) {
            text.deleteCharAt(newIndex);
        }

        // Remaining characters keep their visible state and only slide to the centred positions
        // for the shorter text.
        for(int a = 0; a < newIndex; a++) {
            TextView textView = charViews.get(a);
            animators.add(ObjectAnimator.ofFloat(textView, "translationX", getCharX(a, textView.getContext())));

            textView = dotViews.get(a);
            animators.add(ObjectAnimator.ofFloat(textView, "translationX", getCharX(a, textView.getContext())));
        }

        // Without this, the pending task would reveal a dot in a slot that no longer holds a
        // character.
        if (pendingHide != null) {
            ChatUtils.Helpers.removeCallbacks(pendingHide);
            pendingHide = null;
        }

        if (animatorSet != null) {
            animatorSet.cancel();
        }

        animatorSet = new AnimatorSet();
        animatorSet.setDuration(150);
        animatorSet.playTogether(animators);
        // The field is cleared only if it still refers to this set, so a set that ends after being
        // replaced never nulls its successor.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animatorSet != null && animatorSet.equals(animation)) {
                    animatorSet = null;
                }
            }
        });
        animatorSet.start();
    }

    public int getLength() {
        return text.length();
    }

    // Horizontal position of the character at childIndex, keeping the whole text centered.
    private int getCharX(int childIndex, Context context) {
        // Slots are 30dp apart and the row of text.length slots is centred; subtracting 10dp
        // centres each 50dp view over its 30dp slot, since (50-30)/2=10. Example at 1dp=1px, width
        // 300, length 4: the row starts at (300-120)/2=90, so slot 0 sits at 80 and slot 3 at 170.
        // Integer division drops an odd half pixel.
        return (getMeasuredWidth() - text.length() * ChatUtils.Helpers.dpToPx(30.0f, context)) / 2 + childIndex * ChatUtils.Helpers.dpToPx(30.0f, context) - ChatUtils.Helpers.dpToPx(10.0f, context);
    }

    public void appendText(String c) {
        // A full passcode ignores further input, so text never outgrows the view lists.
        if (text.length() == GeneralPreferences.getInstance().getPasscodeLength()) {
            return;
        }

        try {
            performHapticFeedback(3);
        } catch (Exception e) {
            Logger.d("" + e);
        }

        ArrayList<Animator> animators = new ArrayList<>();
        final int index = text.length();
        // Appending before any getCharX call makes every position below use the new, longer row.
        text.append(c);
        TextView textView = charViews.get(index);
        textView.setText(c);
        textView.setTranslationX(getCharX(index, textView.getContext()));
        animators.add(ObjectAnimator.ofFloat(textView, "scaleX", 0.0f, 1.0f));
        animators.add(ObjectAnimator.ofFloat(textView, "scaleY", 0.0f, 1.0f));
        animators.add(ObjectAnimator.ofFloat(textView, "alpha", 0.0f, 1.0f));
        animators.add(ObjectAnimator.ofFloat(textView, "translationY", ChatUtils.Helpers.dpToPx(20.0f, textView.getContext()), 0.0f));

        // The new slot's dot is placed and scaled but forced to alpha 0, so only the character
        // shows until pendingHide reveals the dot.
        textView = dotViews.get(index);
        textView.setTranslationX(getCharX(index, textView.getContext()));
        textView.setAlpha(0.0f);
        animators.add(ObjectAnimator.ofFloat(textView, "scaleX", 0.0f, 1.0f));
        animators.add(ObjectAnimator.ofFloat(textView, "scaleY", 0.0f, 1.0f));
        animators.add(ObjectAnimator.ofFloat(textView, "translationY", ChatUtils.Helpers.dpToPx(20.0f, textView.getContext()), 0.0f));

        // Slots past the new one can still hold views left partly visible when an earlier set was
        // cancelled, so those shrink and fade out.
        for(int a = index + 1; a < GeneralPreferences.getInstance().getPasscodeLength(); a++) {
            textView = charViews.get(a);
            if (textView.getAlpha() != 0) {
                animators.add(ObjectAnimator.ofFloat(textView, "scaleX", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "scaleY", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "alpha", 0.0f));
            }

            textView = dotViews.get(a);
            if (textView.getAlpha() != 0) {
                animators.add(ObjectAnimator.ofFloat(textView, "scaleX", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "scaleY", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "alpha", 0.0f));
            }
        }

        if (pendingHide != null) {
            ChatUtils.Helpers.removeCallbacks(pendingHide);
        }

        pendingHide = new Runnable() {
            @Override
            public void run() {
                // A task replaced by a later keystroke, or cleared by backspace, clear or
                // onLayout, finds pendingHide no longer pointing at itself and does nothing.
                if (pendingHide != this) {
                    return;
                }

                // The task swaps the character at its captured index for the dot: the character
                // shrinks away while the dot scales to full size and opacity.
                ArrayList<Animator> animators = new ArrayList<>();
                TextView textView = charViews.get(index);
                animators.add(ObjectAnimator.ofFloat(textView, "scaleX", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "scaleY", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "alpha", 0.0f));

                textView = dotViews.get(index);
                animators.add(ObjectAnimator.ofFloat(textView, "scaleX", 1.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "scaleY", 1.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "alpha", 1.0f));

                animatorSet = new AnimatorSet();
                animatorSet.setDuration(150);
                animatorSet.playTogether(animators);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (animatorSet != null && animatorSet.equals(animation)) {
                            animatorSet = null;
                        }
                    }
                });
                animatorSet.start();
            }
        };
        // The 1.5-second delay is how long a typed character stays readable before its dot
        // replaces it.
        ChatUtils.Helpers.postDelayedOnMainThread(pendingHide, 1500L);

        // Every earlier slot is masked at once, showing the dot and hiding the character while
        // both slide to the longer row's positions; typing therefore hides the previous character
        // even though its own delayed task was just unscheduled.
        for(int a = 0; a < index; a++) {
            textView = charViews.get(a);
            animators.add(ObjectAnimator.ofFloat(textView, "translationX", getCharX(a, textView.getContext())));
            animators.add(ObjectAnimator.ofFloat(textView, "scaleX", 0.0f));
            animators.add(ObjectAnimator.ofFloat(textView, "scaleY", 0.0f));
            animators.add(ObjectAnimator.ofFloat(textView, "alpha", 0.0f));
            animators.add(ObjectAnimator.ofFloat(textView, "translationY", 0.0f));

            textView = dotViews.get(a);
            animators.add(ObjectAnimator.ofFloat(textView, "translationX", getCharX(a, textView.getContext())));
            animators.add(ObjectAnimator.ofFloat(textView, "scaleX", 1.0f));
            animators.add(ObjectAnimator.ofFloat(textView, "scaleY", 1.0f));
            animators.add(ObjectAnimator.ofFloat(textView, "alpha", 1.0f));
            animators.add(ObjectAnimator.ofFloat(textView, "translationY", 0.0f));
        }

        // Single-value ofFloat animators start from each property's current value, so cancelling
        // first lets the new set continue from wherever the old one left each view.
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        animatorSet = new AnimatorSet();
        animatorSet.setDuration(150);
        animatorSet.playTogether(animators);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animatorSet != null && animatorSet.equals(animation)) {
                    animatorSet = null;
                }
            }
        });
        animatorSet.start();
    }

    public String getString() {
        return text.toString();
    }

    public void clear() {
        if (text.length() == 0) {
            return;
        }

        if (pendingHide != null) {
            ChatUtils.Helpers.removeCallbacks(pendingHide);
            pendingHide = null;
        }

        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }

        // Text is emptied but no translation is animated, so views fade out in place, and only
        // views still visible get animators.
        text.delete(0, text.length());
        ArrayList<Animator> animators = new ArrayList<>();
        for(int a = 0; a < GeneralPreferences.getInstance().getPasscodeLength(); a++) {
            TextView textView = charViews.get(a);
            if (textView.getAlpha() != 0) {
                animators.add(ObjectAnimator.ofFloat(textView, "scaleX", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "scaleY", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "alpha", 0.0f));
            }

            textView = dotViews.get(a);
            if (textView.getAlpha() != 0) {
                animators.add(ObjectAnimator.ofFloat(textView, "scaleX", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "scaleY", 0.0f));
                animators.add(ObjectAnimator.ofFloat(textView, "alpha", 0.0f));
            }
        }
        animatorSet = new AnimatorSet();
        animatorSet.setDuration(150);
        animatorSet.playTogether(animators);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animatorSet != null && animatorSet.equals(animation)) {
                    animatorSet = null;
                }
            }
        });
        animatorSet.start();
    }

}
