package com.rallavik.documents;

/** Style ids of the date and time picker dialog, as R.style gives them. */
public final class Themes {
    public static final int datepicker = R.style.datepicker;
    public static final int CustomAnimations_slide = R.style.CustomAnimations_slide;
}
