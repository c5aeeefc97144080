package com.solmetix.nofinasia.offline2019;

/** Resource ids that views read, named after the view. */
public final class ViewResources {

    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
