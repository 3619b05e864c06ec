package b6;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/** The splash's entrance interpolator: AndroidX's FastOutSlowInInterpolator under a short name. */
public class b_2 extends FastOutSlowInInterpolator {
}
