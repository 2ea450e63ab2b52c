package com.rallavik.documents;

/** Layout id of the date and time picker dialog, as R.layout gives it. */
public final class LayoutRes {
    public static final int date_time_picker_normal = R.layout.date_time_picker_normal;
}
